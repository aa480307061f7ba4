package com.zenleren.lagu_dangdut_lesti_kejora;

import static org.junit.Assert.assertNotNull;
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
    final List<Intent> received = new CopyOnWriteArrayList<>();

    static Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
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
     * Creates and starts the service of the next start request for that class, as the host would.
     */
    static <T extends Service> T startNext(Class<T> type) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        do {
            intent = application.getNextStartedService();
            assertNotNull("no start of " + type.getSimpleName(), intent);
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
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
