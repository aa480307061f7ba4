/*
 * A mutable record whose public fields AudioCacheMap reads and writes under its lock. A new item
 * has empty paths, status READY, progress 0 and cached false.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * One cached URI: where its file is, where it is downloaded to, its status and progress, and
 * whether its file is cached (pinned).
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public String tempPath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
