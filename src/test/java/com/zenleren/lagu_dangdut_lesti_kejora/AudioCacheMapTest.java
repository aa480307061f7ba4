/*
 * Checks AudioCacheMap on its own, each test building a fresh map with a capacity and a null
 * second argument. The tests cover status tracking against cached membership, least-recently-used
 * eviction, merging, and a round trip through writeTo and readFrom. No state passes between tests.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The map's rules that the cache's jobs rest on, and its file format.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void onlyACachedEntryIsContainedWhileAnyEntryIsTracked() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        List<String> changes = new ArrayList<>();
        // The listener records each change as "key status", so the assertion below shows that
        // setting READY a second time reports nothing: only a different status produces an event.
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("a", CacheItem.Status.QUEUED);
        assertEquals(List.of("a READY", "a QUEUED"), changes);
        assertTrue(map.isTracked("a"));
        // A status alone makes an entry tracked, but contains stays false until setCached marks
        // it.
        assertFalse(map.contains("a"));
        map.setCached("a", true);
        assertTrue(map.contains("a"));
        // Reading an unknown key still returns an item, with an empty path, and leaves the key
        // untracked, so getItem does not add entries.
        assertEquals("", map.getItem("b").path);
        assertFalse(map.isTracked("b"));
    }

    @Test
    public void theLeastRecentlyUsedEntryIsDroppedFirst() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a makes it the most recent, so with capacity 2 the order a, b becomes b, a, and
        // adding c pushes out b, not a.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertTrue(map.isTracked("a"));
        assertFalse(map.isTracked("b"));
        assertTrue(map.isTracked("c"));
    }

    @Test
    public void mergeAddsOnlyTheEntriesItLacks() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("a", "/mine");
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("a", "/theirs");
        other.setPath("b", "/theirs-b");
        // On a key present in both maps the receiving map's own path wins; only b, which it lacks,
        // is copied.
        map.merge(other);
        assertEquals("/mine", map.getPath("a"));
        assertEquals("/theirs-b", map.getPath("b"));
    }

    @Test
    public void theFileFormatKeepsCachedAndUncachedEntries() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath("http://songs/a.wav", "/cache/a.wav");
        map.setCached("http://songs/a.wav", true);
        map.setProgressStatus("http://songs/a.wav", 100, CacheItem.Status.DOWNLOADED);
        map.setStatus("http://songs/b.wav", CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Entry a is cached with progress 100 and DOWNLOADED, while b only carries ERROR and is
        // not cached; after reading back, both must keep their fields and their cached flag.
        map.writeTo(out);

        AudioCacheMap read = new AudioCacheMap(8, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        assertTrue(read.contains("http://songs/a.wav"));
        assertEquals("/cache/a.wav", read.getPath("http://songs/a.wav"));
        assertEquals(100, read.getItem("http://songs/a.wav").progress);
        assertEquals(CacheItem.Status.DOWNLOADED, read.getStatus("http://songs/a.wav"));
        assertFalse(read.contains("http://songs/b.wav"));
        assertEquals(CacheItem.Status.ERROR, read.getStatus("http://songs/b.wav"));
    }
}
