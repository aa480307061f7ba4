package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * Download listener tied to one AudioItem. It hands the result and that item to access$2900.
 */
final class Audioplayer_1596088035_236d4d13cd$16 implements Downloader.DownloadListener
   {
      final Audioplayer_1596088035_236d4d13cd this$0;
      final AudioItem val$item;

      @Override
      public final void onDownloadFinished(DownloadResult obj) {
        Audioplayer_1596088035_236d4d13cd.access$2900(this$0, val$item, obj);
    }

      @Override
      public final void onDownloadError(String s, int i) {
        // Only the codes -3 and -1 store the message. All other codes are ignored.
        if (i == -3 || i == -1)
            this$0.downloadErrorMessage = s;
    }

Audioplayer_1596088035_236d4d13cd$16(Audioplayer_1596088035_236d4d13cd audioplayer_1596088035_236d4d13cd, AudioItem audioitem) {
        this$0 = audioplayer_1596088035_236d4d13cd;
        val$item = audioitem;

    }
   }
