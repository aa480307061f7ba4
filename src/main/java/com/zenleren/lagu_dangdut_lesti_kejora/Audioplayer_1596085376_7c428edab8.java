/*
 * Ties PlayerActivity to Audioplayer_1596085376_7c428edab8_PlaylistManager by overriding the hooks
 * for the action prefix, load intent and playlist storage, and supplies per-track callbacks from
 * the create methods. The download listener hands every result to play and keeps the message of
 * codes -3 and -1 in downloadError. The track-info callbacks copy an AudioItem and an optional
 * TrackInfo into the track fields, format trackInfoText with the track_info_genre string, drop
 * infoLookup and show dialog 2. The failure callback only removes dialog 3 and shows a toast.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player of Audioplayer_1596085376_7c428edab8_PlaylistManager's playlist. Its track info
 * shows the genre and the track's URL.
 */
public class Audioplayer_1596085376_7c428edab8 extends PlayerActivity {
    /**
     * Null until a download fails with code -3 or -1. Nothing in this class resets it, so the last
     * such message outlives later downloads.
     */
    String downloadError;
    /**
     * These start as empty strings, and both info callbacks assign all six before composing.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackUrl = "";

    /**
     * Only the result is passed on. Since Downloader ends every download with onDownloadFinished,
     * a failed or cancelled one arrives here too, with a null path.
     */
    static void playDownloaded(Audioplayer_1596085376_7c428edab8 activity, AudioItem item, DownloadResult result) {
        activity.play(result);
    }

    /**
     * Format arguments in order: title, artist, album, genre, comment, url. The result goes into
     * trackInfoText, which the callbacks set before showDialog(2).
     */
    static void composeTrackInfo(Audioplayer_1596085376_7c428edab8 activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_genre, activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment,
                activity.trackUrl);
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) create it anew with the current text instead
     * of reusing the old dialog.
     */
    static void removeTrackInfoDialog(Audioplayer_1596085376_7c428edab8 activity) {
        activity.removeDialog(2);
    }

    /**
     * Drops the activity's reference to the running lookup. The info callbacks call this; the
     * failure callback does not.
     */
    static void endInfoLookup(Audioplayer_1596085376_7c428edab8 activity) {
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
        // The playlist is read and written through the manager's static methods rather than a
        // field of this activity.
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
        return new TrackDownloadListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoFiller(this, item);
    }

    @Override
    Runnable createNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    static final class TrackDownloadListener
            implements Downloader.DownloadListener {

        TrackDownloadListener(Audioplayer_1596085376_7c428edab8 activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }

        /**
         * The outcome is passed to the outer object together with the item this listener was
         * created for.
         */
        @Override
        public final void onDownloadFinished(DownloadResult downloadresult) {
            Audioplayer_1596085376_7c428edab8.playDownloaded(outer, audioItem, downloadresult);
        }

        /**
         * A cancel (-2) leaves the earlier downloadError in place. Downloader follows every error
         * with onDownloadFinished carrying a null path.
         */
        @Override
        public final void onDownloadError(String errorMessage, int errorCode) {

            // Only codes -3 and -1 keep the message. Other codes are ignored here.
            if (errorCode == -3 || errorCode == -1) {
                outer.downloadError = errorMessage;
            }
        }

        final Audioplayer_1596085376_7c428edab8 outer;
        final AudioItem audioItem;

    }

    static final class TrackInfoFiller
            implements TrackInfoListener {

        TrackInfoFiller(Audioplayer_1596085376_7c428edab8 activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }

        @Override
        public final void onTrackInfoReady(TrackInfo trackinfo) {
            // Order: dialogs 3 and 2 removed, fields filled, text composed, trackInfoShown set,
            // lookup dropped, then dialog 2 shown. Because dialog 2 was removed first, it is
            // rebuilt with the new text.
            outer.removeDialog(3);
            Audioplayer_1596085376_7c428edab8.removeTrackInfoDialog(outer);
            outer.trackTitle = audioItem.title;
            // A null trackinfo blanks artist, album and genre so values from an earlier track
            // don't remain. Title and url always come from the item.
            if (trackinfo != null) {
                outer.trackArtist = trackinfo.artist;
                outer.trackAlbum = trackinfo.album;
                outer.trackGenre = trackinfo.genre;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            // The comment field is always emptied; no TrackInfo value is copied into it.
            outer.trackComment = "";
            outer.trackUrl = audioItem.url;
            Audioplayer_1596085376_7c428edab8.composeTrackInfo(outer);
            outer.trackInfoShown = true;
            Audioplayer_1596085376_7c428edab8.endInfoLookup(outer);
            outer.showDialog(2);
        }

        final Audioplayer_1596085376_7c428edab8 outer;
        final AudioItem audioItem;

    }

    static final class NoTrackInfo
            implements Runnable {

        NoTrackInfo(Audioplayer_1596085376_7c428edab8 activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }

        /**
         * Same steps as TrackInfoFiller with no TrackInfo, except that endInfoLookup runs before
         * the fields are filled.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);
            Audioplayer_1596085376_7c428edab8.removeTrackInfoDialog(outer);
            Audioplayer_1596085376_7c428edab8.endInfoLookup(outer);
            outer.trackTitle = audioItem.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackUrl = audioItem.url;
            Audioplayer_1596085376_7c428edab8.composeTrackInfo(outer);
            outer.trackInfoShown = true;
            outer.showDialog(2);
        }

        final Audioplayer_1596085376_7c428edab8 outer;
        final AudioItem audioItem;

    }

    static final class TrackInfoFailure
            implements Runnable {

        TrackInfoFailure(Audioplayer_1596085376_7c428edab8 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // Only dialog 3 goes. Dialog 2, the track fields, trackInfoShown and infoLookup keep
            // their values.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1596085376_7c428edab8 outer;
    }
}
