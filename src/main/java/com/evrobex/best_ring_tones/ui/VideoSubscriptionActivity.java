/*
 * Shows a second subscription screen with yearly, monthly and weekly plans, a restore button and
 * an option to watch a rewarded video ad. The three plan cards and restore share the activity's
 * onClick, which maps the clicked view id to a product id or to a "Restore" marker. The watch
 * button appears only while the MobileAds rewarded instance reports a loaded ad, and a spinner
 * shows otherwise. This state is checked in onCreate and again on
 * "event_rewarded_video_available". Either purchase event arriving on EventBus closes the screen.
 */
package com.evrobex.best_ring_tones.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.SkuDetailsParams;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.MobileAds;
import com.evrobex.best_ring_tones.App;
import com.evrobex.best_ring_tones.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoSubscriptionActivity extends AppCompatActivity implements View.OnClickListener {

    private CardView btnSubscriptionMonthly;
    private CardView btnSubscriptionWeekly;
    private CardView btnSubscriptionYearly;
    private TextView btnRestore;
    private ImageView btnWatchAds;
    private SpinKitView progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_subscription);
        EventBus.getDefault().register(this);
        btnSubscriptionYearly = findViewById(R.id.btn_sub_yearly);
        btnSubscriptionMonthly = findViewById(R.id.btn_sub_monthly);
        btnSubscriptionWeekly = findViewById(R.id.btn_sub_weekly);
        btnRestore = findViewById(R.id.btn_restore);
        btnWatchAds = findViewById(R.id.iv_play_video_ad);
        progressView = findViewById(R.id.progress_view);

        btnSubscriptionYearly.setOnClickListener(this);
        btnSubscriptionMonthly.setOnClickListener(this);
        btnSubscriptionWeekly.setOnClickListener(this);
        btnRestore.setOnClickListener(this);

        btnWatchAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when an ad is loaded, so a tap during loading does nothing; finish is
                // called right after show.
                if (MobileAds.getRewardedVideoAdInstance(VideoSubscriptionActivity.this).isLoaded()) {
                    MobileAds.getRewardedVideoAdInstance(VideoSubscriptionActivity.this).show();
                    finish();
                }
            }
        });
        updateWatchButtonStatus();
    }

    /**
     * Toggles between spinner and button; INVISIBLE keeps both views' layout space, so the screen
     * does not shift when the ad loads.
     */
    private void updateWatchButtonStatus() {
        if (MobileAds.getRewardedVideoAdInstance(this).isLoaded()) {
            progressView.setVisibility(View.INVISIBLE);
            btnWatchAds.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.VISIBLE);
            btnWatchAds.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        String SUB_ID = "";
        switch (v.getId()) {
            case R.id.btn_sub_yearly:
                SUB_ID = "com.evrobex.best_ring_tones_subscription_yearly";
                break;
            case R.id.btn_sub_monthly:
                SUB_ID = "com.evrobex.best_ring_tones_subscription_monthly";
                break;
            case R.id.btn_sub_weekly:
                SUB_ID = "com.evrobex.best_ring_tones_subscription_weekly";
                break;
            case R.id.btn_restore:
                // "Restore" is a marker rather than a product id; it sends the click to
                // App.queryPurchase instead of the billing flow.
                SUB_ID = "Restore";
                break;
            default:
                break;
        }
        if (SUB_ID.equals("Restore")) {
            App.queryPurchase();
        } else {
            List<String> skuList = new ArrayList<>();
            skuList.add(SUB_ID);
            // A one-item "subs" query for the chosen plan, passed with this activity to
            // App.launchBillingFlow.
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("subs");
            App.launchBillingFlow(this, params.build());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event.equals("event_rewarded_video_available")) {
            updateWatchButtonStatus();
        } else if (event.equals("event_watched_video")) {
        } else if (event.equals("event_purchase_fetched")) {
            // Both purchase events close this screen and return to whatever opened it.
            finish();
        } else if (event.equals("event_purchase_updated")) {
            finish();
        }
    }

}
