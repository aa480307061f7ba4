/*
 * Requests arrive in onStartCommand on the main thread, which files each one under its URI in
 * queued before passing it on to IntentService. IntentService's single worker thread later calls
 * onHandleIntent in arrival order. The worker claims a request by removing it from queued and
 * marks it in running, and download then streams the body while polling cancelRunning between
 * buffers. A cancel therefore either removes a waiting entry, so the worker later skips it, or
 * raises cancelRunning for the download in progress. The three fields are the only state the two
 * threads share.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one download at a time, and reports each step as a
 * local broadcast that carries the request's extras. The body goes to a temporary file first, so
 * TO_PATH holds the whole file or nothing.
 */
public class FileDownloader extends IntentService {
    /**
     * Appended to TO_PATH to name the file being written; for example, song.mp3 is written as
     * song.mp3.part and renamed onto song.mp3 only after the whole body has arrived.
     */
    static final String TEMP_SUFFIX = ".part";
    /**
     * Prefix of every extra key, both read from requests and carried on broadcasts; for example,
     * the URI is read from this prefix plus FROM_URI.
     */
    private static final String EXTRA = "com.example.lagu_dangdut_lesti_kejora.extra.";
    private static final String ACTION_CANCEL = "com.example.lagu_dangdut_lesti_kejora.FileDownloader.action.CANCEL";
    /**
     * The event name (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) is appended to this
     * to form each broadcast's action.
     */
    private static final String BROADCAST = "com.example.lagu_dangdut_lesti_kejora.FileDownloader.broadcast.";

    /**
     * Downloads waiting their turn, by URI.
     */
    private final Map<String, Intent> queued = new ConcurrentHashMap<>();
    /**
     * URI the worker has claimed, or null between requests; onStartCommand compares a cancel's URI
     * with it to decide whether to stop the running download.
     */
    private volatile String running;
    /**
     * Set from the main thread and polled by the copy loop. It is reset at the start of every
     * request, so a cancel meant for an earlier download does not carry over.
     */
    private volatile boolean cancelRunning;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is acted on here, on the main thread, so that it reaches the running download and
     * the queued ones.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The removal returns the request only if the worker has not claimed it yet. Its
            // CANCELLED broadcast is sent from here because the worker will skip it.
            Intent request = queued.remove(fromUri);
            if (request != null) {
                broadcast("CANCELLED", request);
            } else if (fromUri.equals(running)) {
                cancelRunning = true;
            }
        } else {
            // While both wait, a second request for the same URI replaces the entry. The worker
            // then downloads whichever of the two intents it reaches first, and the other finds
            // nothing to claim.
            queued.put(fromUri, intent);
        }
        // super queues the intent for the worker thread; the put above comes first so that the
        // worker finds the entry when it gets there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were already acted on in onStartCommand; they still arrive here because super
        // queued them too.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // running is set first, so a cancel either still finds the request queued or finds it running
        running = fromUri;
        cancelRunning = false;
        // The entry is absent when a cancel removed it first or when a duplicate request already
        // consumed it.
        if (queued.remove(fromUri) != null) {
            download(intent);
        }
        // Cleared so that a later cancel for this URI is no longer taken for the running download.
        running = null;
    }

    private void download(Intent request) {
        broadcast("DOWNLOADING", request);
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File temp = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Codes of 400 and above are refused before any body is read, and the code goes into
            // the ERROR broadcast.
            if (responseCode >= 400) {
                fail(request, "HTTP " + responseCode + " " + connection.getResponseMessage(), responseCode);
                return;
            }
            // Only the media type before any parameters is compared, and the comparison is
            // case-sensitive; for example, "text/html; charset=utf-8" is looked up as "text/html".
            if ((contentType != null) && (unacceptable != null)
                    && unacceptable.contains(contentType.split(";")[0].trim())) {
                fail(request, "Unacceptable content type " + contentType, responseCode);
                return;
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long copiedBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so after a cancel at most the buffer
                // already in hand is written before the loop stops.
                while (!cancelRunning && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    copiedBytes += count;
                    // One PROGRESS broadcast is sent per buffer, with a cumulative count; for
                    // example, reads of 8192 and then 3000 bytes report 8192 and then 11192.
                    Intent progress = broadcastIntent("PROGRESS", request);
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", copiedBytes);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // The streams are already closed at this point, which lets the partial file be deleted
            // or renamed.
            if (cancelRunning) {
                temp.delete();
                broadcast("CANCELLED", request);
            } else if (temp.renameTo(new File(toPath))) {
                broadcast("DOWNLOADED", request);
            } else {
                // Thrown so that it reaches the catch below, which deletes the temporary file and
                // reports the failure.
                throw new IOException("Unable to move the download to " + toPath);
            }
        } catch (IOException e) {
            temp.delete();
            // A code of 0 leaves RESPONSE_CODE off the broadcast, because fail adds it only when
            // the code is positive.
            fail(request, e.toString(), 0);
        } finally {
            // Runs on every path, including the early returns after a refused response.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A refusal by the server carries its response code beside the message; a failure has none.
     */
    private void fail(Intent request, String message, int responseCode) {
        Intent error = broadcastIntent("ERROR", request);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        if (responseCode > 0) {
            error.putExtra(EXTRA + "RESPONSE_CODE", responseCode);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }

    private Intent broadcastIntent(String event, Intent request) {
        Intent intent = new Intent(BROADCAST + event);
        // An intent matches a filter only if the filter holds every category the intent has, so
        // receivers of these broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so listeners get FROM_URI, TO_PATH and anything
        // else the requester added, next to the event's own extras.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String event, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(event, request));
    }
}
