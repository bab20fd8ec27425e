/*
 * Hosts the bridge game, a local HTML page run in a WebView, and wraps it with ads, a notification
 * topic subscription and a review prompt. onCreate starts the ad SDK, loads the page, checks the
 * myDB database to decide whether a playstoreurl extra is rebroadcast, subscribes to the bridge3
 * topic and reads the stored review flag. The page calls back through WebViewJsInterface2: each
 * handleMessage call bumps handscount, which either opens the star-rating dialog of reviewNow or
 * shows an interstitial. The reviewstatus field and the reviews preference are kept in step so the
 * dialog stops once a star is tapped, and onResume rebuilds the banner each time the screen
 * returns.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements InterstitialListener, ImpressionDataListener {
    private final String TAG = "MyMainActivity";

    private FrameLayout mBannerParentLayout;
    private IronSourceBannerLayout mIronSourceBannerLayout;
    private final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    /**
     * Count of interstitial load failures, used as the exponent of the retry delay in
     * onInterstitialAdLoadFailed.
     */
    private int retryAttempt;

    /**
     * Calls to handleMessage since the last review prompt. It starts at 1, so the first prompt
     * comes on the fourth call; later prompts come on every fifth call, because the counter is
     * then reset to 0.
     */
    Integer handscount = 1;
    Integer backcount = 0;
    /**
     * Mirror of the reviews preference: 0 until a star in the review dialog is tapped, then 1,
     * which stops handleMessage from opening the dialog again.
     */
    Integer reviewstatus = 0;

    ReviewManager manager;
    WebView webView;
    String myurl;
    SQLiteDatabase sqLiteDatabase;
    /**
     * Seconds since the epoch at creation; endTime holds the same unit and is set in
     * onBackPressed.
     */
    Long startTime;
    Long endTime;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);


        startTime = System.currentTimeMillis() / 1000;

        manager = ReviewManagerFactory.create(getApplicationContext());


        IntegrationHelper.validateIntegration(this);

        // Must run after setContentView, because initIronSource looks up the banner_footer view
        // and adds the banner to it.
        startIronSourceInitTask();

        myurl = "file:///android_asset/bridge/tcgc/assets/global/game/webgl-bridge/index.html";


        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Exposes WebViewJsInterface2 to page scripts as the global object Android, so the page
        // calls for example Android.handleMessage(...).
        webView.addJavascriptInterface(new WebViewJsInterface2(getApplicationContext(), webView), "Android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The page itself is a file URL, so this lets its scripts read the other bundled files
            // under the asset folder.
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
        }


        // On recreation the page is not reloaded; onRestoreInstanceState brings back the WebView
        // state saved in onSaveInstanceState.
        if (savedInstanceState == null) {
            webView.loadUrl(myurl);
        }

        // Opens myDB and makes sure the notifications table exists before the query below runs;
        // the handle is closed again once the extras have been checked.
        createDataBase();
        if (getIntent().getExtras() != null) {

            if (getIntent().getExtras().getString("playstoreurl", null) != null) {
                String fullUrl = getIntent().getExtras().getString("playstoreurl");
                // clicked OR never yields 1 when either column is nonzero for this URL; if no row
                // matches, moveToFirst fails and isnotclicked stays true.
                Cursor c1 = sqLiteDatabase.rawQuery("SELECT (clicked OR never) FROM notifications where url=?", new String[]{fullUrl});

                boolean isnotclicked = true;
                if (c1.moveToFirst() && c1.getCount() != 0) {
                    int clickedOrNever = c1.getInt(0);
                    if (clickedOrNever == 1) {
                        isnotclicked = false;
                    }
                }
                c1.close();
                if (isnotclicked) {


                    // Hands the link to FireBaseMessageReceiver with action getIt. For example, a
                    // URL never seen before, or one stored with clicked=0 and never=0, is
                    // rebroadcast, while one stored with clicked=1 is not.
                    Intent intent = new Intent(MainActivity.this, FireBaseMessageReceiver.class);
                    intent.setAction("getIt");
                    intent.putExtra("playstoreurl", getIntent().getExtras().getString("playstoreurl"));
                    sendBroadcast(intent);
                }
            }
        }
        if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) sqLiteDatabase.close();

        subscribeToNotifications(true);

        SharedPreferences myPrefs;
        myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
        // Reads the persisted review flag so a user who already tapped a star is not prompted
        // again after a restart.
        reviewstatus = myPrefs.getInt("reviews", 0);

    }

    private void startIronSourceInitTask() {

        // The advertiser id is passed on as the ad SDK user id.
        initIronSource(APP_KEY, IronSource.getAdvertiserId(this));

        IronSource.getAdvertiserId(this);

        IronSource.shouldTrackNetworkState(this, true);
    }

    private void initIronSource(String appKey, String userId) {
        // Listeners are set before init so that this activity receives the interstitial and
        // impression callbacks from the very first load.
        IronSource.setInterstitialListener(this);

        IronSource.addImpressionDataListener(this);
        IronSource.setUserId(userId);
        IronSource.init(this, appKey);

        mBannerParentLayout = findViewById(R.id.banner_footer);
        // The banner and the first interstitial are requested right after init; later
        // interstitials come from the reload in onInterstitialAdClosed and the delayed retry in
        // onInterstitialAdLoadFailed.
        createAndloadBanner();
        IronSource.loadInterstitial();
    }

    private void showInterstitial() {
        // Does nothing when no interstitial has loaded yet, so callers can invoke it at any time.
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        }
    }

    private void createAndloadBanner() {
        // Each call makes a new banner and inserts it at index 0 of the footer; onResume removes
        // the previous one first, so banners do not pile up.
        mIronSourceBannerLayout = IronSource.createBanner(this, ISBannerSize.BANNER);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mBannerParentLayout.addView(mIronSourceBannerLayout, 0, layoutParams);

        if (mIronSourceBannerLayout != null) {
            mIronSourceBannerLayout.setBannerListener(new BannerListener() {
                @Override
                public void onBannerAdLoaded() {
                    Log.d(TAG, "onBannerAdLoaded");
                    // The footer is made visible here, only after an ad has actually loaded.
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

            IronSource.loadBanner(mIronSourceBannerLayout);
        } else {
            Toast.makeText(this, "IronSource.createBanner returned null", Toast.LENGTH_LONG).show();
        }
    }

    public void createDataBase() {
        // Same database name that reviewNow writes to. URL is the primary key, so each link has at
        // most one row, and IF NOT EXISTS keeps repeated calls from touching existing rows.
        sqLiteDatabase = openOrCreateDatabase("myDB", MODE_PRIVATE, null);

        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS notifications(URL VARCHAR PRIMARY KEY NOT NULL,clicked INTEGER,never INTEGER)");

    }

    /**
     * true subscribes to the bridge3 messaging topic and false leaves it; either way the outcome
     * is only logged, with no retry.
     */
    public void subscribeToNotifications(boolean yesnoSubscription) {

        if (yesnoSubscription) {
            FirebaseMessaging.getInstance().subscribeToTopic("bridge3")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = "Subscribed";
                            if (!task.isSuccessful()) {
                                msg = "not Subscribed";
                            }
                            Log.d(TAG, msg);
                        }
                    });
        } else {

            FirebaseMessaging.getInstance().unsubscribeFromTopic("bridge3")
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            String msg = "unsubscribed";
                            if (!task.isSuccessful()) {
                                msg = "failed to unsubscribe";
                            }
                            Log.d(TAG, msg);
                        }
                    });
        }
    }

    /**
     * Runs the Play in-app review flow in two steps: requestReviewFlow fetches a ReviewInfo, and
     * launchReviewFlow needs that object to show the sheet. Only a failed request gives feedback,
     * as a toast; the launch callbacks do nothing.
     */
    private void Review() {

        com.google.android.play.core.tasks.Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull com.google.android.play.core.tasks.Task<ReviewInfo> task) {

                if (task.isSuccessful()) {

                    ReviewInfo reviewInfo = task.getResult();
                    com.google.android.play.core.tasks.Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);
                    flow.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    }).addOnCompleteListener(new com.google.android.play.core.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull com.google.android.play.core.tasks.Task<Void> task) {

                        }
                    });
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(MainActivity.this, "In-App Request Failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Stored in seconds to match startTime.
        endTime = System.currentTimeMillis() / 1000;
        // Back first steps through the page's own history; the exit screen opens only once there
        // is no page to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            IronSource.destroyBanner(mIronSourceBannerLayout);
            Intent intent = new Intent(MainActivity.this, ExitActivity.class);
            // Create a new ResultReceiver to receive results.

            intent.putExtra("activityexit", new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    finish();
                }
            });

            startActivity(intent);
        }
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Adds the WebView's back/forward list and page state to the activity's bundle.
        webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    /**
     * The neutral button only closes the dialog.
     */
    public void showAlertDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(getLayoutInflater().inflate(R.layout.dialog_bridge, null))
                .setMessage(message)
                .setNeutralButton("OKAY", new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }

    /**
     * Its methods are called from page JavaScript on a WebView thread, not the main thread, so the
     * ones that build dialogs post that work with runOnUiThread.
     */
    public class WebViewJsInterface2 {

        private WebView webView;
        private Context context;

        public WebViewJsInterface2(Context context, WebView webView) {
            this.webView = webView;
            this.context = context;
        }

        @JavascriptInterface
        public void handleMessage(String str) {
            handscount++;

            // Example with reviewstatus 0: over four calls the counter goes 1 to 2, 3, 4 and 5, so
            // the fourth call opens reviewNow and resets it to 0, while the earlier calls show an
            // interstitial. Once reviewstatus is 1, every call shows an interstitial.
            if (reviewstatus == 0 && handscount >= 5) {
                handscount = 0;
                Log.d(TAG, "in handle message for review");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reviewNow();
                    }
                });
            } else {
                Log.d(TAG, "in handle message for ads");
                showInterstitial();
            }
        }

        @JavascriptInterface
        public void showMoreGames(String str) {
            IronSource.destroyBanner(mIronSourceBannerLayout);
            Intent intent = new Intent(getApplicationContext(), newHomepage.class);
            MainActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void showBridgeDialog(String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog(message);
                }
            });

        }

        @JavascriptInterface
        public void bridgeShowHelp() {
            Intent intent = new Intent(MainActivity.this, BridgeHelpActivity.class);
            MainActivity.this.startActivity(intent);
        }

    }

    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {
        // Impression data is only logged.
        if (impressionData != null) {
            Log.d(TAG, "onImpressionSuccess " + impressionData);
        }
    }

    @Override
    public void onInterstitialAdReady()  {
        Log.d(TAG, "onInterstitialAdReady");

    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError error)  {
        Log.d(TAG, "onInterstitialAdLoadFailed " + error);
        // retry after 2^retryAttempt seconds, capped at 64 seconds
        retryAttempt++;
        // For example, the first failure waits 2 s, the third waits 8 s, and the sixth and every
        // later one waits 64 s.
        long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        // A no-argument Handler binds to the calling thread's looper, so the retry runs on the
        // thread that delivered this callback.
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                IronSource.loadInterstitial();
                            }
                        }, delay);
    }

    @Override
    public void onInterstitialAdOpened()  {
        Log.d(TAG, "onInterstitialAdOpened");
    }

    @Override
    public void onInterstitialAdClosed()  {
        Log.d(TAG, "onInterstitialAdClosed");
        // Requests the next interstitial as soon as one closes, so the next showInterstitial call
        // can find one ready.
        IronSource.loadInterstitial();

    }

    @Override
    public void onInterstitialAdShowSucceeded()  {
        Log.d(TAG, "onInterstitialAdShowSucceeded");

    }

    @Override
    public void  onInterstitialAdShowFailed(IronSourceError error)  {
        Log.d(TAG, "onInterstitialAdShowFailed " + error);
    }

    @Override
    public void onInterstitialAdClicked()  {
        Log.d(TAG, "onInterstitialAdClicked");
    }

    /**
     * Shows a five-star dialog. Each star writes a clicked row for one fixed link into
     * notifications and sets the reviews preference to 1 before the dialog is dismissed.
     */
    public void reviewNow() {

        View viewReview = LayoutInflater.from(MainActivity.this).inflate(R.layout.dialog_review, null);
        AlertDialog revDialog = new AlertDialog.Builder(MainActivity.this).create();
        revDialog.setView(viewReview);

        viewReview.findViewById(R.id.star1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the fixed link as clicked=1, never=0. Because URL is the key, repeated
                // taps replace the same row, and onCreate then skips rebroadcasting that link.
                SQLiteDatabase db = openOrCreateDatabase("myDB", MODE_PRIVATE, null);
                db.execSQL(String.format(Locale.getDefault(), "INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES('%s',%d,%d)", "https://bit.ly/32F0jdM", 1, 0));
                db.close();
                SharedPreferences myPrefs;

                myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = myPrefs.edit();
                // apply updates the in-memory preferences at once, so the getInt below and the
                // dismiss listener already read 1 while the disk write finishes later.
                editor.putInt("reviews", 1);
                editor.apply();

                reviewstatus = myPrefs.getInt("reviews", 0);
                revDialog.dismiss();
                // Stars one to four go straight to an interstitial; the dismiss listener skips its
                // own because reviewstatus is now 1.
                showInterstitial();

            }
        });
        // Same steps as star 1.
        viewReview.findViewById(R.id.star2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = openOrCreateDatabase("myDB", MODE_PRIVATE, null);
                db.execSQL(String.format(Locale.getDefault(), "INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES('%s',%d,%d)", "https://bit.ly/32F0jdM", 1, 0));
                db.close();
                SharedPreferences myPrefs;
                myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putInt("reviews", 1);
                editor.apply();
                reviewstatus = myPrefs.getInt("reviews", 0);
                revDialog.dismiss();
                showInterstitial();

            }
        });
        viewReview.findViewById(R.id.star3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = openOrCreateDatabase("myDB", MODE_PRIVATE, null);
                db.execSQL(String.format(Locale.getDefault(), "INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES('%s',%d,%d)", "https://bit.ly/32F0jdM", 1, 0));
                db.close();
                SharedPreferences myPrefs;
                myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putInt("reviews", 1);
                editor.apply();
                reviewstatus = myPrefs.getInt("reviews", 0);
                revDialog.dismiss();
                showInterstitial();

            }
        });
        viewReview.findViewById(R.id.star4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = openOrCreateDatabase("myDB", MODE_PRIVATE, null);
                db.execSQL(String.format(Locale.getDefault(), "INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES('%s',%d,%d)", "https://bit.ly/32F0jdM", 1, 0));
                db.close();
                SharedPreferences myPrefs;
                myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putInt("reviews", 1);
                editor.apply();
                reviewstatus = myPrefs.getInt("reviews", 0);
                revDialog.dismiss();
                showInterstitial();

            }
        });
        viewReview.findViewById(R.id.star5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = openOrCreateDatabase("myDB", MODE_PRIVATE, null);
                db.execSQL(String.format(Locale.getDefault(), "INSERT OR REPLACE INTO notifications(url,clicked,never) VALUES('%s',%d,%d)", "https://bit.ly/32F0jdM", 1, 0));
                db.close();
                SharedPreferences myPrefs;
                myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putInt("reviews", 1);
                editor.apply();
                reviewstatus = myPrefs.getInt("reviews", 0);
                // The top star opens the store listing instead of showing an interstitial.
                Toast.makeText(MainActivity.this, "Please review us on Google Play", Toast.LENGTH_SHORT).show();
                Intent rateintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame"));
                startActivity(rateintent);
                revDialog.dismiss();

            }
        });
        // Runs on every dismissal. When no star was tapped, for example when the dialog is closed
        // with back or a tap outside it, reviews is still 0, so an interstitial is shown.
        revDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                SharedPreferences myPrefs;
                myPrefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
                reviewstatus = myPrefs.getInt("reviews", 0);
                if (reviewstatus != 1) {
                    showInterstitial();
                }

            }
        });
        revDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume replaces the banner with a new one at index 0 of the footer. A banner then
        // exists again after onBackPressed or showMoreGames destroyed the old one.
        IronSource.destroyBanner(mIronSourceBannerLayout);
        mBannerParentLayout.removeView(mIronSourceBannerLayout);
        createAndloadBanner();
        // Forwards the lifecycle to the ad SDK, paired with IronSource.onPause in onPause.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

}
