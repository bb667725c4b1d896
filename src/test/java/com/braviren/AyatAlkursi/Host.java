/*
 * Shared helpers that the tests call around each case. reset clears the LocalBroadcastManager
 * singleton and must run before record registers a receiver on the new application. start and
 * runUntil drive services, and find picks a recorded broadcast by its action. The list from record
 * is filled by broadcasts delivered on the main looper while runUntil polls it, which is why it is
 * copy-on-write.
 */
package com.braviren.AyatAlkursi;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the tests: starts the services that the app asks for, runs the main
 * looper, and records local broadcasts.
 */
final class Host {
    /**
     * One counter for every start gives each startCommand a new, increasing start id; because it
     * is static, it keeps counting across tests.
     */
    private static int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new test has a new application: LocalBroadcastManager must not keep the last one's.
     */
    static void reset() throws Exception {
        // The singleton lives in this private static field, and setting it to null makes the next
        // getInstance build a manager for the current application.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static <T extends Service> T start(Class<T> cls, Intent intent) {
        // The service is created, then the intent is delivered to onStartCommand with flags 0, and
        // the live instance is returned so tests can call it again.
        return Robolectric.buildService(cls, intent).create().startCommand(0, ++startId).get();
    }

    /**
     * Runs the main looper and the services started meanwhile until done, for ten seconds at most.
     */
    @SuppressWarnings("unchecked")
    static void runUntil(Callable<Boolean> done) throws Exception {
        // The deadline is wall-clock time, 10000 ms after the call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets posted work and local broadcasts land before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call())
                return;
            // The deadline is checked only after done has failed, so a condition met on the last
            // pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent intent;
            // Services the code under test starts through the application are only queued by the
            // shadow; each one is started here from its component class name, so a chain of
            // services keeps running.
            while ((intent = shadowOf(app()).getNextStartedService()) != null)
                start((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent);
            // The short pause gives background threads time to progress before the next pass.
            Thread.sleep(5);
        }
    }

    static List<Intent> record(String... actions) {
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent's categories match only if the filter holds each of them, so adding DEFAULT
        // lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Iterating a copy-on-write list walks a snapshot, so receivers adding intents meanwhile do
     * not disturb the loop; null means no broadcast with that action has arrived.
     */
    static Intent find(List<Intent> intents, String action) {
        for (Intent intent : intents)
            if (action.equals(intent.getAction()))
                return intent;
        return null;
    }
}
