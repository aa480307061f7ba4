package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Intent;

/**
 * The player of Audioplayer_1596085376_7c428edab8_PlaylistManager's playlist. Its track info
 * shows the genre and the track's URL.
 */
public class Audioplayer_1596085376_7c428edab8 extends PlayerActivity {
    String downloadError;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackUrl = "";

    static void access$2900(Audioplayer_1596085376_7c428edab8 activity, AudioItem item, DownloadResult result) {
        activity.play(result);
    }

    static void access$4300(Audioplayer_1596085376_7c428edab8 activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_genre, activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment,
                activity.trackUrl);
    }

    static void access$4500(Audioplayer_1596085376_7c428edab8 activity) {
        activity.removeDialog(2);
    }

    static void access$4700(Audioplayer_1596085376_7c428edab8 activity) {
        activity.infoLookup = null;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1596085376_7c428edab8_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1596085376_7c428edab8_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1596085376_7c428edab8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1596085376_7c428edab8_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1596085376_7c428edab8_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    String getDownloadError() {
        return downloadError;
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audioplayer_1596085376_7c428edab8$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1596085376_7c428edab8$17(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new Audioplayer_1596085376_7c428edab8$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1596085376_7c428edab8$19(this);
    }
}
