/*
 * Declares the operations a client can call on the audio cache, all keyed by the source URI.
 * Clients can choose or merge cache maps by file name, start, cancel and delete downloads, and
 * read or set an entry's path, temporary path, progress, status and pinned flag.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {
    void switchCache(String filename);

    void loadAndMerge(String filename);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUriish);

    boolean isTracked(String fromUriish);

    boolean contains(String fromUri);

    void setPinned(String fromUri, boolean pinned);

    void setProgress(String fromUri, int progress);

    void setState(String fromUri, CacheItem.Status state);

    void setProgressState(String fromUri, int progress, CacheItem.Status state);

    String getPath(String fromUri);

    String getTempPath(String fromUri);
}
