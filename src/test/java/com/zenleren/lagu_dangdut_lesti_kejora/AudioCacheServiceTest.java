/*
 * Drives AudioCacheService through the AudioCacheApi a bound client gets, with the service set up
 * by BoundAudioCache. A Host receiver registered before each test catches the service's
 * status-change, deletion and error broadcasts. The cache helper does the downloader's part
 * itself: it asks for a download, writes the target and sends FileDownloader's DOWNLOADED
 * broadcast, so tests reach a cached entry with no network. The tests then cover querying the map,
 * deletion, eviction past the default capacity and refusing downloads while offline.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * AudioCacheService's jobs through intents and binding, with the service created as the host does.
 */
public class AudioCacheServiceTest extends BoundAudioCache {
    private Host broadcasts;

    @Before
    public void setUp() {
        // Registered before each test so no broadcast sent during it is missed; each await
        // consumes one matching intent, so successive broadcasts of one action can be awaited in
        // turn.
        broadcasts = Host.listen(P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.DELETED",
                P + "AudioCache.broadcast.ERROR");
    }

    /**
     * Caches the URI as a finished download of the current cache would: the file is written where
     * the service put it, and FileDownloader reports it DOWNLOADED.
     */
    private String cache(String uri, boolean asDirectory) throws Exception {
        // The download request comes first, so the entry has the path the file is then written to.
        assertTrue(api.download(uri));
        String path = api.getPath(uri);
        if (asDirectory) {
            // a folder that isn't empty can't be deleted
            assertTrue(new File(path, "inside").mkdirs());
        } else {
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(new byte[]{1, 2, 3});
            }
        }
        // The broadcast names the source URI and target path with an empty cache file name;
        // awaitTrue then runs the main looper until the service reports the entry cached.
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", path)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        Host.awaitTrue(() -> api.contains(uri));
        return path;
    }

    @Test
    public void boundClientQueriesAndChangesTheCurrentMap() {
        String uri = "http://songs/a.wav";
        // An unknown URI is untracked, yet getItem still answers with status READY.
        assertFalse(api.isTracked(uri));
        assertEquals(CacheItem.Status.READY, api.getItem(uri).status);

        // setState tracks the entry and broadcasts STATUS_CHANGE with the status name and the URI
        // as extras.
        api.setState(uri, CacheItem.Status.DOWNLOADING);
        Intent change = broadcasts.await(P + "AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
        assertEquals(uri, change.getStringExtra(P + "extra.FILE"));
        assertTrue(api.isTracked(uri));
        assertFalse(api.contains(uri));

        // Pinning alone turns contains true for this entry, which has no file.
        api.setPinned(uri, true);
        assertTrue(api.contains(uri));
        api.setProgress(uri, 40);
        assertEquals(40, api.getItem(uri).progress);
        // setProgressState sets progress and status together and, like setState, broadcasts the
        // new status.
        api.setProgressState(uri, 90, CacheItem.Status.ERROR);
        assertEquals(90, api.getItem(uri).progress);
        assertEquals("ERROR", broadcasts.await(P + "AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        assertTrue(api.getCacheDirectory().length() > 0);
        // The entry was never downloaded, so its path and temp path are both empty, even though
        // the cache directory is set.
        assertEquals("", api.getPath(uri));
        assertEquals("", api.getTempPath(uri));
    }

    @Test
    public void deleteRemovesTheCachedFileAndKeepsTheEntryTracked() throws Exception {
        String uri = "http://songs/b.wav";
        String path = cache(uri, false);
        // The temp path begins with the cached file's path.
        assertTrue(api.getTempPath(uri).startsWith(path));
        // Deleting a URI that is not cached reports false.
        assertFalse(api.deleteCached("http://songs/not-cached.wav"));
        // a file already cached needs no download, so the service stays out of the foreground
        assertTrue(api.download(uri));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        // DELETE arrives as a start command; the DELETED broadcast names both the URI and the
        // removed path, and the entry stays tracked but no longer contained.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        Intent deleted = broadcasts.await(P + "AudioCache.broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertTrue(api.isTracked(uri));
        assertFalse(api.contains(uri));
    }

    @Test
    public void outgrowingTheCapacityDeletesTheOldestFile() throws Exception {
        String kept = cache("http://songs/oldest.wav", false);
        String stuck = cache("http://songs/stuck.wav", true);
        // Two cached entries plus capacity minus one new ones put the map one over its capacity,
        // so the least recently used, oldest.wav, is evicted and its file deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity() - 1; i++) {
            api.setState("http://songs/new" + i, CacheItem.Status.READY);
        }
        Intent deleted = broadcasts.await(P + "AudioCache.broadcast.DELETED");
        assertEquals("http://songs/oldest.wav", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(new File(kept).exists());
        assertTrue(api.isTracked("http://songs/stuck.wav"));

        // One more entry evicts stuck.wav next; its directory holds a subfolder, so the delete
        // fails and the service broadcasts ERROR with the unable_to_delete_file message, yet it
        // still drops the entry.
        api.setState("http://songs/one-more", CacheItem.Status.READY);
        Intent error = broadcasts.await(P + "AudioCache.broadcast.ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(api.isTracked("http://songs/stuck.wav"));
    }

    @Test
    public void withTheNetworkOffNoDownloadStarts() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is cleared and CONNECTIVITY_ACTION is sent so ConnectivityChecker
        // sees the change; the wait lasts until it reports no network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.awaitTrue(() -> !ConnectivityChecker.isAvailable());
        try {
            // While offline, both download calls refuse, start no service and post no foreground
            // notification.
            assertFalse(api.download("http://songs/c.wav"));
            assertFalse(api.startDownload("http://songs/c.wav", true, false, null));
            assertNull(shadowOf(app).getNextStartedService());
            assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        } finally {
            // A connected Wi-Fi network is restored in finally, and the test waits for the checker
            // to see it, so later tests see a network again even if an assertion failed.
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.awaitTrue(ConnectivityChecker::isAvailable);
        }
    }
}
