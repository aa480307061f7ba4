/*
 * Checks that PlaylistLoader refuses input that is not a saved playlist, and that a cancel set
 * while a load is reading leaves the loader cancelled rather than failed. Both tests write through
 * the app's private file storage, then load by file name and inspect hasFailed, isCancelled and
 * getPlaylist.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;

/**
 * The loader's rules for files that are not playlists and for a cancel during a load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void contentThatIsNotAPlaylistFails() throws Exception {
        // Each of these must leave the loader failed with no playlist: empty text, a line that is
        // no header, and a header followed by a track line of only one entry.
        for (String content : new String[]{"", "not a playlist\n", "{\"id\":\"p\",\"savedAt\":1}\n[\"only one\"]\n"}) {
            try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
                out.write(content.getBytes("UTF-8"));
            }
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "bad");
            assertTrue(content, loader.hasFailed());
            assertNull(loader.getPlaylist(app));
        }
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("p", "p").addTracks(
                new String[]{"a", "b"}, new String[]{"a", "b"}, new String[]{"a", "b"}, new String[]{"a", "b"}).build();
        new Playlist.PlaylistLoader(playlist).save(app, "saved");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Setting the state inside openFileInput puts the cancel after load has begun, so the test
        // checks that a load already in progress notices it.
        Context cancelling = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                // the cancel arrives from the main thread once reading has begun
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                return super.openFileInput(name);
            }
        };
        loader.load(cancelling, "saved");
        assertTrue(loader.isCancelled());
        assertFalse(loader.hasFailed());
        assertNull(loader.getPlaylist(app));
    }
}
