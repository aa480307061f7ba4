/*
 * Ties PlayerActivity to Audioplayer_1596088035_236d4d13cd_PlaylistManager through the overridden
 * hooks, keeping the playlist behind the manager's static getter and setter. The download listener
 * passes every result to play and keeps the message of codes -3 and -1 in downloadErrorMessage.
 * The track-info callbacks fill six info fields from the AudioItem and an optional TrackInfo,
 * format them with the track_info_year string into trackInfoText, and show dialog 2 afresh. The
 * failure callback removes dialog 3 and shows a toast.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Intent;
import android.widget.Toast;

/**
 * The player of Audioplayer_1596088035_236d4d13cd_PlaylistManager's playlist. Its track info
 * shows the year and the track's description.
 */
public class Audioplayer_1596088035_236d4d13cd extends PlayerActivity {
    /**
     * Stays null until a -3 or -1 error arrives. Nothing in this class resets it, so a later
     * successful download leaves the old message in place.
     */
    String downloadErrorMessage;
    /**
     * All six start as empty strings, and each info callback reassigns every one before composing.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoDescription = "";

    /**
     * A failed or cancelled download lands here too, because Downloader always ends with
     * onDownloadFinished; its result then has a null path.
     */
    static void playDownloaded(Audioplayer_1596088035_236d4d13cd activity, AudioItem item, DownloadResult result) {
        activity.play(result);
    }

    /**
     * Arguments follow the format's order: title, artist, album, year, comment, description. Call
     * it only after the fields are assigned, as both callbacks do.
     */
    static void composeTrackInfo(Audioplayer_1596088035_236d4d13cd activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_year, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment,
                activity.infoDescription);
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) create it anew, so it shows the current
     * trackInfoText rather than an older one.
     */
    static void removeTrackInfoDialog(Audioplayer_1596088035_236d4d13cd activity) {
        activity.removeDialog(2);
    }

    /**
     * Drops the activity's reference to the running info lookup. The info callbacks call this;
     * TrackInfoFailure does not.
     */
    static void endInfoLookup(Audioplayer_1596088035_236d4d13cd activity) {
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

    /**
     * Reads and writes go through the manager's static methods, not a field of this activity.
     */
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

    /**
     * One listener per AudioItem, so results of overlapping downloads stay with their own item.
     */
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

    /**
     * Download listener tied to one AudioItem. It hands the result and that item to playDownloaded.
     */
    static final class TrackDownloadListener implements Downloader.DownloadListener {
        final Audioplayer_1596088035_236d4d13cd outer;
        final AudioItem audioItem;

        @Override
        public final void onDownloadFinished(DownloadResult result) {
            Audioplayer_1596088035_236d4d13cd.playDownloaded(outer, audioItem, result);
        }

        /**
         * A cancel (-2) keeps whatever message was stored before.
         */
        @Override
        public final void onDownloadError(String errorMessage, int errorCode) {
            // Only the codes -3 and -1 store the message. All other codes are ignored.
            if (errorCode == -3 || errorCode == -1)
                outer.downloadErrorMessage = errorMessage;
        }

        TrackDownloadListener(Audioplayer_1596088035_236d4d13cd activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }
    }

    /**
     * Fills the info fields for audioItem, with title and description always taken from the item.
     * A null trackinfo blanks artist, album and year so that no values from an earlier track
     * remain.
     */
    static final class TrackInfoFiller implements TrackInfoListener {
        final Audioplayer_1596088035_236d4d13cd outer;
        final AudioItem audioItem;

        @Override
        public final void onTrackInfoReady(TrackInfo trackinfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            Audioplayer_1596088035_236d4d13cd.removeTrackInfoDialog(outer);
            outer.infoTitle = audioItem.title;
            if (trackinfo != null) {
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoYear = trackinfo.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // Comment is always blank; no TrackInfo value is copied into it.
            outer.infoComment = "";
            outer.infoDescription = audioItem.description;
            Audioplayer_1596088035_236d4d13cd.composeTrackInfo(outer);
            // Set before endInfoLookup and showDialog(2) run.
            outer.trackInfoShown = true;
            Audioplayer_1596088035_236d4d13cd.endInfoLookup(outer);
            // Shown after removeTrackInfoDialog, so dialog 2 is created again with the text
            // composed above.
            outer.showDialog(2);
        }

        TrackInfoFiller(Audioplayer_1596088035_236d4d13cd activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }
    }

    /**
     * Same as TrackInfoFiller but without track info, so artist, album, year and comment are all
     * cleared.
     */
    static final class NoTrackInfo implements Runnable {
        final Audioplayer_1596088035_236d4d13cd outer;
        final AudioItem audioItem;

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audioplayer_1596088035_236d4d13cd.removeTrackInfoDialog(outer);
            // Unlike TrackInfoFiller, endInfoLookup runs here before the fields are filled.
            Audioplayer_1596088035_236d4d13cd.endInfoLookup(outer);
            outer.infoTitle = audioItem.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = audioItem.description;
            // Composed from blanked fields, so the text carries only the title and description.
            Audioplayer_1596088035_236d4d13cd.composeTrackInfo(outer);
            outer.trackInfoShown = true;
            outer.showDialog(2);
        }

        NoTrackInfo(Audioplayer_1596088035_236d4d13cd activity, AudioItem item) {
            outer = activity;
            audioItem = item;
        }
    }

    /**
     * Removes dialog 3 and shows a long toast.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1596088035_236d4d13cd outer;

        @Override
        public final void run() {
            // Dialog 2, the info fields, trackInfoShown and infoLookup keep their values.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        TrackInfoFailure(Audioplayer_1596088035_236d4d13cd activity) {
            outer = activity;
        }
    }
}
