/*
 * Runs on CacheFileService's worker thread. The FILENAME extra names a private file, readMap
 * parses it into a fresh map, and that map is registered with AudioCacheService under the same
 * name.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends CacheFileService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    String handle(Intent request) {
        String filename = request.getStringExtra("com.example.lagu_dangdut_lesti_kejora.extra.FILENAME");
        try {
            AudioCacheService.registerMap(filename, readMap(filename));
            return "LOADED";
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
