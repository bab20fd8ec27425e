/*
 * Shows an exit confirmation screen with a rectangle ad banner and four tappable areas. onCreate
 * starts the ad SDK, which also creates the banner and begins loading it into the banner_mrec
 * container, and then wires all four views to onClick. The txtYes button sends result code 1
 * through a ResultReceiver the caller must put in the launching intent under "activityexit", txtNo
 * only closes the screen, lyRate opens the store listing and lyShare starts newHomepage. The back
 * key is swallowed, so only these views close the screen, and onResume and onPause pass the
 * lifecycle on to the ad SDK.
 */
package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

public class ExitActivity extends AppCompatActivity implements View.OnClickListener, ImpressionDataListener {
    private final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
    LinearLayout txtYes,txtNo,lyRate,lyShare;
    ImageView imgBanner;
    private final String TAG = "MyExitActivity";
    private IronSourceBannerLayout mIronSourceBannerLayout;
    private FrameLayout mBannerParentLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story_exit);

        IntegrationHelper.validateIntegration(this);
        // Must run after setContentView, because initIronSource looks up banner_mrec in this
        // layout.
        startIronSourceInitTask();

            txtYes = findViewById(R.id.txtYes);
            txtNo = findViewById(R.id.txtNo);
            lyRate = findViewById(R.id.lyRate);
            lyShare = findViewById(R.id.lyShare);
        // bind dereferences all four views, so the layout must contain every one of these ids.
        bind();
    }

    private void startIronSourceInitTask() {

        // The advertiser id doubles as the SDK user id, so impressions are reported under it.
        initIronSource(APP_KEY, IronSource.getAdvertiserId(this));

        IronSource.getAdvertiserId(this);
        IronSource.shouldTrackNetworkState(this, true);
    }

    /**
     * Order matters here: the impression listener and user id are set before init, and the banner
     * container must be found before createAndloadBanner adds the banner to it.
     */
    private void initIronSource(String app_key, String userId) {
        IronSource.addImpressionDataListener(this);// Set the user id.
        IronSource.setUserId(userId);

        // Init IronSource SDK with this Activity.
        IronSource.init(this, app_key);
        mBannerParentLayout = findViewById(R.id.banner_mrec); // to be used by createBanner method
        createAndloadBanner();
    }

    /**
     * Builds a RECTANGLE banner and adds it at index 0 so it is drawn beneath any other children
     * of the container. It then attaches a listener and starts loading under the placement name
     * "ExitScreen".
     */
    private void createAndloadBanner() {
        // Create an IronSourceBanner instance
        mIronSourceBannerLayout = IronSource.createBanner(this, ISBannerSize.RECTANGLE);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mBannerParentLayout.addView(mIronSourceBannerLayout, 0, layoutParams);

        if (mIronSourceBannerLayout != null) {
            // set the banner listener
            mIronSourceBannerLayout.setBannerListener(new BannerListener() {
                @Override
                public void onBannerAdLoaded() {
                    Log.d(TAG, "onBannerAdLoaded");
                    // The container is shown only after a successful load. A failed load just
                    // logs, leaving the visibility the layout set.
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

            IronSource.loadBanner(mIronSourceBannerLayout, "ExitScreen");
        } else
            Toast.makeText(this, "IronSource.createBanner returned null", Toast.LENGTH_LONG).show();
    }
    /**
     * All four views share this activity as their listener, and onClick tells them apart by view
     * id.
     */
    private void bind() {
        txtNo.setOnClickListener(this);
        txtYes.setOnClickListener(this);
        lyRate.setOnClickListener(this);
        lyShare.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.txtNo:
                // The banner is destroyed before finishing, so the ad view is released together
                // with the screen.
                IronSource.destroyBanner(mIronSourceBannerLayout);
                this.finish();
                break;
            case R.id.txtYes:
                // Code 1 with an empty bundle is the only signal sent back, and what it means is
                // left to the caller.
                ResultReceiver receiver = getIntent().getParcelableExtra("activityexit");
                receiver.send(1, new Bundle());
                this.finish();
                break;
            case R.id.lyRate:
                rate_us();
                break;
            case R.id.lyShare:
                IronSource.destroyBanner(mIronSourceBannerLayout);
                // Opens newHomepage as a fresh screen instead of returning a result, then closes
                // this one.
                Intent home = new Intent(getApplicationContext(), newHomepage.class);
                startActivity(home);
                finish();
                break;
        }
    }

    /**
     * Tries the market: link for this app's package first. If no app can handle it, the
     * ActivityNotFoundException falls back to the store's web page.
     */
    private void rate_us() {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // Open the store outside this app's back stack.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }
    /**
     * True only when an active network exists and is connected or connecting. It is false when no
     * network is active.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad SDK is told about resume and pause so it can follow which activity is in the
        // foreground.
        IronSource.onResume(this);
    }



    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }
    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {
        // Null impression data is ignored, and anything else is only logged.
        if (impressionData != null)
            Log.d(TAG, "onImpressionSuccess " + impressionData);
    }
}
