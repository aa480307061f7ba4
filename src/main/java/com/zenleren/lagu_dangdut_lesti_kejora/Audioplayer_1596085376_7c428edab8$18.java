package com.zenleren.lagu_dangdut_lesti_kejora;

final class Audioplayer_1596085376_7c428edab8$18
        implements Runnable {

    Audioplayer_1596085376_7c428edab8$18(Audioplayer_1596085376_7c428edab8 this$0, AudioItem audioitem) {
        outer = this$0;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1596085376_7c428edab8.access$4500(outer);
        Audioplayer_1596085376_7c428edab8.access$4700(outer);
        outer.trackTitle = audioItem.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackUrl = audioItem.url;
        Audioplayer_1596085376_7c428edab8.access$4300(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audioplayer_1596085376_7c428edab8 outer;
    final AudioItem audioItem;

}
