package com.zenleren.lagu_dangdut_lesti_kejora;

final class Audioplayer_1596085376_7c428edab8$17
        implements TrackInfoListener {

    Audioplayer_1596085376_7c428edab8$17(Audioplayer_1596085376_7c428edab8 this$0, AudioItem audioitem) {
        outer = this$0;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audioplayer_1596085376_7c428edab8.access$4500(outer);
        outer.trackTitle = audioItem.title;
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackUrl = audioItem.url;
        Audioplayer_1596085376_7c428edab8.access$4300(outer);
        outer.trackInfoShown = true;
        Audioplayer_1596085376_7c428edab8.access$4700(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1596085376_7c428edab8 outer;
    final AudioItem audioItem;

}
