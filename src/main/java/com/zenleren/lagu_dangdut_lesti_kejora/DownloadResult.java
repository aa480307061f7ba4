/*
 * An immutable outcome handed to a DownloadListener. Downloader sets path only for a finished
 * download.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

/**
 * How a download ended: the downloaded file's path, or null when there is no file.
 */
public class DownloadResult {
    public final String path;

    public DownloadResult(String path) {
        this.path = path;
    }
}
