/*
 * Robolectric tests of the push path. deliver builds a RemoteMessage from key and value pairs and
 * hands it straight to FirebaseMessagingService, and posted reads the notification with id 9010.
 * flag writes a row of the notifications table, whose clicked and never columns decide whether a
 * url may be notified again. setUp launches MainActivity once so that table exists before a test
 * writes to it. broadcast sends actions to FireBaseMessageReceiver and idles the main looper so
 * the receiver has run. The tests then read the table through MainActivityTest.clickedFlag.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 12 to 15: push messages, the notification's actions, the redirect screen, the playstoreurl launch. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The store link the tests push as the game's url.
     */
    static final String GAME = "https://play.google.com/store/apps/details?id=org.example.game";

    Application app;
    NotificationManager notifications;

    @Before
    public void setUp() {
        AppHost.installFirebase();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app has been opened before, which creates the notifications table.
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Hands a message to the registered messaging service, as Firebase does. */
    static void deliver(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("000000000000@fcm.googleapis.com");
        // Arguments are read as pairs, so an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Each message goes to a newly created service instance.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    void flag(String url, int clicked, int never) {
        app.openOrCreateDatabase("myDB", 0, null).execSQL("INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES(?,?,?)", new Object[]{url, clicked, never});
    }

    Notification posted() {
        // The messaging service is expected to post under id 9010.
        return shadowOf(notifications).getNotification(9010);
    }

    @Test
    public void messagePostsANotificationWhoseTapOpensTheRedirectAboveTheGame() {
        deliver("title", "New game", "description", "Try it", "playstoreurl", GAME);

        Notification notification = posted();
        assertEquals("app_ratings", notification.getChannelId());
        assertEquals("New game", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Try it", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap starts two activities: MainActivity first, then RedirectActivity carrying the
        // url on top of it.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), tap[0].getComponent().getClassName());
        assertEquals(RedirectActivity.class.getName(), tap[1].getComponent().getClassName());
        assertEquals(GAME, tap[1].getStringExtra("playstoreurl"));
        assertEquals("Okay", notification.actions[0].title.toString());
        assertEquals("getIt", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("swiped", shadowOf(notification.deleteIntent).getSavedIntent().getAction());
        assertEquals(R.layout.normal_notification, notification.contentView.getLayoutId());

        // Cleared so that posted reads the second message's notification; a message with only a
        // title is still expected to post.
        notifications.cancelAll();
        deliver("title", "No link");
        assertEquals("No link", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void secondServicePostsItsFixedNotificationOnTheAppChannel() {
        Robolectric.buildService(FirebaseMessagingService2.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com").addData("title", "x").build());

        // The second service posts under id 0, the id that NotificationIntentService cancels.
        assertEquals("app_ratings", shadowOf(notifications).getNotification(0).getChannelId());
        assertNotNull(notifications.getNotificationChannel("app_ratings"));
    }

    @Test
    public void messageWithAPicturePostsItOnceLoaded() {
        deliver("title", "New game", "description", "Try it", "playstoreurl", GAME, "imageurl", LocalGames.thumb());
        // With an imageurl nothing is posted at once; the picture is fetched from the local server
        // first.
        assertNull(posted());

        assertTrue(AppHost.runUntil(() -> posted() != null));
        assertNotNull(posted().extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void flaggedUrlOrEmptyMessagePostsNothing() {
        // clicked 1 or never 1 each stop the post, and a message with no data posts nothing. With
        // both flags at 0, the same message posts.
        flag(GAME, 1, 0);
        deliver("title", "New game", "playstoreurl", GAME);
        flag(GAME, 0, 1);
        deliver("title", "New game", "playstoreurl", GAME);
        deliver();
        assertEquals(0, shadowOf(notifications).size());

        flag(GAME, 0, 0);
        deliver("title", "New game", "playstoreurl", GAME);
        assertNotNull(posted());
    }

    void broadcast(String action, boolean withUrl) {
        // An explicit intent to the receiver, built like the notification's action and delete
        // intents.
        Intent intent = new Intent(app, FireBaseMessageReceiver.class).setAction(action);
        if (withUrl) {
            intent.putExtra("playstoreurl", GAME);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverRecordsWhatTheUserDidWithTheNotification() {
        // Without a url the receiver records nothing, so the row stays absent (-1).
        broadcast("getIt", false);
        assertEquals(-1, MainActivityTest.clickedFlag(GAME));

        broadcast("swiped", true);
        // A swipe records the url with clicked 0, so it may be notified again.
        assertEquals(0, MainActivityTest.clickedFlag(GAME));

        deliver("title", "New game", "playstoreurl", GAME);
        // Never is expected to store clicked 1 and remove the posted notification.
        broadcast("never", true);
        assertEquals(1, MainActivityTest.clickedFlag(GAME));
        assertNull(posted());

        flag(GAME, 0, 0);
        deliver("title", "New game", "playstoreurl", GAME);
        // Get it is expected to store clicked 1, remove the notification and open the url with
        // FLAG_ACTIVITY_NEW_TASK, since it is started from the application context.
        broadcast("getIt", true);
        assertEquals(1, MainActivityTest.clickedFlag(GAME));
        assertNull(posted());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GAME, opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    static RedirectActivity redirect(String url) {
        return Robolectric.buildActivity(RedirectActivity.class, new Intent().putExtra("playstoreurl", url)).setup().get();
    }

    @Test
    public void redirectOfTheRatingLinkShowsTheRatingScreen() {
        String rating = "https://bit.ly/32F0jdM";
        // Stars 1 to 3 on the rating link thank the user and return to MainActivity without
        // storing a review. Stars 4 and 5 below store one and open the listing.
        for (int star : new int[]{R.id.star1, R.id.star2, R.id.star3}) {
            RedirectActivity screen = redirect(rating);
            // Opening the redirect marks the link as clicked before any star is tapped.
            assertEquals(1, MainActivityTest.clickedFlag(rating));
            screen.findViewById(star).performClick();
            assertEquals("Thanks for your feedback", ShadowToast.getTextOfLatestToast());
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
            assertEquals(0, MainActivityTest.reviews());
        }
        for (int star : new int[]{R.id.star4, R.id.star5}) {
            // Cleared so each of the two stars starts with no stored review.
            app.getSharedPreferences("myPrefs", 0).edit().clear().commit();
            RedirectActivity screen = redirect(rating);
            screen.findViewById(star).performClick();
            assertEquals(1, MainActivityTest.reviews());
            assertEquals(MainActivityTest.PLAY_LISTING, shadowOf(screen).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void redirectOfAnyOtherLinkMarksItAndOpensIt() {
        RedirectActivity screen = redirect(GAME);

        assertEquals(1, MainActivityTest.clickedFlag(GAME));
        assertEquals(GAME, shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void launchWithAPlaystoreurlSendsGetItUnlessTheUrlIsFlagged() {
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, newHomepage.class}) {
            // Pairs of clicked and never; only 0 and 0 is expected to send getIt.
            for (int[] flags : new int[][]{{0, 0}, {1, 0}, {0, 1}}) {
                flag(GAME, flags[0], flags[1]);
                // Counted before the launch, so only broadcasts from this launch are compared.
                int sent = shadowOf(app).getBroadcastIntents().size();
                Robolectric.buildActivity(screen, new Intent().putExtra("playstoreurl", GAME)).setup();

                boolean expected = flags[0] == 0 && flags[1] == 0;
                // The message names the screen and both flags, so a failure shows which case
                // broke.
                assertEquals(screen.getSimpleName() + " " + flags[0] + flags[1], expected, shadowOf(app).getBroadcastIntents().size() > sent);
                if (expected) {
                    Intent getIt = shadowOf(app).getBroadcastIntents().get(sent);
                    assertEquals("getIt", getIt.getAction());
                    assertEquals(GAME, getIt.getStringExtra("playstoreurl"));
                }
            }
        }
    }
}
