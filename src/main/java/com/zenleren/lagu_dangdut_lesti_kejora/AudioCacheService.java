/*
 * Runs an Android service that owns the active AudioCacheMap and hands downloads, saves and loads
 * to the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services. It
 * turns their local broadcasts into map updates and its own AudioCache broadcasts. Requests arrive
 * as onStartCommand actions or through the binder from onBind, and four inner receivers registered
 * in onCreate handle the replies. They share the active map, its cache file name, the save and
 * load names in flight, the pending download URIs and a count of running downloads that keeps the
 * service in the foreground. A static table links file names to maps across saves and loads.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps a cache of downloaded audio files and reports its changes through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Obtained in onCreate. It creates the notification channel on Android 8.0 and later and
     * replaces the download notification with each progress update.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set to the current time on each status change of the active map and after a load or merge;
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the name in savingFilename, so a cancelled
     * or failed save leaves the changes counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Optional second receiver of status changes. cacheListener calls it after sending its
     * broadcast, and when it is null only the broadcast goes out.
     */
    private StatusListener listener;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the active map belongs to. Empty means no cache file is in use yet,
     * which switchCache treats as the case for merging the current entries into the incoming map.
     * Downloads carry this name so their replies can be matched to the cache they were started
     * for.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight, or empty when none. A second save under the same name is
     * skipped, and the saver receiver ignores replies for other names. It holds null until
     * onCreate sets it, and String.equals(null) is false, so a first save still starts.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty when none. startLoader skips a repeat request for this
     * name, and the loader receiver clears it when that load ends in any way.
     */
    private String loadingFilename;
    /**
     * Name of a cache to load once the running save ends. Each saver reply for the saved name
     * starts its load and empties it, and startLoader empties it when it loads that same name
     * directly.
     */
    private String queuedFilename = "";

    /**
     * Number of downloads counted as running. startForegroundNotification adds one per started
     * download, and each end reply (done, cancelled, failed) for a pending or active-cache URI
     * takes one away. At zero it is clamped, the map is saved if changed and the service leaves
     * the foreground.
     */
    private int activeTasks;
    /**
     * Source URIs with a download in flight. The set is created on first add and set back to null
     * once the last URI is removed, and isPending treats null as empty. startDownload returns
     * early for a URI in here, and the receivers check it before lowering activeTasks.
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through this in-process
     * manager, so the broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Installed as the active map's statusListener. Each change stamps lastChangeTime, which makes
     * the next saveIfChanged write the map, and then goes out as a STATUS_CHANGE broadcast with
     * the status as its enum name and the item key.
     */
    private StatusListener cacheListener = new StatusListener() {
        /**
         * @param fromUriish the URI that is the key for the CacheItem
         * @param status     the new status for the CacheItem
         */
        @Override
        public void onStatusChanged(String fromUriish, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.STATUS", status.name());
            intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILE", fromUriish);
            localBroadcastManager.sendBroadcast(intent);
            // forward to the registered listener
            if (listener != null) {
                listener.onStatusChanged(fromUriish, status);
            }
        }
    };

    /**
     * Receives results of deletions made by AudioCacheMap itself and reports them like deletions
     * started by deleteCached: DELETED with key and path on success, otherwise ERROR with a
     * localized message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String toPath, boolean success) {
            if (success) {
                notifyDeleted(key, toPath);
            } else {
                notifyFileError(key, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created with the object, so the accessors already have a map before onCreate runs. onCreate
     * attaches cacheListener, and switchCurrent or a merged load may later replace this map.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Capacity passed to each AudioCacheMap this service creates: here at construction, in
     * onCreate and in switchCurrent.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Sets up the quiet notification channel, makes sure a real map with both listeners is active,
     * and registers the four reply receivers. Each receiver is created only while its field is
     * still null, so a receiver already set is not registered again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 (O), and the id "audio_cache" must match
        // the one getNotificationBuilder uses. This channel is low importance and hidden on the
        // lock screen, with no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // replace a missing or placeholder map
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapListener);
        }
        // The constructor only takes the delete listener, so the status listener is set here for
        // the map kept from construction as well as for a new one.
        cacheMap.statusListener = cacheListener;
        if (fileDownloaderReceiver == null) {
            // FileDownloader replies: DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR, all
            // handled by FileDownloaderReceiver.
            IntentFilter downloadEvents = new IntentFilter("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.DOWNLOADED");
            downloadEvents.addAction("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.DOWNLOADING");
            downloadEvents.addAction("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.PROGRESS");
            downloadEvents.addAction("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.CANCELLED");
            downloadEvents.addAction("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.ERROR");
            downloadEvents.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadEvents);
            }
        }
        if (saverReceiver == null) {
            // AudioCacheSaver replies. savingFilename starts empty here, so no save appears to be
            // in flight.
            IntentFilter saveEvents = new IntentFilter("com.example.lagu_dangdut_lesti_kejora.AudioCacheSaver.broadcast.SAVED");
            saveEvents.addAction("com.example.lagu_dangdut_lesti_kejora.AudioCacheSaver.broadcast.CANCELLED");
            saveEvents.addAction("com.example.lagu_dangdut_lesti_kejora.AudioCacheSaver.broadcast.ERROR");
            saveEvents.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveEvents);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // AudioCacheLoader replies, including FILE_NOT_FOUND. loadingFilename starts empty, so
            // no load appears to be in flight.
            IntentFilter loadEvents = new IntentFilter("com.example.lagu_dangdut_lesti_kejora.AudioCacheLoader.broadcast.LOADED");
            loadEvents.addAction("com.example.lagu_dangdut_lesti_kejora.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadEvents.addAction("com.example.lagu_dangdut_lesti_kejora.AudioCacheLoader.broadcast.CANCELLED");
            loadEvents.addAction("com.example.lagu_dangdut_lesti_kejora.AudioCacheLoader.broadcast.ERROR");
            loadEvents.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadEvents);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // AudioCacheUpdater replies, which arrive for downloads that FileDownloaderReceiver
            // handed on because they finished for a cache other than the active one.
            IntentFilter downloadUpdateEvents = new IntentFilter("com.example.lagu_dangdut_lesti_kejora.AudioCacheUpdater.broadcast.SAVED");
            downloadUpdateEvents.addAction("com.example.lagu_dangdut_lesti_kejora.AudioCacheUpdater.broadcast.CANCELLED");
            downloadUpdateEvents.addAction("com.example.lagu_dangdut_lesti_kejora.AudioCacheUpdater.broadcast.ERROR");
            downloadUpdateEvents.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, downloadUpdateEvents);
            }
        }
    }

    /**
     * Dispatches one request by action and expects a non-null intent with an action; actions it
     * does not list are ignored. START_NOT_STICKY means the system does not restart the service
     * with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.lagu_dangdut_lesti_kejora.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.lagu_dangdut_lesti_kejora.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra, or an empty one, the save goes under currentFilename. If
            // both are empty, startSaver ignores the request.
            String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED asks for a save that is skipped when no status changed since the
            // last completed save. Without it, the save starts whenever startSaver accepts the
            // name.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagu_dangdut_lesti_kejora.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.lagu_dangdut_lesti_kejora.AudioCache.action.LOAD_CACHE")) {
            // Uses the same file name fallback as SAVE_CACHE. startLoader then ignores the request
            // if that name is already loading.
            String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        }
        else if (action.equals("com.example.lagu_dangdut_lesti_kejora.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.lagu_dangdut_lesti_kejora.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY flag and PendingIntent go to FileDownloader with the download and come
            // back in its DOWNLOADED reply, where the PendingIntent is sent.
            String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.lagu_dangdut_lesti_kejora.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.lagu_dangdut_lesti_kejora.AudioCache.action.DELETE")) {
            // The cached file is deleted in the background, and the outcome comes as a DELETED or
            // ERROR broadcast.
            String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI");
            deleteCached(fromUri);
        }
        // not restarted after being killed by the OS
        return Service.START_NOT_STICKY;
    }

    /**
     * Counts one running download and puts the service in the foreground under the shared download
     * notification id, which progress updates later replace. The receivers undo the count.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeTasks;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Clients get a ServiceBinder around this instance and call its public methods directly, on
     * the same object the receivers update.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves under currentFilename only when hasUnsavedChanges is true. With no current name,
     * startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Saves regardless of changes, subject only to startSaver's checks.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Needs a non-empty name and a map, and starts nothing while a save under the same name is
     * running. The map is registered under the name before AudioCacheSaver starts, so getMap
     * returns it for that name during the save. savingFilename is set so the reply can be matched.
     * Example: two quick saves of "main" start one saver; a save of "other" during it starts a
     * second saver and moves savingFilename, so the reply for "main" is then ignored.
     */
    private void startSaver(String filename, AudioCacheMap activeCacheMap) {
        if ((filename != null) && (filename.length() > 0) && (activeCacheMap != null)) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(filename, activeCacheMap);
                saverIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Static table from cache file name to map, shared by every instance of this service and
     * created on first registration. It is a ConcurrentHashMap, so it allows concurrent access.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Registers a map under a name, or removes the name when map is null; a null or empty name is
     * ignored. A later call with the same name replaces the earlier map.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (caches != null) {
                map = caches.get(filename);
            }
        }
        return map;
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading.
     * loadingFilename is set before the start so the loader's reply can be matched. A queued
     * request for the same name is dropped because this load serves it.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE; its LOADED reply
     * merges the active entries into the loaded map and deletes the file. The name must be
     * non-null. The request is skipped when the name equals currentFilename or was flagged by
     * markNotFound, e.g. "old" after a FILE_NOT_FOUND for "old". Unlike startLoader, it neither
     * checks nor sets loadingFilename.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean noSuchFile = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    noSuchFile = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!noSuchFile) {
                // don't start the merge to the same content
                if (!filename.equals(currentFilename)) {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME", filename);
                    loaderIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Sets the "notfound_" + name flag to true in the private "AudioCacheService" preferences,
     * which loadAndMerge reads. apply writes the value to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Makes the map registered under filename the active one, then sets currentFilename. With no
     * map registered, merge false starts an empty map and merge true keeps the current one; either
     * way it is registered under the name and loaded. With a map registered, this service's
     * listeners are attached and, for merge, the current entries are merged into it. Example:
     * switchCurrent("b", false) with nothing under "b" registers a fresh map as "b" and starts its
     * loader.
     */
    private void switchCurrent(String filename, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getMap(filename);
        if (newMap == null) {
            // nothing registered yet, so start a new map (or keep the entries to merge) and load it
            if (!merge || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapListener);
            }
            cacheMap.statusListener = cacheListener;
            AudioCacheService.registerMap(filename, cacheMap);
            startLoader(filename);
        } else if (newMap != null) {
            // Attaching both listeners makes the incoming map's status changes broadcast and its
            // delete results reported, whatever listeners it held before.
            newMap.deleteListener = mapListener;
            newMap.statusListener = cacheListener;
            // add existing cacheMap entries as well before swapping
            if (merge && (cacheMap != null) && (newMap != cacheMap)) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFilename = filename;
    }

    /**
     * Moves to another cache file and does nothing if that file is already current; filename must
     * be non-null. With a current name, the active map is registered under that name and saved,
     * then switchCurrent(filename, false) takes the target's map or a fresh one. With no current
     * name, the present entries are merged into the target. Example: current "a", switchCache("b")
     * saves "a", then loads "b" into a new map if "b" is unregistered.
     */
    public final void switchCache(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    // Registering here as well keeps the old map reachable through getMap even
                    // when saveCache skips because a save of this name is already running, since
                    // cacheMap is replaced right after.
                    AudioCacheService.registerMap(currentFilename, cacheMap);
                    // save the current cache
                    saveCache(currentFilename);
                } else {
                    // no cache was in use yet, so merge the current entries into the incoming one
                    switchCurrent(filename, true);
                    return;
                }
            }
            switchCurrent(filename, false);
        }
    }

    /**
     * Both times start at zero, so a fresh service reports no changes. A change at 5000 ms after a
     * save at 4000 ms reports true until the next SAVED reply.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use, and adding a URI twice keeps one entry.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI or when there is no set.
     */
    final boolean isPending(String fromUri) {
        boolean pending = false;
        if (pendingDownloads != null) {
            pending = (fromUri != null) && (pendingDownloads.contains(fromUri));
        }
        return pending;
    }

    /**
     * Starts a download with no overwrite and no autoplay, and returns what startDownload returns.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so each progress update only changes the text and progress on it. The
     * channel id "audio_cache" is the one onCreate creates, and the notification is ongoing and
     * alerts once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when a non-overwrite request finds the file on
     * disk (marked READY and reported ALREADY_IN_CACHE), or when a download starts. Returns false
     * when there is no map, the URI is null or empty, or the connectivity check fails. A started
     * download is QUEUED with a fresh path from createPath in the map directory. Example: a second
     * call for a URI still downloading returns true at once, without a second FileDownloader
     * start.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {
        // already being downloaded
        boolean pending = isPending(fromUri);
        if (pending) {
            return true;
        }
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // A tracked entry whose file is gone from disk falls through to a new download, as
            // does any overwrite request.
            if (!overwrite && (cacheMap.contains(fromUri))) {
                String toPath = cacheMap.getPath(fromUri);
                File tryMatch = new File(toPath);
                if (tryMatch.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    notifyAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // Counted only when a download starts, since only FileDownloader's answer brings
                // the count back down.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Raises activeTasks and enters the foreground before the download service starts.
                startForegroundNotification(notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // mkdirs creates any missing parent folders and has no effect when the directory
                // exists.
                File path = new File(cacheMap.getDirectory());
                path.mkdirs();
                // The new path is stored in the map first, and TO_PATH is then read back from the
                // map.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUTOPLAY", autoplay);
                // The cache name lets the receivers tell whether a reply belongs to the active
                // cache, even after switchCache has moved on.
                downloadIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.OVERWRITE", false);
                // Content types that FileDownloader is told not to accept for this download.
                ArrayList<String> refuseContentTypes = new ArrayList<>();
                refuseContentTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.lagu_dangdut_lesti_kejora.extra.UNACCEPTABLE_MIME_TYPES", refuseContentTypes);
                startService(downloadIntent);
                // The URI joins pending only after the service start call; from then on, the early
                // return at the top covers later requests for it.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL action to FileDownloader, with the current cache name, for a URI whose status
     * is QUEUED or DOWNLOADING; other statuses and empty URIs are ignored. The status, pending set
     * and task count change only when the CANCELLED reply arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                CacheItem.Status status = cacheMap.getStatus(fromUri);
                if ((status == CacheItem.Status.QUEUED) ||
                        (status == CacheItem.Status.DOWNLOADING)) {
                    Intent cancelIntent = new Intent("com.example.lagu_dangdut_lesti_kejora.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever the active map contains the URI, even if no path is stored or the
     * deletion later fails, and false otherwise. An existing file is deleted by a FileDeleteTask,
     * whose callback resets the entry and broadcasts DELETED or ERROR. A missing file only resets
     * the entry, with no broadcast.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if (cacheMap.contains(fromUri)) {
                    final String toPath = cacheMap.getPath(fromUri);
                    if ((toPath != null) && (toPath.length() > 0)) {
                        File file = new File(toPath);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean result) {
                                    if (result) {
                                        // The entry stays in the map, marked not cached and READY,
                                        // so a later startDownload for it falls through to a new
                                        // download.
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                        notifyDeleted(fromUri, toPath);
                                    } else {
                                        notifyFileError(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            task.execute(toPath);
                        } else {
                            // nothing to delete on disk, only reset the entry
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty path when no map is active, as after onDestroy.
     */
    public final String getCacheDirectory() {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getDirectory();
        }
        return path;
    }

    /**
     * Falls back to CacheItem.empty() when no map is active, so callers get an item object either
     * way.
     */
    public final CacheItem getItem(String fromUriish) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(fromUriish);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Returns false when no map is active; otherwise the map decides.
     */
    public final boolean isTracked(String fromUriish) {
        boolean tracked = false;
        if (cacheMap != null) {
            tracked = cacheMap.isTracked(fromUriish);
        }
        return tracked;
    }

    public final boolean contains(String fromUri) {
        boolean contained = false;
        if (cacheMap != null) {
            contained = cacheMap.contains(fromUri);
        }
        return contained;
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag that a finished download sets to
     * true and a deletion sets to false.
     */
    public final void setPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, pinned);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setState(String fromUri, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, state);
        }
    }

    public final void setProgressState(String fromUri, int progress, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(fromUri, progress, state);
        }
    }

    /**
     * Returns an empty path when no map is active, like getTempPath below.
     */
    public final String getPath(String fromUri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(fromUri);
        }
        return path;
    }

    public final String getTempPath(String fromUri) {
        String tmpPath = "";
        if (cacheMap != null) {
            tmpPath = cacheMap.getTempPath(fromUri);
        }
        return tmpPath;
    }

    /**
     * Handles FileDownloader replies. A reply is for the active cache when its
     * AUDIO_CACHE_FILENAME equals currentFilename; otherwise it is applied only if the active map
     * tracks the URI. Each action gets its own block, and a reply without FROM_URI is dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isActiveCache = false;
            String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUDIO_CACHE_FILENAME");
            if (filename != null) {
                isActiveCache = filename.equals(currentFilename);
            }
            if ("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI");
                // DOWNLOADING marks the item, adds it to pending so startDownload returns early
                // for it, and rebroadcasts the start with its target path.
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (isActiveCache || cacheMap.isTracked(fromUri))) {
                    // indicate that this is being downloaded...
                    String toPath = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                // A finished download marks the item cached and DOWNLOADED and sends the autoplay
                // PendingIntent if one came back, then clears pending and lowers the count. A
                // PendingIntent that its owner has cancelled is skipped silently.
                if (isActiveCache || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.TO_PATH");
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Read before the URI leaves the pending set, because isPending would be false
                    // afterwards.
                    boolean adjustTasks = isActiveCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // Null stands for empty, which isPending and addPending both handle.
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    notifyDownloaded(fromUri, toPath);
                    if (adjustTasks) {
                        --activeTasks;
                        // Clamping keeps the count at zero if more end replies than starts arrive.
                        // The map is saved before stopForeground(true), which also removes the
                        // download notification.
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            // check if the file changed as soon as we're done
                            saveIfChanged();
                            // we are done with downloads
                            stopForeground(true);
                        }
                    }
                }
                // For a cache other than the active one, AudioCacheUpdater records the download in
                // that cache's map; this also runs when the active map tracks the same URI.
                // Example: a download started under "a" that finishes after a switch to "b" is
                // sent on with name "a".
                if (!isActiveCache) {
                    // let AudioCacheUpdater record the download in the cache it was started for
                    String toPath = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.TO_PATH");
                    if ((filename != null) && (filename.length() > 0)
                            && (fromUri.length() > 0)
                            && (toPath != null) && (toPath.length() > 0)) {
                        Intent updateIntent = new Intent("com.example.lagu_dangdut_lesti_kejora.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras, including AUTOPLAY and its PendingIntent, are
                            // copied first; the three extras after them set the cache name, key
                            // and path.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.KEY", fromUri);
                        updateIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // Progress updates the shared notification, with the file name as its text. Example:
            // TO_PATH "/files/audio/song.mp3" shows "song.mp3"; a path with only backslashes is
            // cut at the last backslash, and one with neither separator is shown whole.
            if ("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                if (isActiveCache || cacheMap.isTracked(fromUri)) {
                    long bytesCopied = intent.getLongExtra("com.example.lagu_dangdut_lesti_kejora.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.lagu_dangdut_lesti_kejora.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.TO_PATH");
                    String displayName = "";
                    if (toPath != null) {
                        int posOfSlash = toPath.lastIndexOf('/');
                        if (posOfSlash < 0) {
                            posOfSlash = toPath.lastIndexOf('\\');
                        }
                        if (posOfSlash >= 0) {
                            displayName = toPath.substring(posOfSlash + 1);
                        } else {
                            displayName = toPath;
                        }
                    }
                    // The byte counts are cast to int for setProgress, which takes the total as
                    // the maximum and the copied bytes as the current value; false makes the bar
                    // determinate.
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) bytesCopied, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // CANCELLED marks the item and, if it was pending or for the active cache, ends its
            // task as DOWNLOADED does, without a broadcast of its own.
            if ("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                if (isActiveCache || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    boolean adjustTasks = isActiveCache || isPending(fromUri);
                    if (adjustTasks) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            // check if the file changed as soon as we're done
                            saveIfChanged();
                            // we are done with downloads
                            stopForeground(true);
                        }
                    }
                }
            }
            // ERROR marks the item and broadcasts AudioCache ERROR with FileDownloader's message
            // in the FILE extra, or a bare error when there is no message, then ends the task like
            // CANCELLED.
            if ("com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }
                if (isActiveCache || cacheMap.isTracked(fromUri)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.ERROR_MESSAGE");
                    if ((errorMsg != null) && (errorMsg.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILE", errorMsg);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        notifyError();
                    }
                    boolean adjustTasks = isActiveCache || isPending(fromUri);
                    if (adjustTasks) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeTasks;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            // check if the file changed as soon as we're done
                            saveIfChanged();
                            // we are done with downloads
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies only for the name in savingFilename, so a reply for an older
     * save is ignored. SAVED, CANCELLED and ERROR each clear savingFilename and start any queued
     * load, since the queued name waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Only SAVED stamps lastSaveTime, which makes hasUnsavedChanges false until
                    // the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // load the queued cache, if any
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    notifyCancelled(filename);
                    savingFilename = "";
                    // load the queued cache, if any
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    notifyError();
                    savingFilename = "";
                    // load the queued cache, if any
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. With MERGE_AND_DELETE, the loaded map takes in the active
     * entries and the source file is removed; otherwise a load is applied only if its name is
     * still currentFilename. CANCELLED, ERROR and FILE_NOT_FOUND clear loadingFilename for the
     * matching name, while ERROR and FILE_NOT_FOUND for a merge send no error broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // A merge load needs a name other than currentFilename and a map registered
                    // under it. merge is reset to false, so without such a map neither
                    // lastChangeTime nor LOADED changes; after a merge it is set to true again.
                    boolean merge = intent.getBooleanExtra("com.example.lagu_dangdut_lesti_kejora.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals(currentFilename)) {
                                merge = false;
                                AudioCacheMap newMap = getMap(filename);
                                if (newMap != null) {
                                    if (newMap != null) {
                                        newMap.deleteListener = mapListener;
                                        newMap.statusListener = cacheListener;
                                        if ((newMap != cacheMap) && (cacheMap != null)) {
                                            // The active entries are merged into the loaded map.
                                            // That map then becomes active and is registered under
                                            // currentFilename, which keeps the current name.
                                            newMap.merge(cacheMap);
                                        }
                                        cacheMap = newMap;
                                        registerMap(currentFilename, cacheMap);
                                    }
                                    // The merged source is a file in the app's private files
                                    // directory, located with getFileStreamPath. It is deleted in
                                    // the background, and the result is not checked.
                                    File f = getFileStreamPath(filename);
                                    final String toPath = f.getAbsolutePath();
                                    if (f.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean result) {
                                            }
                                        });
                                        task.execute(toPath);
                                    }
                                    // Flagging the name and dropping it from the table stop
                                    // loadAndMerge and getMap from finding it again.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                    if ((filename != null) && (filename.length() > 0)) {
                                        if (caches != null) {
                                            caches.remove(filename);
                                        }
                                    }
                                    merge = true;
                                }
                            }
                        }
                        if (merge) {
                            // The merged entries count as unsaved, so the next saveIfChanged
                            // writes them under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            // report the merged contents as loaded
                            notifyLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its name is still current;
                        // switchCurrent with merge makes the map registered under that name active
                        // and merges the present entries into it. A load overtaken by a switch
                        // only frees loadingFilename.
                        if (filename.equals(currentFilename)) {
                            switchCurrent(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // the dropped load still ends, so the name can be loaded again
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge, the missing file is flagged with markNotFound so loadAndMerge stops
            // asking for it. For a normal load of the name in loadingFilename, it is reported as
            // an error.
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.lagu_dangdut_lesti_kejora.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // we don't want to keep trying to merge parts that aren't there, so make a
                    // note of this
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }
            // A failed merge is dropped without a broadcast. A failed normal load of
            // loadingFilename sends a bare ERROR and frees the name.
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.lagu_dangdut_lesti_kejora.extra.MERGE_AND_DELETE", false);
                if (!merge) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, keyed by KEY and PATH, for downloads that
     * FileDownloaderReceiver passed on for another cache. Each reply ends the download's task when
     * the URI is still pending. SAVED also sends the autoplay PendingIntent and broadcasts
     * DOWNLOADED whether or not the URI was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.KEY");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Pending state, not the cache name, decides whether this reply lowers
                // activeTasks, because the updater works on a cache that is not active.
                boolean adjustTasks = isPending(fromUri);
                if (adjustTasks) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    notifyDownloaded(fromUri, toPath);
                    --activeTasks;
                    if (activeTasks <= 0) {
                        activeTasks = 0;
                        // check if the file changed as soon as we're done
                        saveIfChanged();
                        // we are done with downloads
                        stopForeground(true);
                    }
                } else {
                    notifyDownloaded(fromUri, toPath);
                }
            }
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.KEY");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }

                boolean adjustTasks = isPending(fromUri);
                if (adjustTasks) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeTasks;
                    if (activeTasks <= 0) {
                        activeTasks = 0;
                        // check if the file changed as soon as we're done
                        saveIfChanged();
                        // we are done with downloads
                        stopForeground(true);
                    }
                }
            }
            if ("com.example.lagu_dangdut_lesti_kejora.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.KEY");
                if ((fromUri == null) || (fromUri.length() == 0)) {
                    return;
                }

                boolean adjustTasks = isPending(fromUri);
                if (adjustTasks) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeTasks;
                    if (activeTasks <= 0) {
                        activeTasks = 0;
                        // check if the file changed as soon as we're done
                        saveIfChanged();
                        // we are done with downloads
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Broadcast support
    final void notifyDownloaded(String fromUri, String toPath) {
        // Each notify method sends one AudioCache broadcast in category DEFAULT through
        // localBroadcastManager. This one reports a finished download with its source URI and
        // target path.
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when a non-overwrite request finds the file already on disk.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current cache and after a merge; FILENAME is the loaded
     * name.
     */
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the matching save or load was cancelled.
     */
    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for deletions from deleteCached and from the map's delete listener.
     */
    final void notifyDeleted(String fromUriish, String toPathish) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FROM_URI", fromUriish);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.TO_PATH", toPathish);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a generic error with no file key or message; notifyFileError below fills both.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item key in FILE and the readable message in ERROR_MESSAGE.
     */
    final void notifyFileError(String fromUriish, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagu_dangdut_lesti_kejora.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILE", fromUriish);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unregisters the receivers first, so no reply reaches this instance once it is gone, and
     * resets savingFilename and loadingFilename along with their receivers. Then it saves if
     * changed, detaches both listeners and drops the map, so accessors called afterwards return
     * their defaults.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
}
