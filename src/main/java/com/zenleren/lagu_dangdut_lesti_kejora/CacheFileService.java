/*
 * Subclasses run handle for one Intent at a time on the IntentService worker thread, and the
 * string it returns becomes the last part of a local broadcast action named after the service. The
 * request being handled sits in unfinished. Whichever of onHandleIntent and onDestroy clears it
 * first sends the single broadcast, so a request is announced once even when the service is
 * destroyed mid-work. readMap and writeMap move an AudioCacheMap to and from a private app file.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the services that keep AudioCacheMaps in the app's private files. Each request ends in
 * one broadcast that carries the request's extras: the event its work returns, or CANCELLED when
 * the service is stopped before the work finished.
 */
abstract class CacheFileService extends IntentService {
    private final String broadcastPrefix;
    private final boolean foreground;
    /**
     * Holds the request in progress, null between requests. The finish path and the destroy path
     * race for it, and only the winner broadcasts.
     */
    private final AtomicReference<Intent> unfinished = new AtomicReference<>();

    CacheFileService(String name, boolean foreground) {
        super(name);
        // For example, name AudioCacheSaver gives actions ending in
        // AudioCacheSaver.broadcast.SAVED, .ERROR or .CANCELLED.
        this.broadcastPrefix = "com.example.lagu_dangdut_lesti_kejora." + name + ".broadcast.";
        this.foreground = foreground;
    }

    /**
     * Does the work of one request on the worker thread and returns the event to broadcast.
     */
    abstract String handle(Intent request);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so the service has to enter the foreground itself
        if (foreground) {
            // Runs on the main thread for every start request, before the intent is queued. The
            // same notification id is reused, so repeated starts keep one notification.
            startForeground(R.id.audio_cache_notification,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setContentTitle(getString(R.string.status_updating_cache))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request != null) {
            unfinished.set(request);
            String event = handle(request);
            // Fails when onDestroy already took the request and sent CANCELLED, so no second event
            // goes out.
            if (unfinished.compareAndSet(request, null)) {
                broadcast(event, request);
            }
        }
    }

    @Override
    public void onDestroy() {
        // If the service is destroyed while handle runs, getAndSet takes the request and CANCELLED
        // is sent. The later compareAndSet in onHandleIntent then finds null and stays silent.
        Intent request = unfinished.getAndSet(null);
        if (request != null) {
            broadcast("CANCELLED", request);
        }
        super.onDestroy();
    }

    private void broadcast(String event, Intent request) {
        Intent intent = new Intent(broadcastPrefix + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the broadcast to its request, for
        // example by FILENAME.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Throws FileNotFoundException when there is no such file, IOException when it can't be read.
     */
    AudioCacheMap readMap(String filename) throws IOException {
        // The map has no delete listener and uses the default capacity. A file with more entries
        // loses its oldest ones while reading, and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (InputStream in = openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    void writeMap(String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's earlier content instead of appending.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }
}
