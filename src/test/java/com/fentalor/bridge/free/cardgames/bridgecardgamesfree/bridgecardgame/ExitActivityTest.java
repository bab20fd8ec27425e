/*
 * Robolectric tests of ExitActivity. Each check builds a fresh screen through open, clicks its
 * views, and then reads which intent was started and whether the screen is finishing. The rating
 * check uses installHandler to give the store links an activity to resolve to, so the screen's
 * choice between the market link and the web listing can be seen.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.IronSourceBannerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 8: the exit screen's choices, its Back and its banner. */
@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {
    static ExitActivity open() {
        // setup runs create, start, postCreate and resume, so the banner and click listeners exist
        // before a test touches the views.
        return Robolectric.buildActivity(ExitActivity.class).setup().get();
    }

    @Test
    public void showsItsRectangleBannerAndIgnoresBack() {
        ExitActivity screen = open();
        FrameLayout banner = screen.findViewById(R.id.banner_mrec);
        assertEquals(FrameLayout.VISIBLE, banner.getVisibility());
        // The frame's first child is expected to be the ad SDK's banner layout, added by the
        // screen itself.
        assertTrue(banner.getChildAt(0) instanceof IronSourceBannerLayout);

        screen.onBackPressed();
        // Back is expected to leave the screen open, so the user has to pick one of its choices.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void noClosesTheScreenAndMoreGamesOpensTheListAndCloses() {
        ExitActivity screen = open();
        screen.findViewById(R.id.txtNo).performClick();
        assertTrue(screen.isFinishing());

        // A new screen, because the first one is already finishing after No.
        screen = open();
        screen.findViewById(R.id.lyShare).performClick();
        assertEquals(newHomepage.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Installs an app that handles the link. */
    static void installHandler(String link) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        // Any package and class name will do; only the match against the view intent matters.
        handler.activityInfo.packageName = "org.example.viewer";
        handler.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), handler);
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebListing() {
        String market = "market://details?id=" + AppHost.PACKAGE;
        String web = "http://play.google.com/store/apps/details?id=" + AppHost.PACKAGE;
        // With checkActivities on, starting an intent that no activity resolves throws. At first
        // only the web link resolves, so the web listing is expected; once the market link
        // resolves too, it is expected instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installHandler(web);

        ExitActivity screen = open();
        screen.findViewById(R.id.lyRate).performClick();
        assertEquals(web, shadowOf(screen).getNextStartedActivity().getDataString());

        installHandler(market);
        screen.findViewById(R.id.lyRate).performClick();
        assertEquals(market, shadowOf(screen).getNextStartedActivity().getDataString());
    }
}
