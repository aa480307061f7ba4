/*
 * Drives each of three IntentService playlist managers through its LOAD, EXPAND, SAVE and CANCEL
 * actions by calling onStartCommand directly and reading the broadcasts it sends back through
 * Host. Each parameter row supplies the service class, its action prefix, its extras prefix and
 * static accessors for its current playlist and status, so the same tests run against all three.
 * setUp clears the current playlist because that playlist lives outside the service instance and
 * would otherwise carry over between tests.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The jobs of each of the three playlist managers, driven as the host starts them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The first field is only the test's display name. The extras prefix is written out as a
        // literal, and for the first manager it differs from its action prefix.
        return Arrays.asList(
                new Object[]{"4d7caea134", Audioplayer_1596084170_4d7caea134_PlaylistManager.class,
                        Audioplayer_1596084170_4d7caea134_PlaylistManager.getActionPrefix(),
                        "com.appdev.lagu_dangdut_lesti_kejora.PlaylistManager.",
                        (Supplier<Playlist>) Audioplayer_1596084170_4d7caea134_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1596084170_4d7caea134_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1596084170_4d7caea134_PlaylistManager::getStatus},
                new Object[]{"7c428edab8", Audioplayer_1596085376_7c428edab8_PlaylistManager.class,
                        Audioplayer_1596085376_7c428edab8_PlaylistManager.getActionPrefix(),
                        "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.",
                        (Supplier<Playlist>) Audioplayer_1596085376_7c428edab8_PlaylistManager::getLoadedPlaylist,
                        (Consumer<Playlist>) Audioplayer_1596085376_7c428edab8_PlaylistManager::setLoadedPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1596085376_7c428edab8_PlaylistManager::getStatus},
                new Object[]{"236d4d13cd", Audioplayer_1596088035_236d4d13cd_PlaylistManager.class,
                        Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix(),
                        "com.example.lagu_dangdut_lesti_kejora.PlaylistManager.",
                        (Supplier<Playlist>) Audioplayer_1596088035_236d4d13cd_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audioplayer_1596088035_236d4d13cd_PlaylistManager::setCurrentPlaylist,
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1596088035_236d4d13cd_PlaylistManager::getStatus});
    }

    private final String name;
    private final Class<? extends IntentService> type;
    private final String actions;
    private final String extras;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Application app = RuntimeEnvironment.getApplication();
    private Host broadcasts;
    private IntentService service;
    private int startId;

    public PlaylistManagerTest(String name, Class<? extends IntentService> type, String actions, String extras,
                               Supplier<Playlist> current, Consumer<Playlist> setCurrent,
                               Function<ContextWrapper, PlaylistStatus> status) {
        this.name = name;
        this.type = type;
        this.actions = actions;
        this.extras = extras;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
    }

    @Before
    public void setUp() {
        // All five broadcast actions are registered here, before any job is started.
        broadcasts = Host.listen(actions + "broadcast.PLAYLIST_LOADED", actions + "broadcast.PLAYLIST_EXPANDED",
                actions + "broadcast.PLAYLIST_SAVED", actions + "broadcast.ERROR", actions + "broadcast.PLAYLIST_NOT_LOADED");
        service = Robolectric.buildService(type).create().get();
        setCurrent.accept(null);
    }

    private Intent request(String action, String filename) {
        Intent intent = new Intent(actions + "action." + action);
        intent.putExtra(extras + "extra.FILENAME", filename);
        return intent;
    }

    /**
     * Each call passes a fresh, increasing start id, then returns the Intent that Host yields for
     * the named broadcast action.
     */
    private Intent run(Intent request, String broadcast) {
        service.onStartCommand(request, 0, ++startId);
        return broadcasts.await(actions + "broadcast." + broadcast);
    }

    /**
     * The same array is given for all four track fields, so with this helper the tracks list
     * equals the file names passed in.
     */
    private static Playlist playlist(String id, String... files) {
        return new Playlist.PlaylistBuilder(id, "list " + id).addTracks(files, files, files, files).build();
    }

    @Test
    public void loadGivesFreshPlaylistAndReportsStaleMissingAndUnnamed() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved", "a.wav")).save(app, "saved");

        Intent loaded = run(request("LOAD", "saved"), "PLAYLIST_LOADED");
        assertEquals("saved", loaded.getStringExtra(extras + "extra.PLAYLIST_ID"));
        assertEquals(Collections.singletonList("a.wav"), current.get().tracks);

        // Sleeping 20 ms makes the saved file older than the 10 ms MAX_AGE_MILLISECS below, so the
        // same load now ends as STALE.
        Thread.sleep(20);
        Intent stale = request("LOAD", "saved").putExtra(extras + "extra.MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(extras + "extra.STATUS"));
        // A missing file gives NOT_FOUND on PLAYLIST_NOT_LOADED, an empty name gives ERROR_LOADING
        // on the ERROR broadcast, and unreadable content gives ERROR_LOADING on
        // PLAYLIST_NOT_LOADED; the last status stays readable through getStatus.
        assertEquals("NOT_FOUND", run(request("LOAD", "missing"), "PLAYLIST_NOT_LOADED").getStringExtra(extras + "extra.STATUS"));
        assertEquals("ERROR_LOADING", run(request("LOAD", ""), "ERROR").getStringExtra(extras + "extra.STATUS"));
        try (OutputStream out = app.openFileOutput("unreadable", Context.MODE_PRIVATE)) {
            out.write("not a playlist\n".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", run(request("LOAD", "unreadable"), "PLAYLIST_NOT_LOADED").getStringExtra(extras + "extra.STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
    }

    @Test
    public void expandAddsTheResourceTracksAndSavesThem() {
        Intent expand = request("EXPAND", "expanded")
                .putExtra(extras + "extra.FILES_RES_ID", R.array.track_files)
                .putExtra(extras + "extra.TITLES_RES_ID", R.array.track_titles)
                .putExtra(extras + "extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extras + "extra.TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extras + "extra.SAVE_AFTER_EXPANDING", true);
        // With no current playlist set, the expand fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expand, "ERROR").getStringExtra(extras + "extra.STATUS"));

        setCurrent.accept(playlist("p", "old.wav"));
        assertEquals("p", run(expand, "PLAYLIST_EXPANDED").getStringExtra(extras + "extra.PLAYLIST_ID"));
        List<String> files = Arrays.asList(app.getResources().getStringArray(R.array.track_files));
        // Manager 236d4d13cd keeps the existing old.wav and appends the first three resource
        // files, while the other two replace the tracks with all the resource files. For example,
        // with three resource files 236d4d13cd ends with four tracks and the resource titles sit
        // at songs 1 to 3, while the others hold them at 0 to 2.
        List<String> expected = name.equals("236d4d13cd")
                ? Arrays.asList("old.wav", files.get(0), files.get(1), files.get(2)) : files;
        assertEquals(expected, current.get().tracks);
        // The expanded playlist must be the very object that AudioService.playlist holds.
        assertSame(current.get(), AudioService.playlist);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_titles)),
                current.get().songs.subList(expected.size() - files.size(), expected.size()));
        // Because SAVE_AFTER_EXPANDING is true, a PLAYLIST_SAVED broadcast naming the same file
        // follows PLAYLIST_EXPANDED.
        assertEquals("expanded", broadcasts.await(actions + "broadcast.PLAYLIST_SAVED").getStringExtra(extras + "extra.FILENAME"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistForALaterLoad() {
        // Saving with no current playlist set reports ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(request("SAVE", "kept"), "ERROR").getStringExtra(extras + "extra.STATUS"));

        setCurrent.accept(playlist("kept", "x.wav", "y.wav"));
        assertEquals("kept", run(request("SAVE", "kept"), "PLAYLIST_SAVED").getStringExtra(extras + "extra.FILENAME"));
        // Clearing the playlist before loading proves that the tracks and name below come from the
        // file, not from memory.
        setCurrent.accept(null);
        run(request("LOAD", "kept"), "PLAYLIST_LOADED");
        assertEquals(Arrays.asList("x.wav", "y.wav"), current.get().tracks);
        assertEquals("list kept", current.get().name);
    }

    @Test
    public void cancelEndsLoadAndExpandWithCancelledStatus() throws Exception {
        new Playlist.PlaylistLoader(playlist("saved", "a.wav")).save(app, "saved");
        // The CANCEL is sent before any other job and no broadcast is awaited for it; this one
        // cancel then makes both the LOAD and the EXPAND that follow end as cancelled.
        service.onStartCommand(new Intent(actions + "action.CANCEL"), 0, ++startId);

        assertEquals("CANCELLED_LOADING", run(request("LOAD", "saved"), "ERROR").getStringExtra(extras + "extra.STATUS"));
        // A cancelled load leaves the current playlist null and sets the status to
        // CANCELLED_LOADING.
        assertNull(current.get());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
        setCurrent.accept(playlist("p"));
        assertEquals("CANCELLED_EXPANDING", run(request("EXPAND", ""), "ERROR").getStringExtra(extras + "extra.STATUS"));
        // received holds every broadcast Host caught, so this checks that no load reported success
        // at any point in the test.
        assertFalse(broadcasts.received.stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_LOADED")));
    }
}
