/*
 * Robolectric tests of MainActivity. launch starts it from the launcher intent, and page fetches
 * the object the activity registered on its WebView under "Android", so tests call the game page's
 * entry points directly. Ad SDK callbacks are seen only through the lines MainActivity logs under
 * "MyMainActivity", which logged counts. Rating state is read from key "reviews" of the "myPrefs"
 * preferences, and from the notifications table of database "myDB". setUp installs Firebase before
 * each test, as Android does before the first screen.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Jobs 1 to 7 and 16: the game page's calls into MainActivity, the rating dialog, leaving, ads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The asset page the activity is expected to load on a fresh start.
     */
    static final String GAME_PAGE = "file:///android_asset/bridge/tcgc/assets/global/game/webgl-bridge/index.html";
    /**
     * The web listing that five stars are expected to open.
     */
    static final String PLAY_LISTING = "https://play.google.com/store/apps/details?id=" + AppHost.PACKAGE;

    @Before
    public void setUp() {
        AppHost.installFirebase();
    }

    static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(AppHost.PACKAGE);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static MainActivity.WebViewJsInterface2 page(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // The shadow keeps each object passed to addJavascriptInterface by name, so its methods
        // can be called without running any script.
        return (MainActivity.WebViewJsInterface2) shadowOf(webView).getJavascriptInterface("Android");
    }

    /** How often MainActivity logged the message: it logs each call that the ad SDK makes to it. */
    static long logged(String message) {
        // Counts exact matches from the start of the log, so a test calls ShadowLog.clear when it
        // needs counts from one point on.
        return ShadowLog.getLogsForTag("MyMainActivity").stream().filter(l -> l.msg.equals(message)).count();
    }

    static long interstitialsShown() {
        return logged("onInterstitialAdShowSucceeded");
    }

    static int clickedFlag(String url) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("myDB", 0, null);
        try (Cursor c = db.rawQuery("SELECT clicked FROM notifications WHERE url=?", new String[]{url})) {
            // -1 means the url has no row, which differs from a stored flag of 0.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    static int reviews() {
        // Returns 0 while the key has never been written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).getInt("reviews", 0);
    }

    @Test
    public void launcherOpensTheGamePageWithItsInterfaceBannerAndInterstitial() {
        MainActivity activity = launch().get();

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(GAME_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertNotNull(page(activity));
        FrameLayout footer = activity.findViewById(R.id.banner_footer);
        assertEquals(FrameLayout.VISIBLE, footer.getVisibility());
        assertTrue(footer.getChildAt(0) instanceof IronSourceBannerLayout);
        // One child means the banner added at create was replaced on resume, not joined by a
        // second one.
        assertEquals("the first resume replaces the banner", 1, footer.getChildCount());
        assertTrue(logged("onInterstitialAdReady") > 0);
        // The query would throw if the table were missing, so -1 shows that launch created it and
        // that it holds no row for this url.
        assertEquals(-1, clickedFlag("any"));
    }

    @Test
    public void recreatedActivityRestoresThePageInsteadOfLoadingIt() {
        ActivityController<MainActivity> first = launch();
        // The page's loads go into the WebView's history, which the shadow leaves to the host.
        shadowOf((WebView) first.get().findViewById(R.id.webview)).pushEntryToHistory(GAME_PAGE);
        shadowOf((WebView) first.get().findViewById(R.id.webview)).pushEntryToHistory(GAME_PAGE + "#deal");
        Bundle state = new Bundle();
        // The bundle saved before destroy carries the WebView's state into the second activity.
        first.saveInstanceState(state).pause().stop().destroy();

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create(state);
        WebView webView = second.get().findViewById(R.id.webview);
        // No loaded url shows that create with saved state did not load the page afresh.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        second.start().restoreInstanceState(state).postCreate(state).resume();
        // The restored history ends at the deal entry and keeps the earlier entry to go back to.
        assertEquals(GAME_PAGE + "#deal", webView.getUrl());
        assertTrue(webView.canGoBack());
    }

    @Test
    public void everyHandShowsAnInterstitialButTheFourthAndThenEveryFifthPromptsForARating() {
        MainActivity activity = launch().get();
        MainActivity.WebViewJsInterface2 page = page(activity);

        // Hands 1 to 3 each show an interstitial. Hand 4 prompts, and after that hand 9 prompts,
        // so prompts come at 4 + 5k.
        for (int hand = 1; hand <= 3; hand++) {
            page.handleMessage("hand");
        }
        assertEquals(3, interstitialsShown());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        page.handleMessage("hand");
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(prompt.findViewById(R.id.star5));
        // The prompt takes the place of hand 4's interstitial, so the count stays at 3.
        assertEquals(3, interstitialsShown());

        prompt.dismiss();
        // Idling runs the dismiss handling before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("closing without a star shows an interstitial", 4, interstitialsShown());

        for (int hand = 1; hand <= 4; hand++) {
            page.handleMessage("hand");
        }
        // Hands 5 to 8 bring no new dialog; the next call is hand 9.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        page.handleMessage("hand");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void starsOneToFourStoreTheReviewAndShowAnInterstitial() {
        MainActivity activity = launch().get();
        for (int star : new int[]{R.id.star1, R.id.star2, R.id.star3, R.id.star4}) {
            // Each round resets the stored reviews and notification rows, so every star starts
            // from the same state. The interstitial count is taken first because the log keeps
            // growing across rounds.
            RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0).edit().putInt("reviews", 0).commit();
            activity.openOrCreateDatabase("myDB", 0, null).execSQL("DELETE FROM notifications");
            long shown = interstitialsShown();

            activity.reviewNow();
            Dialog prompt = ShadowDialog.getLatestDialog();
            prompt.findViewById(star).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(prompt.isShowing());
            assertEquals(1, reviews());
            // A low rating is expected to store the rating link as clicked.
            assertEquals(1, clickedFlag("https://bit.ly/32F0jdM"));
            assertEquals(shown + 1, interstitialsShown());
        }
    }

    @Test
    public void fiveStarsOpenThePlayListingAndNoPromptComesAgainAfterARestart() {
        MainActivity activity = launch().get();
        activity.reviewNow();
        ShadowDialog.getLatestDialog().findViewById(R.id.star5).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent listing = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, listing.getAction());
        assertEquals(PLAY_LISTING, listing.getDataString());
        // Five stars open the listing in place of an interstitial.
        assertEquals(0, interstitialsShown());
        assertEquals(1, reviews());

        // A fresh activity reads the stored review. Ten hands that would otherwise bring two
        // prompts bring none, and each shows an interstitial, giving 10.
        MainActivity.WebViewJsInterface2 restarted = page(launch().get());
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int hand = 1; hand <= 10; hand++) {
            restarted.handleMessage("hand");
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(10, interstitialsShown());
    }

    @Test
    public void moreGamesDestroysTheBannerAndOpensTheGamesList() {
        MainActivity activity = launch().get();
        FrameLayout footer = activity.findViewById(R.id.banner_footer);
        int banners = footer.getChildCount();

        page(activity).showMoreGames("");

        // One child fewer means the banner view was taken out of the footer.
        assertEquals(banners - 1, footer.getChildCount());
        assertEquals(newHomepage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameMessageShowsItsDialogWithOkay() {
        MainActivity activity = launch().get();
        page(activity).showBridgeDialog("Contract made");
        // Idling runs anything the call posted to the main thread before the latest dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Contract made", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OKAY", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void helpOpensTheHelpScreen() {
        MainActivity activity = launch().get();
        page(activity).bridgeShowHelp();

        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(BridgeHelpActivity.class.getName(), help.getComponent().getClassName());
        BridgeHelpActivity screen = Robolectric.buildActivity(BridgeHelpActivity.class, help).setup().get();
        // The help layout is expected to be a ScrollView holding one text with the bridge_help
        // string.
        ScrollView scroll = (ScrollView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.bridge_help), ((TextView) scroll.getChildAt(0)).getText().toString());
    }

    @Test
    public void backGoesBackInThePageWhileItHasHistory() {
        MainActivity activity = launch().get();
        WebView webView = activity.findViewById(R.id.webview);
        // Two entries make canGoBack true, so Back should step back in the page instead of opening
        // the exit screen.
        shadowOf(webView).pushEntryToHistory(GAME_PAGE);
        shadowOf(webView).pushEntryToHistory(GAME_PAGE + "#deal");

        activity.onBackPressed();

        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // No activity is expected to start while the page can go back.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backWithoutHistoryOpensTheExitScreenWhoseYesFinishesTheGame() {
        MainActivity activity = launch().get();

        activity.onBackPressed();

        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        ExitActivity screen = Robolectric.buildActivity(ExitActivity.class, exit).setup().get();
        screen.findViewById(R.id.txtYes).performClick();
        assertTrue(screen.isFinishing());
        // Yes on the exit screen is expected to finish both that screen and the game activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerComesBackOnResumeAfterBeingDestroyed() {
        ActivityController<MainActivity> controller = launch();
        FrameLayout footer = controller.get().findViewById(R.id.banner_footer);
        // The banner is destroyed first, so the resume below has to build a new one.
        page(controller.get()).showMoreGames("");
        int banners = footer.getChildCount();

        controller.pause().resume();

        assertEquals(banners + 1, footer.getChildCount());
        assertTrue(footer.getChildAt(0) instanceof IronSourceBannerLayout);
    }

    @Test
    public void failedInterstitialLoadsAreRetriedAfterDoublingDelaysUpToSixtyFourSeconds() {
        MainActivity activity = launch().get();
        // Delays double from 2 s and stop at 64, so the sixth and seventh failures both wait 64 s.
        long[] delays = {2, 4, 8, 16, 32, 64, 64};
        for (long delay : delays) {
            ShadowLog.clear();
            // Each failure is handed straight to the activity, as the ad SDK's callback would be.
            activity.onInterstitialAdLoadFailed(new IronSourceError(509, "no fill"));

            // One millisecond short of the delay there is no retry yet. One more millisecond makes
            // the retried load report ready, which shows the retry fires exactly at the delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delay).minusMillis(1));
            assertEquals(0, logged("onInterstitialAdReady"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals("retried after " + delay + " s", 1, logged("onInterstitialAdReady"));
        }
    }
}
