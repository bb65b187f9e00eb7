/*
 * Sets up Play Billing and two AdMob ad types once, when the process starts, and offers static
 * helpers that paywall screens call to start a subscription purchase, check for an owned
 * subscription, or show an interstitial. The static billingClient and interstitialAd are only
 * assigned in onCreate, so the helpers rely on it having run first. Purchase results and
 * rewarded-video callbacks arrive on this object and are passed on as fixed strings posted to
 * EventBus's default bus. Both ad types load another ad after one is closed, so a later show can
 * find one ready.
 */
package com.evrobex.best_ring_tones;

import android.app.Activity;
import android.app.Application;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/** Runs billing and ads for the screens, which hear of them as String events on EventBus. */
public class App extends Application implements PurchasesUpdatedListener, RewardedVideoAdListener {
    /**
     * Static so the static helpers can reach it and a test can swap in a mock; it stays null until
     * onCreate assigns it.
     */
    static BillingClient billingClient;
    /**
     * Static for the same reason, and likewise replaced by a mock in tests.
     */
    static InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering this object as the listener routes every purchase flow's outcome to
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        MobileAds.initialize(this);
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loads the next ad as soon as one is dismissed, so the next showInterstitial call
                // can find it loaded.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        // First load; onRewardedVideoAdClosed starts each later one.
        loadRewardedVideoAd();
    }

    /**
     * Looks up product details for the given params, then opens the purchase screen for only the
     * first returned product. A non-OK answer or an empty or null list ends the call silently. The
     * outcome arrives later in onPurchasesUpdated, not here.
     */
    public static void launchBillingFlow(Activity activity, SkuDetailsParams params) {
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build());
            }
        });
    }

    public static void queryPurchase() {
        // Only subscriptions are queried; one-time products are not looked at.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                return;
            }
            // Posts at most one event, on the first purchase in the PURCHASED state; pending
            // purchases are skipped, and no event is posted when nothing qualifies.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    EventBus.getDefault().post("event_purchase_fetched");
                    return;
                }
            }
        });
    }

    public static void showInterstitial() {
        // If no ad is loaded, nothing is shown, and no load is started here.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /** Unacknowledged subscriptions are refunded, so each new purchase is acknowledged here. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed flow, or a null list, returns without acknowledging anything or
        // posting an event.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases and purchases already acknowledged are skipped.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), result -> {
                });
            }
        }
        // Posted once for every OK update, even if nothing was acknowledged. Because
        // acknowledgement is asynchronous, this event can arrive before it completes.
        EventBus.getDefault().post("event_purchase_updated");
    }

    private void loadRewardedVideoAd() {
        rewardedVideoAd.loadAd(getString(R.string.rewarded_video_ad_unit_id), new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Lets a screen reveal its watch control once a video is ready.
        EventBus.getDefault().post("event_rewarded_video_available");
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Sent when the viewer earns the reward, as distinct from merely closing the video.
        EventBus.getDefault().post("event_watched_video");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Each video can be shown only once, so the next one is loaded as soon as this one is
        // dismissed.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }
}
