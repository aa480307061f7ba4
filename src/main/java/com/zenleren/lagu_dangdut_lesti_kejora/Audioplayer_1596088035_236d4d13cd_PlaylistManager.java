package com.zenleren.lagu_dangdut_lesti_kejora;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1596088035_236d4d13cd_PlaylistManager extends IntentService {

    /**
     * There can only be one {@link Playlist} that is current at any point in time.
     */
    private static Playlist currentPlaylist;

    /**
     * To load a playlist into memory using this instance
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * To expand a playlist into memory using this instance
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Used to indicate whether a request has been made to cancel an attempt to load a {@link Playlist}.
     */
    private volatile boolean cancelled;

    // used to broadcast messages locally
    private LocalBroadcastManager broadcastManager;

    // our status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*****************************************
     *
     * Setters/Getters
     *
     ****************************************/

    static void setCurrentPlaylist(Playlist currentPlaylist_) {
        // Static, so the playlist outlives any one service instance and is shared across the
        // process. onHandleIntent also writes this field directly after a successful load or
        // expansion.
        currentPlaylist = currentPlaylist_;
    }

    /**
     * Null until a load or expansion succeeds or a caller sets one. EXPAND fails with
     * ERROR_EXPANDING while it is null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*****************************************
     *
     * Constructors
     *
     ****************************************/

    public Audioplayer_1596088035_236d4d13cd_PlaylistManager() {
        // IntentService uses this name for its worker thread, and handles intents there one at a
        // time in arrival order.
        super("Audioplayer_1596088035_236d4d13cd_PlaylistManager");
    }

    /*****************************************
     *
     * Overridden methods
     *
     ****************************************/

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast path dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A saving loader is left to finish only while the status is SAVING. A builder is cancelled
     * whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        // leave playlist saves alone; otherwise cancel the loading process
        if (this.status != PlaylistStatus.SAVING &&
            this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // cancel the expansion process
        if (this.playlistBuilder != null &&
            (this.playlistBuilder.isStarted() || this.playlistBuilder.isRunning())) {

            this.playlistBuilder.cancel();

        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread, unlike onHandleIntent, so a CANCEL takes effect while an
     * earlier LOAD or EXPAND is still running on the worker. The cancelled flag is never cleared
     * in this class, so any LOAD this instance handles afterwards is reported as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent_, int flags_, int startId_) {

        // process request to cancel
        if (intent_ != null &&
            (Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent_.getAction())) {

            // cancel loading whatever is being loaded
            this.cancelled = true;

            // cancel the loading process
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            // cancel the expansion process
            if (this.playlistBuilder != null) {
                this.playlistBuilder.cancel();
            }

            // kill me
            stopSelf();

        }

        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent_, flags_, startId_);

    }

    @Override
    protected void onHandleIntent(Intent intent) {


        if (intent != null) {

            final String action = intent.getAction();

            if ((Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

                // indicate that we're on the job
                setStatus(PlaylistStatus.LOADING);

                // grab parameters
                final String filename =
                    intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME");
                // When the extra is absent the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
                // day. A value of 0 or less turns the age check off, and createLoadIntent sends 0.
                final long max_age_millis = intent.getLongExtra(
                    "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                // sanity check
                if (filename == null || "".equals(filename)) {

                    // indicate no joy
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // tell everyone about it
                    broadcastError(filename, null);

                    // get outta here
                    return;

                }

                // have some content, do the heavy lifting
                final Playlist loadedPlaylist =
                    loadPlaylist(
                        filename,
                        max_age_millis);

                // if not cancelled
                if (!this.cancelled &&
                    (playlistLoader == null || !playlistLoader.isCancelled()) &&
                    (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                    
                    // we have a playlist
                    if (loadedPlaylist != null) {

                        // communicate it back
                        if (loadedPlaylist != null) {

                            // construct the broadcast intent
                            final Intent loadedIntent = new Intent();
                            // Only a load that returned a playlist and was not cancelled gets
                            // here. currentPlaylist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the new one.
                            loadedIntent.setAction(
                                Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // cache the loaded playlist as the "current" playlist
                            Audioplayer_1596088035_236d4d13cd_PlaylistManager.currentPlaylist = loadedPlaylist;

                            // returned filename asked for
                            loadedIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", filename);

                            // load guarantees we have an id
                            loadedIntent.putExtra(
                                "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                            // complete/broadcast intent
                            this.broadcastManager.sendBroadcast(loadedIntent);

                        }

                    } else { // we do not have a playlist

                        // construct the broadcast intent
                        final Intent notLoadedIntent = new Intent();
                        // The STATUS extra tells receivers why the load failed: STALE, NOT_FOUND
                        // or ERROR_LOADING from loadPlaylist.
                        notLoadedIntent.setAction(
                            Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // load failure tells everybody the current status and the filename it was asked for
                        notLoadedIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", filename);

                        // broadcast
                        this.broadcastManager.sendBroadcast(notLoadedIntent);

                    }

                } else { // cancelled

                    // indicate cancelled state
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // tell everyone about it
                    broadcastError(filename, null);

                }

            } else if (
                (Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

                // indicate that we're expanding
                setStatus(PlaylistStatus.EXPANDING);

                // the expanded playlist, if any
                Playlist expandedPlaylist = null;

                // grab current playlist
                final Playlist playlistToExpand = currentPlaylist;

                // nothing to expand
                if (playlistToExpand == null) {

                    // change our status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // tell everyone about it
                    broadcastError(null, null);

                    // Returns before any builder is created, so a cancel arriving now has no
                    // builder to stop.
                    return;

                }

                // so we can notify any listeners if we wind up not having expanded anything
                final String playlistId = playlistToExpand.id;

                // grab parameters for helping us expand playlist
                final int filesArrayId =
                    intent.getIntExtra(
                        "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILES_RES_ID", 0);
                // Like FILES_RES_ID above, each of these ids defaults to 0, which is never a valid
                // resource id. getStringArray then throws Resources.NotFoundException, so all four
                // ids are required.
                final int titlesArrayId =
                    intent.getIntExtra(
                        "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsArrayId =
                    intent.getIntExtra(
                        "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesArrayId =
                    intent.getIntExtra(
                        "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename =
                    intent.getStringExtra(
                        "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off but a null one does not. With a null
                // filename, savePlaylist rejects it and reports ERROR_SAVING after a successful
                // expansion.
                final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(
                        "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // stop expansion if we were cancelled
                if (this.cancelled) {

                    // change our status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // tell everyone about it
                    broadcastError(null, playlistToExpand.id);

                    // nothing more to do
                    return;

                } else {

                    // do we have enough to expand the playlist
                    if (playlistToExpand != null) {

                        // get container resources
                        final Resources resources = getResources();

                        // do we have access to the container?
                        if (resources != null) {

                            // builds the playlist iteratively
                            playlistBuilder =
                                new Playlist.PlaylistBuilder(
                                    playlistToExpand.id, playlistToExpand.name);

                            // do we have a work in progress
                            if (playlistBuilder != null) {

                                // dereference array resources
                                final String[] files = resources.getStringArray(filesArrayId);
                                final String[] titles = resources.getStringArray(titlesArrayId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                                // carry over the existing tracks
                                playlistBuilder.tracks = playlistToExpand.tracks;
                                // These are plain field assignments, so the builder starts from
                                // the current playlist's own collections, not copies, before
                                // append adds the new entries.
                                playlistBuilder.markers = playlistToExpand.markers;
                                playlistBuilder.songs = playlistToExpand.songs;
                                playlistBuilder.trackTypes = playlistToExpand.trackTypes;

                                // append the additional tracks and build
                                expandedPlaylist =
                                    playlistBuilder
                                        .addTracks(
                                            files, titles, descriptions, trackTypes)
                                        .build();

                            } else {

                                // nothing expanded
                                expandedPlaylist = null;

                            }

                        } else { // no resources accessible

                            // nothing expanded
                            expandedPlaylist = null;

                        }

                    } else { // no playlist to expand

                        // nothing expanded
                        expandedPlaylist = null;

                    }

                }


                // cancelled?
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {

                    // change our status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // tell everyone about it
                    broadcastError(null, playlistId);

                } else if (expandedPlaylist != null) { // do we have a playlist?

                    // let everyone know
                    setStatus(PlaylistStatus.EXPANDED);

                    // broadcast
                    if (expandedPlaylist != null) {

                        // let the audio service know
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // construct the intent
                        final Intent builtIntent = new Intent();
                        builtIntent.setAction(
                            Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        builtIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before broadcasting, so PLAYLIST_EXPANDED
                        // receivers read the expanded playlist. The optional save runs after the
                        // broadcast, so EXPANDED is followed by SAVING and then SAVED or
                        // ERROR_SAVING.
                        currentPlaylist = expandedPlaylist;
                        builtIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        // complete/broadcast intent
                        this.broadcastManager.sendBroadcast(builtIntent);

                    }

                    // do we need to save the playlist as well?
                    if (saveAfterExpanding) {

                        // save needed
                        savePlaylist(expandedPlaylist, filename);

                    }

                } else {

                    // change our status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // tell everyone about it
                    broadcastError(null, playlistId);

                }

            } else if ((Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))  {

                // indicate that we're saving
                this.setStatus(PlaylistStatus.SAVING);

                // save current playlist
                savePlaylist(Audioplayer_1596088035_236d4d13cd_PlaylistManager.currentPlaylist, intent.getStringExtra(
                    "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME"));

            } else if ((Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))  {

                // cancellation is handled in onStartCommand

            }

        }
    }


    /*****************************************
     *
     * Loading methods
     *
     ****************************************/

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist rVal = null;

        // Each request gets a fresh loader. It is kept in the field so onDestroy and a CANCEL can
        // set its state while load() blocks.
        this.playlistLoader = new Playlist.PlaylistLoader();

        if (this.playlistLoader != null) {

            // try to load the playlist
            try {

                // readin right now
                final long nowMillis = System.currentTimeMillis();

                // nowMillis is read before load(), so the time spent reading the file does not
                // count toward the playlist's age.
                this.playlistLoader.load(this, filename);

                // Cancelled loads return null without changing the status, which stays LOADING
                // for the caller to report, and aborted loads are ERROR_LOADING. Otherwise, with
                // the default one-day limit, a playlist saved 25 hours ago has an age of
                // 90,000,000 ms, more than 86,400,000, and is STALE. A negative age, from a save
                // time later than now, is STALE too.
                if (this.playlistLoader.isCancelled()) {

                    // cancelled: nothing to return

                } else if (this.playlistLoader.hasFailed()) {

                    // aborted: nothing to return
                    setStatus(PlaylistStatus.ERROR_LOADING);

                } else { // check the age of what was loaded

                    // grab age
                    final long ageMillis =
                        nowMillis - this.playlistLoader.savedAtMillis;

                    // did we get it
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {

                        // change status
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // try to load from file
                        rVal = this.playlistLoader.getPlaylist(this);


                        // change status
                        setStatus(PlaylistStatus.FRESH);

                        // hand the playlist to the audio service
                        AudioService.onPlaylistLoaded(rVal);

                    }

                }

            } catch (FileNotFoundException e) {

                // change status
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                // Only IOExceptions other than FileNotFoundException reach here.
                // FileNotFoundException is a subclass, so its catch block has to stay first or the
                // code will not compile.
                e.printStackTrace();

                // change status
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return (rVal);

    }


    /**
     * Saves a playlist to the files directory
     * @param playlist_
     * @param fileName_
     */
    private void savePlaylist(Playlist playlist_, String fileName_) {

        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast carrying that filename.
        if (playlist_ != null && fileName_ != null && !"".equals(fileName_)) {

            // advertise our status
            setStatus(PlaylistStatus.SAVING);

            // create load/save logic
            this.playlistLoader =
                new Playlist.PlaylistLoader(playlist_);

            if (playlistLoader == null) {

                return;

            }

            // try to save
            try {

                // have the loader save itself
                playlistLoader.save(this, fileName_);

                // let everyone know we are done
                setStatus(PlaylistStatus.SAVED);

                // done
                broadcastSaved(fileName_);

                // bail
                return;

            } catch (IOException e) {

                // A failed save falls out of the if block into ERROR_SAVING below; only a
                // successful save returns early.
                e.printStackTrace();

            }

        }

        // change status
        setStatus(PlaylistStatus.ERROR_SAVING);

        // fell-through dazed and confused
        broadcastError(fileName_, null);

    }


    /*****************************************
     *
     * Utility methods
     *
     ****************************************/

    private void setStatus(PlaylistStatus status_) {



        // change my instance status
        this.status = status_;

        // persist the status so all can have access to it
        saveStatus(
            "STATUS", status_);

    }

    /**
     * The status is kept in private preferences so the static getters can read it from any
     * component in the app. commit() writes before it returns, and each broadcast here follows its
     * setStatus, so receivers that call getStatus see the new value.
     */
    private void saveStatus(String key_, PlaylistStatus value_) {

        // access shared settings
        final SharedPreferences settings =
            this.getSharedPreferences(
                "com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596088035_236d4d13cd.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {

            // access editor
            final SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {

                // add the key/values
                editor.putString(key_, value_.name());

                // save settings
                editor.commit();

            }

        }

    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for a stored name that is no longer a PlaylistStatus constant, so renaming constants breaks
     * reading values saved earlier.
     */
    static PlaylistStatus getStatus(ContextWrapper context_) {

        PlaylistStatus rVal = PlaylistStatus.UNKNOWN;

        // access shared settings
        final SharedPreferences settings =
            context_.getSharedPreferences(
                "com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596088035_236d4d13cd.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {

            rVal =
                PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        }

        return (rVal);

    }


    /**
     * These read the last persisted status, which stays as written until the next setStatus;
     * stopping the service does not reset it.
     */
    static boolean isExpanding(ContextWrapper context_) {

        return (getStatus(context_) == PlaylistStatus.EXPANDING);

    }

    static boolean isLoadingOrExpanding(ContextWrapper context_) {

        final PlaylistStatus status = getStatus(context_);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(ContextWrapper context_) {

        final PlaylistStatus status = getStatus(context_);

        return (
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);

    }


    /*****************************************
     *
     * Intent definition methods
     *
     ****************************************/

    static Intent createLoadIntent(Context context_, String filename_) {

        // A MAX_AGE of 0 turns the staleness check off, unlike the one-day default used when the
        // extra is missing.
        final Intent intent =
            new Intent(
                Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "action.LOAD", null, context_,
                Audioplayer_1596088035_236d4d13cd_PlaylistManager.class);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", filename_);
        intent.putExtra(
            "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return (intent);

    }


    /*****************************************
     *
     * Broadcasting methods
     *
     ****************************************/

    private void broadcastSaved(String fileName_) {

        // construct the intent
        final Intent intent = new Intent();
        intent.setAction(
            Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", fileName_);

        // complete/broadcast intent
        this.broadcastManager.sendBroadcast(intent);

    }

    /**
     * The STATUS extra is whatever this.status holds at call time, so callers set the status
     * first.
     */
    private void broadcastError(String filename_, String playlistId_) {

        // construct the intent
        final Intent intent = new Intent();
        intent.setAction(
            Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.STATUS", this.status.name());

        // may or may not have filename, depending...
        if (filename_ != null) {

            intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.FILENAME", filename_);

        }

        // may or may not have a playlistId, depending...
        if (playlistId_ != null) {

            intent.putExtra("com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.PLAYLIST_ID", playlistId_);

        }

        // complete/broadcast intent
        this.broadcastManager.sendBroadcast(intent);

    }

    /**
     * The prefix ends with a dot, and action and broadcast names are this prefix plus suffixes
     * such as action.LOAD. Extras use a different prefix, so changing this one does not rename
     * them.
     */
    public static String getActionPrefix() {

        return("com.example.lagu_dangdut_lesti_kejora.Audioplayer_1596088035_236d4d13cd.PlaylistManager.");

    }

}
