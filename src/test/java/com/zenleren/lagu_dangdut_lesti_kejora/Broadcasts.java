package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Records local broadcasts, and waits, running the main looper, for what background threads do.
 */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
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

    static void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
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
