/*
 * Holds the latest playlist in one volatile static field. A load and an expansion both replace it,
 * so whichever arrives last wins.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * Receives the playlists that the playlist managers load or expand.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
