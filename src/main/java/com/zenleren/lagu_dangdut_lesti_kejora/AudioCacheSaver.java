/*
 * Runs on CacheFileService's worker thread as a foreground service. It looks up the map
 * AudioCacheService has registered under the FILENAME extra and writes it with writeMap.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the private file of that name.
 */
public class AudioCacheSaver extends CacheFileService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    String handle(Intent request) {
        String filename = request.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map != null) {
            try {
                writeMap(filename, map);
                return "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An unregistered name and a failed write both end as ERROR. For an unregistered name
        // nothing is written.
        return "ERROR";
    }
}
