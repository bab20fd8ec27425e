/*
 * Home screen activity that shows a grid of online card games, a bottom banner ad, a privacy link
 * and a share button. On create it starts the ad SDK and runs a background task that asks a status
 * endpoint whether online games exist. It also opens a local SQLite table to decide whether to
 * forward a notification URL from the launching intent, and subscribes to a messaging topic. A
 * successful status response reveals the games card and calls getRecent, which shows the cached
 * cards.json at once and refreshes it in the background. When no file exists it fetches the list
 * through Retrofit and writes the cache. The banner is rebuilt on every resume and destroyed when
 * the user leaves through back or home.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class newHomepage extends AppCompatActivity implements ImpressionDataListener {

    private static final String TAG = newHomepage.class.getSimpleName();
    /**
     * Only onlinegames_rv is looked up and filled, in getRecent; the other two grids are never
     * assigned here.
     */
    private RecyclerView onlinegames_rv, offlinegames_rv, moreGames_rv;
    private CardView onlineGamesCV, moreGamesCV;
    /**
     * Static, so the banner reference outlives this instance; onResume and the exit paths destroy
     * whatever it currently points to.
     */
    public static IronSourceBannerLayout mIronSourceBannerLayout;
    private FrameLayout mBannerParentLayout;

    Context mContext;
    long m_DownTime;

    /**
     * storagelength records the raw size of the cached card array, duplicates included, so it can
     * exceed the number of cards shown.
     */
    Integer errorCount = 0, storagelength = 0;
    /**
     * cards and listCards receive matching but separate CardBox objects for each game, and both
     * are handed to the adapter together.
     */
    Vector<Object> cards = new Vector<>();
    Vector<Object> morecards = new Vector<>();
    ArrayList<CardBox> listCards = new ArrayList<>();
    ArrayList<CardBox> morelistCards = new ArrayList<>();
    Integer bannerErrorCount = 0;
    RecycleViewAdapter adapterOnlineGames = null;
    /**
     * Opened by createDataBase and closed again at the end of onCreate, so it is only usable
     * during onCreate.
     */
    SQLiteDatabase sqLiteDatabase;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newhomepage);
        mContext = this;

        errorCount = 0;

        bannerErrorCount = 0;


        TextView privacyPolicy = findViewById(R.id.tv_privacy);

        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://publisher.example/privacy-policy-card-games-collection/"));
                startActivity(browserIntent);
            }
        });

        // Checks the ad SDK integration and reports the result to the log; it does not change what
        // is loaded.
        IntegrationHelper.validateIntegration(this);

        // Runs before the toolbar setup, so the banner container must already exist in the layout
        // that setContentView just inflated.
        startIronSourceInitTask();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle(R.string.app_name);

        ImageView shareicon = toolbar.findViewById(R.id.shareicon);
        shareicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey! Let's play bridge http://share.example/bridge .");
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        // The status check runs off the main thread, but it only queues a Volley request; its
        // listener runs later on the main thread, where it can touch views.
        AsyncTaskRunner runner = new AsyncTaskRunner();
        runner.execute();

        // The table must exist before the notification lookup below, because rawQuery runs against
        // it straight away.
        createDataBase();

        subscribeToNotifications(true);
        // Only launches that carry a playstoreurl extra, such as those from a notification, reach
        // the database lookup.
        if (getIntent().getExtras() != null &&  getIntent().getExtras().getString("playstoreurl", null)!=null) {
            String url = getIntent().getExtras().getString("playstoreurl");

            Cursor c = sqLiteDatabase.rawQuery("SELECT (clicked OR never) FROM notifications where url=?", new String[]{url});
            // A stored row with clicked or never set means this notification was already handled.

            boolean shouldsendreceive = !(c.moveToFirst() && c.getCount() != 0 && c.getInt(0) == 1);
            c.close();

            // For example, with no stored row moveToFirst fails and the broadcast is sent, while a
            // row with clicked=1 yields 1 and suppresses it.
            if (shouldsendreceive) {

                Intent messageIntent = new Intent(this, FireBaseMessageReceiver.class);
                // The receiver gets the action "getIt" together with the same playstoreurl, so it
                // can tell this explicit forward apart from a message delivery.
                messageIntent.setAction("getIt");
                messageIntent.putExtra("playstoreurl", getIntent().getExtras().getString("playstoreurl"));
                sendBroadcast(messageIntent);

            }
        }
        // The handle is closed here because later code never queries it; a new onCreate reopens it
        // through createDataBase.
        if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
            sqLiteDatabase.close();
        }

    }

    /**
     * Used only to move getOnlineBoolean off the main thread; the progress and result callbacks do
     * nothing.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {

        private String resp;

        @Override
        protected String doInBackground(String... params) {
            try {
                // Any exception is caught below, and its message becomes the task result;
                // otherwise resp stays null.
                getOnlineBoolean();
            } catch (Exception e) {
                e.printStackTrace();
                resp = e.getMessage();
            }
            return resp;
        }


        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }
    }

    private final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";


    private void startIronSourceInitTask() {
        // The advertiser id from the SDK becomes the user id passed to initIronSource.
        initIronSource(APP_KEY, IronSource.getAdvertiserId(this));

        IronSource.getAdvertiserId(this);
        // Lets the SDK react to connectivity changes while this activity is active.
        IronSource.shouldTrackNetworkState(this, true);
    }

    // call IronSource init function
    private void initIronSource(String appKey, String userId) {


        // Registering this activity first means onImpressionSuccess receives impressions from the
        // very first ad shown after init.
        IronSource.addImpressionDataListener(this);
        IronSource.setUserId(userId);
        IronSource.init(this, appKey);

        //Create Banner
        mBannerParentLayout = findViewById(R.id.banner_bottom);
        createAndloadBanner();
    }

    private void createAndloadBanner() {

        //Create Banner
        mIronSourceBannerLayout = IronSource.createBanner(this, ISBannerSize.LARGE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 puts the banner beneath any other children of the container.
        mBannerParentLayout.addView(mIronSourceBannerLayout, 0, layoutParams);
        if (mIronSourceBannerLayout != null) {
            mIronSourceBannerLayout.setBannerListener(new BannerListener() {

                @Override
                public void onBannerAdLoaded() {
                    Log.d(TAG, "onBannerAdLoaded");
                    // The container is made visible only once an ad has actually loaded, so a
                    // failed load leaves its visibility as the layout set it.
                    mBannerParentLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onBannerAdLoadFailed(IronSourceError error) {
                    Log.d(TAG, "onBannerAdLoadFailed " + error);
                }

                @Override
                public void onBannerAdClicked() {
                    Log.d(TAG, "onBannerAdClicked");
                }

                @Override
                public void onBannerAdScreenPresented() {
                    Log.d(TAG, "onBannerAdScreenPresented");
                }

                @Override
                public void onBannerAdScreenDismissed() {
                    Log.d(TAG, "onBannerAdScreenDismissed");
                }

                @Override
                public void onBannerAdLeftApplication() {
                    Log.d(TAG, "onBannerAdLeftApplication");
                }
            });
            // Loads with the placement name "OnlineGames"; the result arrives through the listener
            // set above.
            IronSource.loadBanner(mIronSourceBannerLayout, "OnlineGames");

        } else {
            Toast.makeText(this, "IronSource.createBanner returned null", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // Destroying the banner before finish releases the ad view on the toolbar's up
                // arrow, matching onBackPressed.
                IronSource.destroyBanner(mIronSourceBannerLayout);
                this.finish();
                break;
        }

        // Reached for every item, so the superclass still handles the home item after finish has
        // been requested.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Any value except true unsubscribes from the same topic, and in both cases the completion
     * result is only logged.
     */
    public void subscribeToNotifications( boolean subscribe){
        if (subscribe) {
            FirebaseMessaging.getInstance().subscribeToTopic("cardgamescollection")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            String msg = task.isSuccessful()?"Subscribed":"not Subscribed";
                            Log.d(TAG,msg);
                        }
                    });
        }
        else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("cardgamescollection")
        .addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                String msg = task.isSuccessful()?"unsubscribed":"failed to unsubscribe";
                Log.d(TAG, msg);
            }
        });
        }
    }


    public void createDataBase(){

        sqLiteDatabase = openOrCreateDatabase("myDB", Context.MODE_PRIVATE, null);
        // URL is the primary key, so each notification URL has at most one row; clicked and never
        // are read together in onCreate.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS notifications(URL VARCHAR PRIMARY KEY NOT NULL,clicked INTEGER,never INTEGER)");
    }

    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {
        if (impressionData != null) {
            Log.d(TAG, "onImpressionSuccess " + impressionData);
        }
    }


    public void getOnlineBoolean() {

        // Logs the call itself at error level, so it shows even when logs are filtered to errors.
        Log.e(" result", "getOnlineBoolean");

        // A new queue is created on every call; the request below is its only entry.
        RequestQueue queue = Volley.newRequestQueue(this);
        // The games.status.url setting points the status call at another server, such as the stand-in.
        String url = System.getProperty("games.status.url", "http://api.example:9000/games/areonlinecardgamesavailable/");

        JsonObjectRequest getStatus = new JsonObjectRequest(Request.Method.GET, url, null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The status value is only logged, and a missing "status" key is caught below;
                    // any successful JSON response reveals the section.
                    Log.e(" result", String.valueOf(response.get("status")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                onlineGamesCV = findViewById(R.id.onlinegames);

                onlineGamesCV.setVisibility(View.VISIBLE);


                getRecent();

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On an error the online games card is never made visible and getRecent is not
                // called.
                Log.e(" result", String.valueOf(error));
            }
        });

        queue.add(getStatus);

    }

    public void getRecent() {

        onlineGamesCV = findViewById(R.id.onlinegames);
        onlinegames_rv = findViewById(R.id.onlinegames_rv);
        // Four columns, each card one column wide, so for example 9 cards fill two full rows and
        // one more row holding a single card.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        onlinegames_rv.setLayoutManager(gridLayoutManager);
        // Scrolling is left to the enclosing view, so the grid itself does not scroll.
        onlinegames_rv.setNestedScrollingEnabled(false);

        try {

            File file = getCardsFile();

            // Cache first: when cards.json exists it is shown at once and refreshCache rewrites
            // it in the background, so new server data only appears the next time getRecent runs.
            // Without the file, getRetroData fetches, shows and then writes it.
            if (file.exists()) {

                String filedata = getStringFromFile(file.toString());
                // convertStreamToString adds a newline after each line, so a file of one empty
                // line reads as "\n" with length 1; only longer content is parsed, and otherwise
                // nothing is shown and no refresh starts.
                if (filedata.length() > 1) {
                    JSONObject cacheObject = new JSONObject(filedata);

                    JSONArray cardarray = cacheObject.getJSONArray("cards");

                    storagelength = cardarray.length();
                    String name, link, imageurl;
                    // Both lists are cleared so that repeated calls replace the shown cards
                    // instead of appending to them.
                    listCards.clear();
                    cards.clear();

                    // links already added, so each game is shown only once
                    Set<String> shownLinks = new HashSet<>();
                    for (int i = 0; i < cardarray.length(); i++) {
                        JSONObject cardObject = cardarray.getJSONObject(i);
                        name = cardObject.getString("name");
                        link = cardObject.getString("link");
                        imageurl = cardObject.getString("imageurl");
                        // type and packagename are optional in the cache and stay null when
                        // absent, while name, link and imageurl are required; getString throws
                        // JSONException if one is missing.
                        String type = null;
                        if (cardObject.has("type"))
                            type = cardObject.getString("type");

                        String packageName= null;
                         if (cardObject.has("packagename"))
                             packageName = cardObject.getString("packagename");


                        // For example, cached links A, B, A give two cards and a storagelength of
                        // 3.
                        if (!shownLinks.contains(link)) {

                            shownLinks.add(link);

                            listCards.add(new CardBox(name, link, imageurl, type,packageName));
                            cards.add(new CardBox(name, link, imageurl, type,packageName));
                        }
                    }


                    // The "image" argument selects the adapter's display mode, and the adapter
                    // receives both lists.
                    adapterOnlineGames = new RecycleViewAdapter(mContext, listCards, cards, "image");

                    onlinegames_rv.setAdapter(adapterOnlineGames);
                    ProgressBar progressOnline = findViewById(R.id.progressOnline);
                    progressOnline.setVisibility(View.GONE);
                    refreshCache();
                }

            } else {
                getRetroData();
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the cache, such as malformed JSON, hides the
            // whole online games card.
            onlineGamesCV.setVisibility(View.GONE);
            e.printStackTrace();
        }

    }

    private void getRetroData() {
        Call<AllData> call = MyRetroFit.getService().getall("getgamesv2/cards");
        call.enqueue(new Callback<AllData>() {
            @Override
            public void onResponse(Call<AllData> call, retrofit2.Response<AllData> response) {

                AllData allGames = response.body();
                // An error status brings no body: the section is hidden, as on a failure.
                if (allGames == null) {
                    onlineGamesCV.setVisibility(View.GONE);
                    return;
                }
                JSONArray cardarray = new JSONArray();
                // Each result is turned into both a cache entry and a shown card in the same pass.
                for (int i = 0; i < allGames.getResults().size(); i++) {


                    // String.valueOf turns a null field into the text "null", which is then shown
                    // and cached as that text.
                    String glink = String.valueOf(allGames.getResults().get(i).getLink());
                    String gimage = String.valueOf(allGames.getResults().get(i).getThumb());
                    String gname = String.valueOf(allGames.getResults().get(i).getName());
                    String gtype = String.valueOf(allGames.getResults().get(i).getType());
                    String gpackagename = String.valueOf(allGames.getResults().get(i).getPackageName());

                    try {
                        // A failing put only drops this entry from the cache; the card below is
                        // still added to the lists.
                        JSONObject datasetObject = new JSONObject();
                        datasetObject.put("name", gname);
                        datasetObject.put("link", glink);
                        datasetObject.put("imageurl", gimage);
                        datasetObject.put("type", gtype);
                        datasetObject.put("packagename", gpackagename);
                        cardarray.put(datasetObject);

                    } catch (Exception e) {
                    }

                    // These lists are not cleared here, so cards are appended to whatever the
                    // lists already hold.
                    listCards.add(new CardBox(gname, glink, gimage, gtype,gpackagename));
                    cards.add(new CardBox(gname, glink, gimage, gtype,gpackagename));
                }

                adapterOnlineGames = new RecycleViewAdapter(mContext, listCards, cards, "image");

                onlinegames_rv.setAdapter(adapterOnlineGames);
                ProgressBar progressOnline = findViewById(R.id.progressOnline);
                progressOnline.setVisibility(View.GONE);

                try {
                    File file = getCardsFile();

                    // The old file is deleted and recreated before writing; writeJsonFile then
                    // opens it in overwrite mode anyway.
                    if (file.exists())
                        file.delete();

                    file.createNewFile();

                    JSONObject jsonObject = new JSONObject();
                    // Written under the "cards" key with the same field names getRecent reads, so
                    // the next call can load it from the cache.
                    jsonObject.put("cards", cardarray);
                    writeJsonFile(file, jsonObject.toString());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AllData> call, Throwable t) {
                // A network failure hides the section; no retry is made.
                onlineGamesCV.setVisibility(View.GONE);
            }

        });

    }

    // Refreshes the cached cards.json from the server without touching the shown list.
    public void refreshCache() {
        // Same request and cache format as getRetroData, but the lists and adapter are not
        // touched.
        Call<AllData> call = MyRetroFit.getService().getall("getgamesv2/cards");
        call.enqueue(new Callback<AllData>() {
            @Override
            public void onResponse(Call<AllData> call, retrofit2.Response<AllData> response) {

                AllData allGames = response.body();
                // An error status has no body: the cache stays, as on a failure.
                if (allGames == null) {
                    return;
                }


                JSONArray cardarray = new JSONArray();
                for (int i = 0; i < allGames.getResults().size(); i++) {


                    String glink = String.valueOf(allGames.getResults().get(i).getLink());
                    String gimage = String.valueOf(allGames.getResults().get(i).getThumb());
                    String gname = String.valueOf(allGames.getResults().get(i).getName());
                    String gtype = String.valueOf(allGames.getResults().get(i).getType());
                    String gpackagename = String.valueOf(allGames.getResults().get(i).getPackageName());

                    try {
                        JSONObject datasetObject = new JSONObject();
                        datasetObject.put("name", gname);
                        datasetObject.put("link", glink);
                        datasetObject.put("imageurl", gimage);
                        datasetObject.put("type", gtype);
                        datasetObject.put("packagename", gpackagename);
                        cardarray.put(datasetObject);

                    } catch (Exception e1) {
                    }


                }
                try {
                    File file = getCardsFile();

                    if (file.exists())
                        file.delete();

                    file.createNewFile();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cards", cardarray);
                    writeJsonFile(file, jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<AllData> call, Throwable t) {

            }

        });


    }

    private File getCardsFile() {
        // Lives in an "app" subfolder of the app's private files directory, created on first use.
        File dir = new File(mContext.getFilesDir(), "app");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "cards.json");
    }

    public static void writeJsonFile(File file, String text) {

        BufferedWriter bw = null;
        FileWriter fw = null;

        try {
            if (!file.exists()) {
                file.createNewFile();
            }

            // The false flag truncates the file, so the new text replaces any earlier content
            // instead of being added after it.
            fw = new FileWriter(file, false);

            bw = new BufferedWriter(fw);
            bw.write(text);

        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            try {
                // Closing the buffered writer flushes the text to the file.
                if (bw != null)
                    bw.close();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Any read error is thrown to the caller; getRecent catches it and hides the section.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Uses the default charset and normalises line endings, so for example "a\r\nb" comes back as
     * "a\nb\n".
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    @Override
    public void onBackPressed() {

        // Releases the banner before the activity goes away, like the toolbar home action.
        IronSource.destroyBanner(mIronSourceBannerLayout);
        super.onBackPressed();
    }

    /**
     * Each resume replaces the banner with a new one, loaded, at index 0 of the container.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first resume right after onCreate, so the banner created during
        // init is replaced at once.
        IronSource.destroyBanner(mIronSourceBannerLayout);
        mBannerParentLayout.removeView(mIronSourceBannerLayout);
        createAndloadBanner();
        // Tells the ad SDK the activity is in the foreground; onPause reports the opposite.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }
}
