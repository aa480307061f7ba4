package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * Fills the info fields for val$item, with title and description always taken from the item. A
 * null trackinfo blanks artist, album and year so that no values from an earlier track remain.
 */
final class Audioplayer_1596088035_236d4d13cd$17 implements TrackInfoListener
    {
      final Audioplayer_1596088035_236d4d13cd this$0;
      final AudioItem val$item;

      @Override
      public final void onTrackInfoReady(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1596088035_236d4d13cd.access$4500(this$0);
        this$0.infoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audioplayer_1596088035_236d4d13cd.access$4300(this$0);
        // Set before access$4700 and showDialog(2) run.
        this$0.trackInfoShown = true;
        Audioplayer_1596088035_236d4d13cd.access$4700(this$0);
        this$0.showDialog(2);
    }

Audioplayer_1596088035_236d4d13cd$17(Audioplayer_1596088035_236d4d13cd audioplayer_1596088035_236d4d13cd, AudioItem audioitem) {
        this$0 = audioplayer_1596088035_236d4d13cd;
        val$item = audioitem;

    }
    }
