/*
 * Each test drives the bound cache service, either through api calls or through command intents on
 * controller. It then runs the helper service that was started, using Host.startNext, and waits
 * for the broadcast that the helper or the service sends. Results are checked both through api and
 * by reading the cache file back with AudioCacheMap. writeCache and readCache create and inspect
 * those files directly in the app's private storage.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * AudioCacheService's maps kept in files by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheFilesTest extends BoundAudioCache {
    /**
     * Listener for the service's four result actions, created anew before each test.
     */
    private Host broadcasts;

    @Before
    public void setUp() {
        broadcasts = Host.listen(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.LOADED",
                P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DOWNLOADED");
    }

    /**
     * Writes a map with a single entry, the URI marked cached at /cache/ plus the file name, in
     * the same format that readCache and the service read.
     */
    private void writeCache(String filename, String uri) throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(uri, "/cache/" + filename);
        map.setCached(uri, true);
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    private AudioCacheMap readCache(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        try (FileInputStream in = app.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }

    /**
     * Builds a service command, addressed by action name, that carries the cache file name in the
     * FILENAME extra.
     */
    private Intent command(String action, String filename) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FILENAME", filename);
    }

    @Test
    public void saveCacheWritesTheFileOnlyWhenAsked() throws IOException {
        // Marks one URI READY so that there is something to save.
        api.setState("http://songs/a.wav", CacheItem.Status.READY);
        controller.withIntent(command("SAVE_CACHE", "saved-cache")).startCommand(0, 1);
        // The save runs in AudioCacheSaver, which the command started and Host.startNext now runs;
        // its SAVED broadcast names the file.
        Host.startNext(AudioCacheSaver.class);
        assertEquals("saved-cache", broadcasts.await(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(readCache("saved-cache").isTracked("http://songs/a.wav"));

        // Nothing has changed since the save, so with ONLY_IF_CHANGED the command must start no
        // service at all.
        controller.withIntent(command("SAVE_CACHE", "saved-cache").putExtra(P + "extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchingLoadsTheSavedCacheAndAMissingOneIsAnError() throws IOException {
        writeCache("switch-cache", "http://songs/s.wav");
        // Set before the switch so the test can check that entries gathered earlier survive it.
        api.setState("http://songs/before-switch.wav", CacheItem.Status.READY);
        api.switchCache("switch-cache");
        Host.startNext(AudioCacheLoader.class);
        assertEquals("switch-cache", broadcasts.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(api.contains("http://songs/s.wav"));
        // the first cache switched to takes in the entries collected before
        assertTrue(api.isTracked("http://songs/before-switch.wav"));

        // A cache file that was never written must end in the service's ERROR broadcast.
        controller.withIntent(command("LOAD_CACHE", "no-such-cache")).startCommand(0, 2);
        Host.startNext(AudioCacheLoader.class);
        broadcasts.await(P + "AudioCache.broadcast.ERROR");
    }

    @Test
    public void loadAndMergeJoinsTheOtherCacheAndDeletesItsFile() throws IOException {
        // The service's own entry must survive the merge next to the entry from the other file.
        api.setState("http://songs/mine.wav", CacheItem.Status.READY);
        writeCache("merge-part", "http://songs/part.wav");
        api.loadAndMerge("merge-part");
        Host.startNext(AudioCacheLoader.class);
        assertEquals("merge-part", broadcasts.await(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(api.contains("http://songs/part.wav"));
        assertTrue(api.isTracked("http://songs/mine.wav"));
        // The merged file's deletion is not checked at once; the test polls until the file is
        // gone.
        Host.awaitTrue(() -> !app.getFileStreamPath("merge-part").exists());

        // With the file gone, a second merge must start no loader.
        api.loadAndMerge("merge-part");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheIsRecordedInItsFile() throws IOException {
        writeCache("other-cache", "http://songs/before.wav");
        // Shaped like FileDownloader's DOWNLOADED broadcast, with CATEGORY_DEFAULT and its extras,
        // but naming a different cache file in AUDIO_CACHE_FILENAME.
        Intent downloaded = new Intent(P + "FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", "http://songs/late.wav").putExtra(P + "extra.TO_PATH", "/cache/late.wav")
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other-cache");
        // Sent directly, since no real download takes place in this test.
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        Host.startNext(AudioCacheUpdater.class);
        assertEquals("http://songs/late.wav", broadcasts.await(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The entry must land in other-cache beside that file's earlier entry, while the service's
        // own map must not track it.
        AudioCacheMap other = readCache("other-cache");
        assertTrue(other.contains("http://songs/late.wav"));
        assertEquals("/cache/late.wav", other.getPath("http://songs/late.wav"));
        assertTrue(other.contains("http://songs/before.wav"));
        assertFalse(api.isTracked("http://songs/late.wav"));
    }

    @Test
    public void aDamagedCacheFileIsAnError() throws IOException {
        try (OutputStream out = app.openFileOutput("damaged-cache", Context.MODE_PRIVATE)) {
            // A JSON object cut off before its closing brace, so the file cannot be parsed as a
            // cache.
            out.write("{\"key\":\"x\"\n".getBytes("UTF-8"));
        }
        // Listens for the loader's own ERROR action in addition to the service's.
        Host loader = Host.listen(P + "AudioCacheLoader.broadcast.ERROR");
        controller.withIntent(command("LOAD_CACHE", "damaged-cache")).startCommand(0, 1);
        Host.startNext(AudioCacheLoader.class);
        // Both the loader's error naming the file and the service's ERROR broadcast must arrive.
        assertEquals("damaged-cache", loader.await(P + "AudioCacheLoader.broadcast.ERROR").getStringExtra(P + "extra.FILENAME"));
        broadcasts.await(P + "AudioCache.broadcast.ERROR");
    }
}
