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
 * An {@link IntentService} subclass that executes operations on
 * playlists in a background worker thread.
 * Requests are queued and only one runs at a time.
 * A cancel request aborts the current action as soon as possible.
 */
public class Audioplayer_1596084170_4d7caea134_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread and read by the worker, hence volatile. Nothing in this class clears
     * it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Replaced for every load and save so that a cancel from the main thread reaches the one
     * currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives a single service instance and is shared by every caller. No locking
     * guards it.
     */
    private static Playlist currentPlaylist;
    // prefix of the request and broadcast action names
    private static final String ACTION_PREFIX
            = "com.appdev.lagu_dangdut_lesti_kejora.Audioplayer_1596084170_4d7caea134.PlaylistManager.";
    // prefix of the extra names
    private static final String EXTRA_PREFIX
            = "com.appdev.lagu_dangdut_lesti_kejora.PlaylistManager.";
    // name of the preferences that keep the status
    private static final String PREFERENCES_NAME
            = "com.appdev.lagu_dangdut_lesti_kejora.Audioplayer_1596084170_4d7caea134.PlaylistManager";
    // Request Actions
    // - These action names describe the background jobs
    // that are passed via Intents to our Service

    // Load an existing playlist, given the path
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Build a playlist, given the playlist data
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Save an existing playlist, given the path
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Cancel the current request action (load or build)
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast Actions
    // - These action names describe messages that are broadcast via
    // Intents to signal when jobs are complete

    // Broadcast Action:  Playlist is loaded
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    // Broadcast Action:  Playlist is built
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    // Broadcast Action:  Playlist is saved
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // Broadcast Action:  Error loading, building, or saving playlist
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    // Broadcast Action:  Playlist could not be loaded
    // i.e., does not exist, is stale, or there was
    // an error loading it
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Extra names for request Intents -- describes the intent to be performed
    // Extra name: the resource id of the array of file names
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    // Extra name: the resource id of the array of titles
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    // Extra name: the resource id of the array of descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    // Extra name: the resource id of the array of track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // Extra name: the maximum age in millisecs up to which
    // a loaded playlist counts as fresh
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // Extra name: sets option to save playlist to filename after expanding it
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Extra names for broadcasts Intents -- describes the result of the intent just performed
    // Extra name: describes playlist result (see PlaylistStatus enum)
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // Extra name: describes playlist filename (or anything like a URI or path identifying the file)
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // Extra name: describes unique identifier of playlist that was created corresponding to the result
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public Audioplayer_1596084170_4d7caea134_PlaylistManager() {
        super("Audioplayer_1596084170_4d7caea134_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist activePlaylist) {
        currentPlaylist = activePlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the manager exists before the first
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone. Otherwise a running load or save is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the cancel is handled here so that it takes effect
        // while other intents are still queued
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() ends the service, so onDestroy runs and queued requests not yet handled
            // are dropped.
            stopSelf();
        }
        // The cancel intent is still queued through super and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle intents passed to the service (in a background worker thread).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86400000 ms when the extra is absent. createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        // default is the number of millisecs per day
                        86400000L);
                // make sure there is a filename
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                Playlist result = loadPlaylist(filename, maxAgeMillis);
                // Any cancel flag, including the expander's, wins over a loaded result, and that
                // result is discarded.
                if (cancelRequested || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loaded
                    if (result == null) {
                        // EXTRA_STATUS says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // return the loaded content here
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist. This broadcast carries no EXTRA_STATUS.
                            setCurrentPlaylist(result);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist kept by an earlier load or expand. Without one it
                // reports ERROR_EXPANDING with only the status extra.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each array id must be supplied. 0 is never a valid resource id, so
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // build a playlist
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] fileNameResources = res.getStringArray(filesResId);
                            String[] titleResources = res.getStringArray(titlesResId);
                            String[] descriptionResources = res.getStringArray(descriptionsResId);
                            String[] trackTypeResources = res.getStringArray(trackTypesResId);
                            expander.type = playlist.type;
                            expander.source = playlist.source;
                            expander.options = playlist.options;
                            expander.extras = playlist.extras;
                            result = expander
                                    .addTracks(fileNameResources, titleResources, descriptionResources, trackTypeResources)
                                    .build();
                        }
                    }
                }
                // A cancel wins even when build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the built result, which is also stored below.
                    AudioService.onPlaylistExpanded(result);
                    // return the built content here
                    if (result != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, as on load.
                        setCurrentPlaylist(result);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Runs after the EXPANDED broadcast, moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING, and sends its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty or null filename gives ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // the cancel is already handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file was read uncancelled, without failure, and is fresh. The status
     * is set on every path except a cancelled read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not add to the age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowMillis - loader.savedAtMillis;
                    // maxAgeMillis of 0 or less disables the check. A timestamp in the future
                    // counts as stale. Example: max 86400000, saved 25 h ago, so age 90000000 >
                    // max and the result is STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Always ends with a SAVED or an ERROR broadcast, never neither.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field so a cancel or onDestroy sees this writer.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every change is persisted so other components can read it through getStatus.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void saveStatus(final String statusKey, final PlaylistStatus playlistStatus) {
        SharedPreferences statusStoragePref =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusStoragePref != null) {
            SharedPreferences.Editor statusStorageEditor = statusStoragePref.edit();
            if (statusStorageEditor != null) {
                statusStorageEditor.putString(statusKey, playlistStatus.name());
                // commit() writes synchronously on the worker thread, so a getStatus call that
                // follows sees the value.
                statusStorageEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, not the field, so it gives the last status written by any
     * instance. It is UNKNOWN if none was written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusStoragePref =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (statusStoragePref != null && statusStoragePref.contains("STATUS")) {
            String statusName = statusStoragePref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Returns true if PlaylistStatus is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if PlaylistStatus is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if PlaylistStatus is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an Intent to handle load action.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1596084170_4d7caea134_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
        return intent;
    }

    /**
     * Broadcasts a PLAYLIST_SAVED message.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at the moment of failure or cancel.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
