/*
 * Registered for connectivity broadcasts. It records in a static volatile flag whether the active
 * network is connected, and any thread can read it through isAvailable.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the last network state that ConnectivityManager reported with a connectivity change.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    /**
     * Starts true, so isAvailable reports a network before the first broadcast arrives.
     */
    private static volatile boolean available = true;

    public static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network at all counts as unavailable.
        available = (network != null) && network.isConnected();
    }
}
