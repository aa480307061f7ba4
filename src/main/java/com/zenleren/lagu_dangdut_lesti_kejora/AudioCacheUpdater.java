/*
 * Runs as a foreground service on CacheFileService's worker thread. It prefers the map
 * AudioCacheService has registered under the filename, so that live map is updated in place and
 * any statusListener it has hears the change. Otherwise it reads the saved file.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not the current one: KEY is marked cached and
 * DOWNLOADED at PATH in the cache AUDIO_CACHE_FILENAME, and that cache's file is written.
 */
public class AudioCacheUpdater extends CacheFileService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    String handle(Intent request) {
        String filename = request.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.KEY");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        try {
            if (map == null) {
                try {
                    map = readMap(filename);
                } catch (FileNotFoundException e) {
                    // a cache that was never saved starts empty
                    map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // setStatus runs last, so a statusListener called from it finds path and cached
            // already set.
            map.setPath(key, request.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is rewritten, including one just read from disk. A read error other
            // than a missing file jumps to ERROR with nothing written.
            writeMap(filename, map);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
