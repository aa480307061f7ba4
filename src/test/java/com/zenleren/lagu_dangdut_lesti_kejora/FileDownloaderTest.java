/*
 * Runs downloads end to end: a SongServer serves byte arrays, AudioCacheService queues each
 * request, and Host.startNext creates the FileDownloader service that was asked for. The test then
 * waits for the cache's broadcasts. It covers a successful download with autoplay and notification
 * progress, a repeat request answered from the cache, a missing file and a page served as errors,
 * and cancelling both a queued and a running download.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads through AudioCacheService and FileDownloader from a song server in the test.
 */
public class FileDownloaderTest extends BoundAudioCache {
    /**
     * The array is 20000 zero bytes with one byte set in setUp, so a file of only zeros would not
     * compare equal.
     */
    private final byte[] song = new byte[20000];
    private SongServer server;
    private Host broadcasts;

    @Before
    public void setUp() throws Exception {
        server = new SongServer();
        song[7] = 7;
        // Besides the cache's broadcasts, the listener also takes the downloader's CANCELLED
        // broadcast.
        broadcasts = Host.listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.ERROR", P + "FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void aServedFileIsDownloadedPlayedAndThenFoundInTheCache() throws Exception {
        String uri = server.serve("/songs/a.wav", "audio/wav", song);
        AtomicReference<Notification> progress = new AtomicReference<>();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each PROGRESS broadcast snapshots the download notification, so afterwards the last one
        // seen is checked for the file name and for a maximum equal to the song's size.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.set(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        // An immutable pending broadcast handed over for autoplay; it is later looked for among
        // the app's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);

        // DOWNLOAD asks for autoplay; until FileDownloader is started the entry stays QUEUED.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play)).startCommand(0, 1);
        assertEquals(CacheItem.Status.QUEUED, api.getItem(uri).status);
        Host.startNext(FileDownloader.class);
        Intent downloaded = broadcasts.await(P + "AudioCache.broadcast.DOWNLOADED");

        assertArrayEquals(song, Files.readAllBytes(new File(downloaded.getStringExtra(P + "extra.TO_PATH")).toPath()));
        assertTrue(api.contains(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(uri).status);
        assertEquals(new File(api.getPath(uri)).getName(), progress.get().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(song.length, progress.get().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        // A second request still returns true but is answered with ALREADY_IN_CACHE; the server
        // saw only one request, and no new service start is pending.
        assertTrue(api.download(uri));
        assertEquals(uri, broadcasts.await(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(1, server.requests.get());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aMissingFileOrAPageIsAnErrorAndKeepsNoFile() {
        String missing = server.url("/songs/missing.wav");
        // The page is served with a text/html type, and nothing is served at the missing path.
        String page = server.serve("/songs/page.wav", "text/html; charset=utf-8", "<html></html>".getBytes());
        for (String uri : new String[]{missing, page}) {
            assertTrue(api.download(uri));
            Host.startNext(FileDownloader.class);
            String message = broadcasts.await(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE");
            // The error text arrives in the FILE extra and must name the status code or the
            // content type; == holds because the loop yields the same String objects it compares
            // against.
            assertTrue(message, message.contains(uri == missing ? "404" : "text/html"));
            assertEquals(CacheItem.Status.ERROR, api.getItem(uri).status);
            // After an error, neither the final file nor the temp file may remain.
            assertFalse(new File(api.getPath(uri)).exists());
            assertFalse(new File(api.getTempPath(uri)).exists());
        }
    }

    @Test
    public void cancellingAQueuedOrRunningDownloadCancelsIt() {
        String slow = server.serve("/slow/first.wav", "audio/wav", song);
        String queued = server.serve("/songs/queued.wav", "audio/wav", song);
        api.download(slow);
        api.download(queued);
        // startNext creates the downloader for the first request; the second request is delivered
        // by hand to the same instance as start id 2, so both downloads go to one downloader.
        FileDownloader downloader = Host.startNext(FileDownloader.class);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Cancelling the queued URI issues another start request, delivered as start id 3; that
        // URI never reaches the server, as the final request count of one shows.
        api.cancelDownload(queued);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);

        assertEquals(queued, broadcasts.await(P + "FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(queued).status);
        assertFalse(new File(api.getPath(queued)).exists());

        // Waiting until the slow download is DOWNLOADING makes the cancel hit an active transfer,
        // not a queued one.
        Host.awaitTrue(() -> api.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        api.cancelDownload(slow);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
        // The server is released only after the cancel has been delivered, so cancellation ends
        // the transfer and CANCELLED follows.
        server.release.countDown();
        assertEquals(slow, broadcasts.await(P + "FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(slow).status);
        assertFalse(new File(api.getPath(slow)).exists());
        assertEquals(1, server.requests.get());
    }
}
