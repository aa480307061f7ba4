/*
 * Runs the same tests once per player activity. Each run is given that player's playlist manager
 * class, the manager's action prefix and one line of track info the player should show. Before
 * each test the song server preference points at a fresh SongServer; start builds the activity and
 * lets Host run the services it asks for until three tracks are listed. tearDown winds down every
 * activity started, then closes the server. The tests cover saving and reloading the playlist, the
 * grid's columns on a wide screen, downloading and playing a tapped track or toasting its error,
 * and the info dialog shown on a long press.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each player as the host starts it: its track list, playing a track and showing a track's info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Each row gives the activity class, the playlist manager class, the action prefix and the
     * expected info line, in constructor order; the test name uses the first.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        return Arrays.asList(
                new Object[]{Audioplayer_1596085376_7c428edab8.class, Audioplayer_1596085376_7c428edab8_PlaylistManager.class,
                        Audioplayer_1596085376_7c428edab8_PlaylistManager.getActionPrefix(), "Genre: Dangdut"},
                new Object[]{Audioplayer_1596088035_236d4d13cd.class, Audioplayer_1596088035_236d4d13cd_PlaylistManager.class,
                        Audioplayer_1596088035_236d4d13cd_PlaylistManager.getActionPrefix(), "Year: 2020"});
    }

    private final Class<? extends PlayerActivity> type;
    private final Class<? extends IntentService> manager;
    private final String actions;
    private final String shownInfo;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity built is kept so tearDown can pause, stop and destroy it, including a second
     * one started in the same test.
     */
    private final List<ActivityController<? extends PlayerActivity>> started = new ArrayList<>();
    private SongServer server;

    public PlayerTest(Class<? extends PlayerActivity> type, Class<? extends IntentService> manager,
                      String actions, String shownInfo) {
        this.type = type;
        this.manager = manager;
        this.actions = actions;
        this.shownInfo = shownInfo;
    }

    @Before
    public void setUp() throws Exception {
        server = new SongServer();
        // commit writes the URL synchronously, so it is saved before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PlayerActivity.SONG_SERVER_URL, server.url("/songs/")).commit();
    }

    @After
    public void tearDown() {
        for (ActivityController<? extends PlayerActivity> controller : started) {
            controller.pause().stop().destroy();
        }
        server.close();
    }

    /**
     * Starts the player and runs the playlist manager's work, as the host would, until the list
     * shows the tracks.
     */
    private PlayerActivity start() {
        ActivityController<? extends PlayerActivity> controller = Robolectric.buildActivity(type).setup();
        started.add(controller);
        RecyclerView list = controller.get().findViewById(R.id.track_list);
        // The wait is for exactly three rows and fails on Host's timeout if the list never shows
        // them.
        Host.runServicesUntil(() -> list.getChildCount() == 3);
        return controller.get();
    }

    /**
     * Collects the text of each row the list currently has as a child.
     */
    private static List<String> titles(PlayerActivity player) {
        RecyclerView list = player.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static TextView track(PlayerActivity player, int position) {
        return (TextView) ((RecyclerView) player.findViewById(R.id.track_list)).getChildAt(position);
    }

    @Test
    public void firstStartExpandsAndSavesTheTracksAndTheNextLoadsThem() {
        // The first start saves the expanded playlist and announces PLAYLIST_SAVED; the second
        // finds the saved file and announces PLAYLIST_LOADED, and both show the same titles.
        Host manager = Host.listen(actions + "broadcast.PLAYLIST_SAVED", actions + "broadcast.PLAYLIST_LOADED");
        List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
        assertEquals(expected, titles(start()));
        manager.await(actions + "broadcast.PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath(PlayerActivity.PLAYLIST_FILE).exists());

        assertEquals(expected, titles(start()));
        manager.await(actions + "broadcast.PLAYLIST_LOADED");
    }

    @Test
    public void theGridHasMoreColumnsOnlyOnAWideTablet() {
        assertEquals(1, ((GridLayoutManager) ((RecyclerView) start().findViewById(R.id.track_list)).getLayoutManager()).getSpanCount());
        // The first start used the default configuration and showed one column; these qualifiers
        // make the next activity a 1200dp-wide tablet.
        RuntimeEnvironment.setQualifiers("sw800dp-w1200dp-h800dp-mdpi");
        RecyclerView list = start().findViewById(R.id.track_list);
        // columns of the 300dp maximum width: 1200 / 4
        Host.awaitTrue(() -> ((GridLayoutManager) list.getLayoutManager()).getSpanCount() == 4);
        // attached again at the same width, it keeps its columns
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingATrackDownloadsAndPlaysItOrShowsTheError() throws Exception {
        // Only track 0's file is served, so tapping track 1 first makes the download fail with
        // 404, which is toasted and leaves no player.
        byte[] song = {1, 2, 3, 4};
        String[] files = app.getResources().getStringArray(R.array.track_files);
        server.serve("/songs/" + files[0], "audio/wav", song);
        File target = new File(app.getFilesDir(), files[0]);
        // Media info is registered for the file's path under the files directory, so the shadow
        // media player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(target.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayerActivity player = start();

        track(player, 1).performClick();
        Host.startNext(FileDownloader.class);
        Host.awaitTrue(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertNull(player.player);

        track(player, 0).performClick();
        Host.startNext(FileDownloader.class);
        Host.awaitTrue(() -> (player.player != null) && player.player.isPlaying());
        assertArrayEquals(song, Files.readAllBytes(target.toPath()));
        // The player must be playing from exactly the downloaded file's path.
        assertEquals(DataSource.toDataSource(target.getPath()), shadowOf(player.player).getDataSource());
    }

    @Test
    public void longPressingATrackShowsItsInfo() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.track_files);
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        String path = new File(app.getFilesDir(), files[0]).getPath();
        // The file is written in advance and metadata is registered for its path, so the dialog
        // shows these values.
        Files.write(new File(path).toPath(), new byte[]{1});
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lesti");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kejora");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Dangdut");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        PlayerActivity player = start();

        track(player, 0).performLongClick();
        Host.awaitTrue(() -> player.trackInfoShown);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The dialog starts with the title, artist and album lines and the player's own info line,
        // and it ends with a detail that differs by player: the song's server URL for the first
        // class, the first track description for the other.
        assertTrue(info, info.startsWith(titles[0] + "\nArtist: Lesti\nAlbum: Kejora\n" + shownInfo + "\n"));
        String detail = type == Audioplayer_1596085376_7c428edab8.class
                ? server.url("/songs/" + files[0]) : app.getResources().getStringArray(R.array.track_descriptions)[0];
        assertTrue(info, info.endsWith("\n" + detail));

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Track 1 has no metadata registered, so artist and album show empty; the wait is for a
        // dialog other than the earlier one.
        track(player, 1).performLongClick();
        Host.awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.startsWith(titles[1] + "\nArtist: \nAlbum: \n"));

        // Making the retriever throw for track 0's file turns the next long press into the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        track(player, 0).performLongClick();
        Host.awaitTrue(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }
}
