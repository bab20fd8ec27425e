package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to the host: the manifest's Firebase init provider,
 * and time for the main looper to deliver what other threads post to it.
 */
final class AppHost {
    static final String PACKAGE = BuildConfig.APPLICATION_ID;

    private AppHost() {
    }

    /** Installs the manifest's FirebaseInitProvider, as Android does before the app's first screen. */
    static void installFirebase() {
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, PACKAGE + ".firebaseinitprovider");
    }

    /** Runs the main looper for the given time, as a person waits for answers to arrive. */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds or ten seconds have passed; says which. */
    static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
