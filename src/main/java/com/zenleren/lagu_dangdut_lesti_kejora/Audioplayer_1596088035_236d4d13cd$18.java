package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * Same as $17 but without track info, so artist, album, year and comment are all cleared.
 */
final class Audioplayer_1596088035_236d4d13cd$18 implements Runnable
    {
      final Audioplayer_1596088035_236d4d13cd this$0;
      final AudioItem val$item;

      @Override
      public final void run()
      {
        this$0.removeDialog(3);
        Audioplayer_1596088035_236d4d13cd.access$4500(this$0);
        // Unlike $17, access$4700 runs here before the fields are filled.
        Audioplayer_1596088035_236d4d13cd.access$4700(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1596088035_236d4d13cd.access$4300(this$0);
        this$0.trackInfoShown = true;
        this$0.showDialog(2);
      }

Audioplayer_1596088035_236d4d13cd$18(Audioplayer_1596088035_236d4d13cd audioplayer_1596088035_236d4d13cd, AudioItem audioitem) {
        this$0 = audioplayer_1596088035_236d4d13cd;
        val$item = audioitem;

    }
    }
