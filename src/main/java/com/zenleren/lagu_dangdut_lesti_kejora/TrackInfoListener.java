/*
 * PlayerActivity posts calls to it with runOnUiThread after reading the file on a background
 * thread.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * Told on the main thread of a track's info, or of null when its file has none.
 */
public interface TrackInfoListener {
    void onTrackInfoReady(TrackInfo trackinfo);
}
