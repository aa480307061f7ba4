package com.zenleren.lagu_dangdut_lesti_kejora;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audioplayer_1596088035_236d4d13cd$19 implements Runnable
    {
      final Audioplayer_1596088035_236d4d13cd this$0;

      @Override
      public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1596088035_236d4d13cd$19(Audioplayer_1596088035_236d4d13cd audioplayer_1596088035_236d4d13cd) {
        this$0 = audioplayer_1596088035_236d4d13cd;

    }
    }
