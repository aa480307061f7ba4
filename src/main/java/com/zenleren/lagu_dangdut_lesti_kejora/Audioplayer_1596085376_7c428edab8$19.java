package com.zenleren.lagu_dangdut_lesti_kejora;

import android.widget.Toast;

final class Audioplayer_1596085376_7c428edab8$19
        implements Runnable {

    Audioplayer_1596085376_7c428edab8$19(Audioplayer_1596085376_7c428edab8 this$0) {
        outer = this$0;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1596085376_7c428edab8 outer;
}
