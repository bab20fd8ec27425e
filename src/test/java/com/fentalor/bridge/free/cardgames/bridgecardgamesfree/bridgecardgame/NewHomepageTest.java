/*
 * Robolectric tests of newHomepage against the loopback games server that LocalGames starts. setUp
 * puts a two-game list on that server. open can first write app/cards.json in the app's files
 * folder as a cache, then starts the screen and waits until it logs "true" under " result". The
 * server answers on other threads and the results reach the screen through the main looper, so the
 * tests wait with AppHost.runUntil for the adapter, the cache file or the card's visibility.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** Jobs 9 to 11: the online games list from the games server or its cache, a tap, the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class NewHomepageTest {
    /**
     * %1$s becomes the server's thumb address in both games. Only Hearts carries packageName,
     * which the cache is expected to keep as packagename.
     */
    static final String SERVER_GAMES = "[{\"name\":\"Hearts\",\"link\":\"https://example.org/hearts\",\"thumb\":\"%1$s\",\"type\":\"online\",\"packageName\":\"org.example.hearts\"},"
            + "{\"name\":\"Spades\",\"link\":\"https://example.org/spades\",\"thumb\":\"%1$s\"}]";

    newHomepage screen;
    /**
     * The cache file of the screen last opened, set by open so tests can read it or wait on it.
     */
    File cache;

    @Before
    public void setUp() throws Exception {
        AppHost.installFirebase();
        LocalGames.games(String.format(SERVER_GAMES, LocalGames.thumb()));
    }

    newHomepage open(String cached) throws Exception {
        cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app/cards.json");
        // null writes nothing, so a file left by an earlier open in the same test stays in place.
        if (cached != null) {
            cache.getParentFile().mkdirs();
            Files.writeString(cache.toPath(), cached);
        }
        screen = Robolectric.buildActivity(newHomepage.class).setup().get();
        // Waits up to ten seconds; the tag " result" starts with a space, as the screen logs it.
        assertTrue("status answered", AppHost.runUntil(() -> ShadowLog.getLogsForTag(" result").stream().anyMatch(l -> l.msg.equals("true"))));
        return screen;
    }

    RecyclerView grid() {
        return screen.findViewById(R.id.onlinegames_rv);
    }

    int card() {
        return screen.findViewById(R.id.onlinegames).getVisibility();
    }

    @Test
    public void listComesFromTheServerAndIsCached() throws Exception {
        open(null);
        // Waits for both the grid's adapter and a non-empty cache file.
        assertTrue(AppHost.runUntil(() -> grid().getAdapter() != null && cache.length() > 0));

        assertEquals(View.VISIBLE, card());
        // The layout's corner radius reaches the CardView only through the committed androidx.cardview.R ids.
        assertEquals(8 * screen.getResources().getDisplayMetrics().density, ((CardView) screen.findViewById(R.id.onlinegames)).getRadius(), 0.01);
        assertEquals(View.GONE, screen.findViewById(R.id.progressOnline).getVisibility());
        // Four columns, and two items for the two server games.
        assertEquals(4, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
        assertEquals(2, grid().getAdapter().getItemCount());
        // The cache holds the games under "cards" and stores the server's thumb as imageurl.
        JSONArray cached = new JSONObject(Files.readString(cache.toPath())).getJSONArray("cards");
        assertEquals("Hearts", cached.getJSONObject(0).getString("name"));
        assertEquals(LocalGames.thumb(), cached.getJSONObject(0).getString("imageurl"));
        assertEquals("org.example.hearts", cached.getJSONObject(0).getString("packagename"));
        assertEquals("https://example.org/spades", cached.getJSONObject(1).getString("link"));
    }

    @Test
    public void cachedListShowsEachLinkOnceAndIsRefreshedWithoutTouchingTheGrid() throws Exception {
        // Two cached games share the rummy link; the grid is expected to show it once, so three
        // entries give two items.
        String game = "{\"name\":\"%s\",\"link\":\"https://example.org/%s\",\"imageurl\":\"t\"}";
        open("{\"cards\":[" + String.format(game, "Rummy", "rummy") + "," + String.format(game, "Rummy again", "rummy") + ","
                + String.format(game, "Euchre", "euchre") + "]}\n");

        RecyclerView.Adapter<?> shown = grid().getAdapter();
        assertEquals(2, shown.getItemCount());
        // The refresh rewrites the cache with the server's Hearts. The test waits for that, then
        // checks that the grid keeps the same adapter and item count.
        assertTrue(AppHost.runUntil(() -> {
            try {
                return Files.readString(cache.toPath()).contains("Hearts");
            } catch (Exception e) {
                return false;
            }
        }));
        assertEquals(shown, grid().getAdapter());
        assertEquals(2, shown.getItemCount());
        TextView first = grid().getChildAt(0).findViewById(R.id.game_name);
        // Of the two entries with one link, the first one cached is the one shown.
        assertEquals("Rummy", first.getText().toString());
    }

    @Test
    public void failedGamesCallOrUnreadableCacheHidesTheCard() throws Exception {
        // null makes the server answer the games call with 500.
        LocalGames.games(null);
        open(null);
        assertTrue(AppHost.runUntil(() -> card() == View.GONE));

        ShadowLog.clear();
        // A cache cut off mid-JSON cannot be parsed; the card is expected to be hidden at once.
        open("{\"cards\":");
        assertEquals(View.GONE, card());

        ShadowLog.clear();
        String cached = "{\"cards\":[{\"name\":\"Rummy\",\"link\":\"https://example.org/rummy\",\"imageurl\":\"t\"}]}";
        open(cached);
        // Gives the failing refresh time to finish before the file is compared.
        AppHost.runFor(1000);
        assertEquals("a failed refresh keeps the cache", cached, Files.readString(cache.toPath()));
        assertEquals(1, grid().getAdapter().getItemCount());
    }

    @Test
    public void cacheOfOneBlankLineStartsNeitherTheListNorTheRefresh() throws Exception {
        // A cache of one blank line is expected to leave the card visible with no adapter, and to
        // start no refresh that would rewrite the file.
        open("\n");
        AppHost.runFor(1000);

        assertEquals(View.VISIBLE, card());
        assertNull(grid().getAdapter());
        assertEquals("\n", Files.readString(cache.toPath()));
    }

    @Test
    public void tappingAGameOpensItsLink() throws Exception {
        open(null);
        // Waits until both items are laid out, so the second child can be tapped.
        assertTrue(AppHost.runUntil(() -> grid().getChildCount() == 2));

        grid().getChildAt(1).performClick();

        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, game.getAction());
        assertEquals("https://example.org/spades", game.getDataString());
    }

    @Test
    public void toolbarSharesOpensThePolicyAndGoesUp() throws Exception {
        open(null);
        screen.findViewById(R.id.shareicon).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Hey! Let's play bridge http://share.example/bridge .", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.tv_privacy).performClick();
        assertEquals("http://publisher.example/privacy-policy-card-games-collection/", shadowOf(screen).getNextStartedActivity().getDataString());

        FrameLayout banner = screen.findViewById(R.id.banner_bottom);
        assertEquals(1, banner.getChildCount());
        // Up is expected to take the banner out of its frame and finish the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(0, banner.getChildCount());
        assertTrue(screen.isFinishing());
    }
}
