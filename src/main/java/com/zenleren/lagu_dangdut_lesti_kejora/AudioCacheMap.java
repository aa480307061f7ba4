/*
 * Keeps one cache's per-URI download records in an access-ordered LinkedHashMap bounded by a
 * capacity. An evicted entry's file is deleted on a background FileDeleteTask, and the result goes
 * to deleteListener. Setters create a missing entry through obtain, and setStatus notifies
 * statusListener only when the entry is new or its status differs. Every access to items is
 * synchronized on the map itself, and listeners are called outside that lock. writeTo and readFrom
 * store the entries as one JSON object a line in iteration order, so a saved file reloads in the
 * same recency order.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each URI to its CacheItem, least recently used first. Past its capacity the least recently
 * used entry is dropped and its file deleted. The map is kept in a file of one JSON object a line.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String toPath, boolean success);
    }

    /**
     * A placeholder for a map not yet made.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // accessOrder true: get and put move a key to the end, so reads through contains, getItem
        // and obtain count as use. containsKey, used by isTracked, does not change the order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after a new key is inserted. For example, with capacity 2 a third key makes
                // size 3 > 2 and the eldest is dropped. Replacing an existing key never reaches
                // this check.
                if (size() <= capacity) {
                    return false;
                }
                // Only the entry's final path is deleted, asynchronously; its tempPath file is
                // left alone.
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // An empty path, as on an item never given one, or a file that no longer exists starts no
        // task, so deleteListener hears nothing for it.
        if ((path.length() > 0) && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean result) {
                    // Read once into a local because the volatile field can change between the
                    // null check and the call.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Returns the live stored entry, creating a default one for an unknown key. Callers hold the
     * map's lock, and the put may evict the eldest entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * True when the URI's file is cached, not only tracked.
     */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // An unknown key gets a fresh default item that is not stored, so changing it never
        // affects the map.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            // A new key counts as a change even when status equals the default READY, so the first
            // setStatus for a key always notifies.
            changed = !items.containsKey(key);
            CacheItem item = obtain(key);
            changed |= (item.status != status);
            item.status = status;
        }
        // The listener runs after the lock is released, so the map is not locked while it runs.
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The two calls lock separately, so another thread can change the entry between them. Only the
     * status part notifies.
     */
    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /**
     * Names a file in the cache folder for the URI, and the temporary file it is downloaded to.
     */
    public synchronized String createPath(String key) {
        // For a key ending in /song.mp3, the name is the key's hashCode in hex followed by
        // -song.mp3. A URI with no path segment gets the hex part alone.
        String segment = Uri.parse(key).getLastPathSegment();
        String name = Integer.toHexString(key.hashCode()) + ((segment != null) ? "-" + segment : "");
        String path = new File(getDirectory(), name).getPath();
        // Only tempPath is stored; the returned final path is not recorded until setPath is called
        // with it.
        obtain(key).tempPath = path + FileDownloader.TEMP_SUFFIX;
        return path;
    }

    public String getDirectory() {
        // Does not depend on the map's state: every map uses the same AudioCache folder on
        // external storage.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * Adds the other map's entries that this one lacks; the entries it has are kept.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so the two are never held together. The CacheItem objects are shared by
        // reference, so later changes through either map show in both.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                // Existing entries win. New ones are added oldest first and can evict this map's
                // least recently used entries at capacity.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException {
        // The writer is flushed, not closed, so the caller's stream stays open. JSONObject escapes
        // newlines inside strings, so each entry stays on one line.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("tempPath", item.tempPath)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("cached", item.cached) + "\n");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        writer.flush();
    }

    /**
     * Throws IOException for a line that is not an entry.
     */
    public synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        try {
            // Lines are added to whatever the map already holds, and a duplicate key keeps the
            // later line. A failure partway leaves the earlier lines in the map. An empty line
            // fails the JSONObject parse.
            while ((line = reader.readLine()) != null) {
                JSONObject entry = new JSONObject(line);
                CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.tempPath = entry.getString("tempPath");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // rethrown below as IOException.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.cached = entry.getBoolean("cached");
                // More lines than the capacity evict the earliest entries as they load, and those
                // entries' files are deleted.
                items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
