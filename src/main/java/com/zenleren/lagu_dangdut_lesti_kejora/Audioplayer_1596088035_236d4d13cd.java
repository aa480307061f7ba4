package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Intent;

/**
 * The player of Audioplayer_1596088035_236d4d13cd_PlaylistManager's playlist. Its track info
 * shows the year and the track's description.
 */
public class Audioplayer_1596088035_236d4d13cd extends PlayerActivity {
    String downloadErrorMessage;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoDescription = "";

    static void access$2900(Audioplayer_1596088035_236d4d13cd activity, AudioItem item, DownloadResult result) {
        activity.play(result);
    }

    static void access$4300(Audioplayer_1596088035_236d4d13cd activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_year, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment,
                activity.infoDescription);
    }

    static void access$4500(Audioplayer_1596088035_236d4d13cd activity) {
        activity.removeDialog(2);
    }

    static void access$4700(Audioplayer_1596088035_236d4d13cd activity) {
        activity.infoLookup = null;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1596088035_236d4d13cd_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1596088035_236d4d13cd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1596088035_236d4d13cd_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1596088035_236d4d13cd_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getDownloadError() {
        return downloadErrorMessage;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1596088035_236d4d13cd$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1596088035_236d4d13cd$17(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1596088035_236d4d13cd$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1596088035_236d4d13cd$19(this);
    }
}
