/*
 * Acts as the Android host in tests. An instance is a local broadcast receiver that records the
 * intents it gets, and await takes them out one at a time. The static methods create and start the
 * services the code under test asked for. Every wait goes through awaitTrue, which idles the main
 * looper between polls so that queued broadcasts and work posted from background threads run.
 */
package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part in tests: records local broadcasts, runs the services that the code
 * starts, and waits, running the main looper, for what background threads do.
 */
final class Host extends BroadcastReceiver {
    /**
     * Copy-on-write, so await can iterate while onReceive appends; the loop sees a snapshot, and
     * removing during it cannot throw.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if every one of its categories is in the filter, and the
        // broadcasts awaited here carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Host broadcasts = new Host();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Takes the first broadcast of the action not taken before.
     */
    Intent await(String action) {
        // Each matching intent is removed when taken, so repeated awaits of one action return
        // separate broadcasts in arrival order; the one-element array carries the result out of
        // the lambda.
        Intent[] found = new Intent[1];
        awaitTrue(() -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Waits for the next start request for that class, then creates and starts its service as the
     * host would.
     */
    static <T extends Service> T startNext(Class<T> type) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] intent = new Intent[1];
        awaitTrue(() -> {
            // Each poll removes the next start request, so a request for another class is dropped,
            // not kept for later.
            intent[0] = application.getNextStartedService();
            return (intent[0] != null) && type.getName().equals(intent[0].getComponent().getClassName());
        });
        // The service is built with the requesting intent and started as start id 1, and the
        // caller gets the live instance to send more commands to.
        return Robolectric.buildService(type, intent[0]).create().startCommand(0, 1).get();
    }

    /**
     * Creates and starts each service that is asked for, as the host would, until done.
     */
    @SuppressWarnings("unchecked")
    static void runServicesUntil(BooleanSupplier done) {
        awaitTrue(() -> {
            // The service class comes from the request's component; each request is created and
            // started once before done is checked, and an unknown class fails the test.
            Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (request != null) {
                try {
                    Class<?> type = Class.forName(request.getComponent().getClassName());
                    Robolectric.buildService((Class<? extends Service>) type, request).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            return done.getAsBoolean();
        });
    }

    static void awaitTrue(BooleanSupplier condition) {
        // Fails the test after 30 seconds; each round idles the main looper before checking, then
        // sleeps 5 ms so background threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
