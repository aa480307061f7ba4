/*
 * An immutable track record. The players' track-info callbacks read its title, url and
 * description.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * A track as the players show it: its title, where it is downloaded from, and its description.
 */
public class AudioItem {
    public final String title;
    public final String url;
    public final String description;

    public AudioItem(String title, String url, String description) {
        this.title = title;
        this.url = url;
        this.description = description;
    }
}
