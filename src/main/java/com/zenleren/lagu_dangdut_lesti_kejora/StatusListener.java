/*
 * Receives fromUriish together with the CacheItem.Status it has just moved to.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * Told of each status change of a cached URI.
 */
public interface StatusListener {
    void onStatusChanged(String fromUriish, CacheItem.Status status);
}
