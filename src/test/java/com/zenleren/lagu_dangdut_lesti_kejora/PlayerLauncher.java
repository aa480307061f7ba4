/*
 * Starts each of the two player activities under Robolectric and keeps delivering the service
 * start requests they make until the track list shows at least one row. It then prints the
 * player's class name, its configured song server URL and the title of every row. It asserts
 * nothing, so it only reports what a start shows.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, the Android host: builds each player, delivers the service
 * intents it starts, and prints the titles it shows. Run by the README's start command, not by
 * the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void start() {
        // A raw class array, hence the suppressed unchecked warning.
        for (Class<? extends PlayerActivity> player : new Class[]{
                Audioplayer_1596085376_7c428edab8.class, Audioplayer_1596088035_236d4d13cd.class}) {
            PlayerActivity activity = Robolectric.buildActivity(player).setup().get();
            RecyclerView list = activity.findViewById(R.id.track_list);
            Host.runServicesUntil(() -> list.getChildCount() > 0);
            System.out.println(player.getSimpleName() + " (songs from " + activity.getString(R.string.song_server_url) + "):");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
            }
        }
    }
}
