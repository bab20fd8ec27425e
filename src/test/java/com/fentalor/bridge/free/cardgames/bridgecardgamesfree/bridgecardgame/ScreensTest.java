/*
 * Checks, under Robolectric, that the manifest's launcher entry, the redirect screen's parent and
 * the messaging action all point at the expected classes, then resolves each of five screens by
 * its explicit intent and builds it, requiring that none finishes itself while starting.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest declares each screen and the messaging service, and each screen starts from its intent. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void everyScreenStartsFromItsIntent() throws Exception {
        AppHost.installFirebase();
        Application app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        // A package with no launcher screen makes the launch intent null, so this fails with a
        // NullPointerException rather than an assertion.
        assertEquals(MainActivity.class.getName(), packages.getLaunchIntentForPackage(AppHost.PACKAGE).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), packages.getActivityInfo(new ComponentName(app, RedirectActivity.class), 0).parentActivityName);
        // Only the first matching service is compared; with none, get(0) throws.
        assertEquals(FirebaseMessagingService.class.getName(), packages.queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(AppHost.PACKAGE), 0).get(0).serviceInfo.name);

        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, newHomepage.class, ExitActivity.class, RedirectActivity.class, BridgeHelpActivity.class}) {
            Intent intent = new Intent(app, screen);
            assertEquals(screen.getName(), packages.resolveActivity(intent, 0).activityInfo.name);
            // setup() takes the screen through create, start and resume, so a finish() in any of
            // them fails here.
            assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
        }
    }
}
