/*
 * Subclasses supply the playlist manager service and its action prefix. onCreate registers for
 * that manager's playlist broadcasts and then starts a load. The receiver either asks the manager
 * to build and save a playlist from the app's track arrays, or shows the playlist the subclass now
 * holds. A tap on a track hands its URL and a listener made by the subclass to Downloader; a long
 * press reads the downloaded file's metadata on a background thread and passes it to the
 * subclass's listener on the main thread.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the two players share: the track list of their playlist manager's playlist, downloading
 * and playing a track, and the dialogs of a track's info. Each player names its own manager and
 * the listeners that fill its info fields.
 */
abstract class PlayerActivity extends Activity {
    /**
     * Name of the saved playlist file, and also the id of the empty playlist built when none is
     * saved.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * The preference that overrides the song server's base URL.
     */
    static final String SONG_SERVER_URL = "song_server_url";
    private static final String EXTRA = "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.extra.";

    boolean trackInfoShown;
    /**
     * The text of dialog 2, composed from the info fields.
     */
    CharSequence trackInfoText = "";
    /**
     * The track whose info is being read, null when no lookup is going on.
     */
    AudioItem infoLookup;
    /**
     * At most one MediaPlayer exists at a time, because play and onDestroy release the previous
     * one.
     */
    MediaPlayer player;
    private TrackAdapter adapter;

    abstract String getActionPrefix();

    abstract Class<?> getManagerClass();

    abstract Intent createLoadIntent();

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract String getDownloadError();

    abstract Downloader.DownloadListener createDownloadListener(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /**
     * Runs when the track's file is not downloaded.
     */
    abstract Runnable createNoTrackInfo(AudioItem item);

    /**
     * Runs when the track's file can't be read.
     */
    abstract Runnable createTrackInfoFailure();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // nothing saved yet: expand an empty playlist from the app's tracks and save it
                setPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.app_name)).build());
                Intent expand = new Intent(getActionPrefix() + "action.EXPAND", null, context, getManagerClass());
                // The manager receives the resource ids of the four arrays, not their contents; it
                // is expected to read them itself.
                expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
                expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
                expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
                // Asks the manager to write the expanded playlist to PLAYLIST_FILE.
                expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED arrive here, and the subclass's
                // getPlaylist is expected to hold the loaded or expanded playlist by this point.
                showTracks(getPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        RecyclerView trackList = findViewById(R.id.track_list);
        // A single column: every row spans the full width.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter(this);
        trackList.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // Added so that broadcasts carrying CATEGORY_DEFAULT, as FileDownloader's do, still match
        // this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts so that a quick reply is not missed;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    private void showTracks(Playlist playlist) {
        // The preference, when set, overrides the server URL resource. Each track's URL is this
        // base followed by the track's file name; for example, base "B/" and file "a.mp3" give
        // "B/a.mp3".
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(SONG_SERVER_URL, getString(R.string.song_server_url));
        List<AudioItem> items = new ArrayList<>();
        // The count comes from tracks, and songs and markers are read at the same index, so the
        // parallel lists must be of equal length.
        for (int i = 0; i < playlist.tracks.size(); i++) {
            items.add(new AudioItem(playlist.songs.get(i), baseUrl + playlist.tracks.get(i), playlist.markers.get(i)));
        }
        // Replaces the adapter's whole list and redraws every row.
        adapter.setItems(items);
    }

    void download(AudioItem item) {
        // Each tap uses a new Downloader, and the listener the subclass makes for this item
        // receives the outcome.
        new Downloader(this).download(item.url, createDownloadListener(item));
    }

    /**
     * Plays the downloaded file, or shows the kept error when the download left none.
     */
    void play(DownloadResult result) {
        if (result.path == null) {
            Toast.makeText(this, getDownloadError(), Toast.LENGTH_LONG).show();
            return;
        }
        // The previous player is released before a new one is made, so only one file plays at a
        // time.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(result.path);
            // prepare runs synchronously on the main thread. An IOException while opening or
            // preparing the file is shown as a toast instead of playing.
            player.prepare();
            player.start();
        } catch (IOException e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the downloaded track's info off the main thread while dialog 3 shows.
     */
    void showTrackInfo(final AudioItem item) {
        // Nothing in this class dismisses dialog 3. The subclass's runnables and listener are what
        // run on every outcome, so dismissing it has to happen there.
        showDialog(3);
        infoLookup = item;
        // Downloader maps the URL to the file the download is saved under; if that file does not
        // exist, the track is taken as not downloaded.
        final File file = new Downloader(this).getFile(item.url);
        if (!file.exists()) {
            createNoTrackInfo(item).run();
            return;
        }
        // The metadata read stays off the main thread, and each outcome is posted back with
        // runOnUiThread. info is null when the file holds none of the four fields.
        new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(file.getPath());
                runOnUiThread(() -> createTrackInfoListener(item).onTrackInfoReady(info));
            } catch (RuntimeException e) {
                runOnUiThread(createTrackInfoFailure());
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 3 is the progress shown while the info is being read, and 2 is the info
        // text.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            // Managed dialogs are created once and then reused, so this message is trackInfoText
            // as it stood when dialog 2 was first shown.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
