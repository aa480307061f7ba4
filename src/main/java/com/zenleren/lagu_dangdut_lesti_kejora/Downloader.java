/*
 * download registers a one-shot local receiver for FileDownloader's DOWNLOADED, ERROR and
 * CANCELLED broadcasts, then starts FileDownloader with the URL, the target path and an audio
 * accept header. The receiver ignores broadcasts for other downloads by comparing the FROM_URI and
 * TO_PATH extras. On the first match it unregisters itself and turns the action into listener
 * calls.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Downloads a URL with FileDownloader into the app's files and relays how it went to a listener.
 */
public class Downloader {
    public interface DownloadListener {
        void onDownloadFinished(DownloadResult result);

        /**
         * errorCode: -1 the download failed, -2 it was cancelled, -3 the server refused it.
         */
        void onDownloadError(String errorMessage, int errorCode);
    }

    private static final String EXTRA = "com.example.lagu_dangdut_lesti_kejora.extra.";
    private static final String BROADCAST = "com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.";
    private final Context context;

    public Downloader(Context context) {
        this.context = context;
    }

    /**
     * The file in the app's storage that the URL is downloaded to.
     */
    public File getFile(String url) {
        // Named by the URL's last path segment: a URL ending in /track.mp3 maps to track.mp3 in
        // getFilesDir, so URLs sharing that segment share one file.
        return new File(context.getFilesDir(), Uri.parse(url).getLastPathSegment());
    }

    /**
     * Every download ends with onDownloadFinished, after onDownloadError where it failed.
     */
    public void download(final String url, final DownloadListener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        final String toPath = getFile(url).getPath();
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before startService means the receiver is already listening when
        // FileDownloader broadcasts.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                // Several downloads can have receivers at once, and each acts only on its own URL
                // and path pair.
                if (!url.equals(intent.getStringExtra(EXTRA + "FROM_URI"))
                        || !toPath.equals(intent.getStringExtra(EXTRA + "TO_PATH"))) {
                    return;
                }
                // Unregistered first, so this receiver handles at most one broadcast.
                broadcastManager.unregisterReceiver(this);
                String action = intent.getAction();
                String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                if ((BROADCAST + "ERROR").equals(action)) {
                    // A RESPONSE_CODE extra marks a server refusal (-3); without it the failure is
                    // reported as -1.
                    listener.onDownloadError(message, intent.hasExtra(EXTRA + "RESPONSE_CODE") ? -3 : -1);
                } else if ((BROADCAST + "CANCELLED").equals(action)) {
                    listener.onDownloadError(message, -2);
                }
                // Reached for all three actions. A CANCELLED broadcast, for example, gives
                // onDownloadError(message, -2) and then onDownloadFinished with a null path; only
                // DOWNLOADED yields toPath.
                listener.onDownloadFinished(new DownloadResult(
                        (BROADCAST + "DOWNLOADED").equals(action) ? toPath : null));
            }
        }, filter);
        // The work runs in FileDownloader, and the outcome comes back later through the receiver,
        // which LocalBroadcastManager calls on the main thread.
        Intent intent = new Intent(context, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
        context.startService(intent);
    }
}
