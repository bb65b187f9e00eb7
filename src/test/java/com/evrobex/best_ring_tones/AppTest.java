/*
 * Robolectric tests drive the paywall screens and App end to end. Before each activity is built, a
 * Mockito BillingClient is put into App's static field. The mock answers every product lookup with
 * one subscription detail and records the SKUs asked for. It turns every launchBillingFlow into an
 * immediate paid, unacknowledged purchase handed to App.onPurchasesUpdated, and answers
 * subscription queries with whatever the owned field holds at that moment. Tests click views, then
 * check the requested SKUs, acknowledgements, started activities and finishing state. Other tests
 * cover interstitial gating, browser links, the muted background player, the rewarded-video
 * button, the native ad holder and MainActivity's navigation.
 */
package com.evrobex.best_ring_tones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.*;
import com.evrobex.best_ring_tones.ui.*;
import com.evrobex.best_ring_tones.view_holders.NativeBannerAdHolder;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Only here may billing answer paid (a mock in App's place) and an ad be loaded. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Robolectric builds the manifest's Application class and runs its onCreate, so this cast
     * holds and App's real clients already exist before setUp replaces billing.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    private final BillingClient billing = mock(BillingClient.class);
    /**
     * Collects SKUs across every lookup in one test, in click order.
     */
    private final List<String> askedSkus = new ArrayList<>();
    /**
     * Read inside the stub at call time, so reassigning it mid-test changes what the next restore
     * sees.
     */
    private List<Purchase> owned = List.of();
    private MainSubscriptionActivity mainPaywall;
    private VideoSubscriptionActivity videoPaywall;

    @Before
    public void setUp() throws Exception {
        // Must come before the activities are built and clicked, or they would reach the real
        // client made in App.onCreate.
        App.billingClient = billing;
        // Its product id is never checked; tests assert only on the SKUs that were requested.
        SkuDetails details = new SkuDetails("{\"productId\":\"sku\",\"type\":\"subs\"}");
        doAnswer(call -> {
            SkuDetailsParams params = call.getArgument(0);
            // Every plan on both paywalls must ask for subscription products.
            assertEquals("subs", params.getSkuType());
            askedSkus.addAll(params.getSkusList());
            // Answers synchronously, so one click runs the whole lookup-then-launch chain before
            // the test's assertions.
            call.<SkuDetailsResponseListener>getArgument(1).onSkuDetailsResponse(result(0), List.of(details));
            return null;
        }).when(billing).querySkuDetailsAsync(any(), any());
        doAnswer(call -> {
            // Stands in for a user completing payment. The update reaches App before
            // launchBillingFlow returns, so the EventBus event fires during the click.
            app.onPurchasesUpdated(result(0), List.of(paid()));
            return result(0);
        }).when(billing).launchBillingFlow(any(), any());
        doAnswer(call -> {
            call.<PurchasesResponseListener>getArgument(1).onQueryPurchasesResponse(result(0), owned);
            return null;
        }).when(billing).queryPurchasesAsync(eq("subs"), any());
        // Both paywalls stay alive together, so a test can check that one purchase event finishes
        // each of them.
        mainPaywall = Robolectric.buildActivity(MainSubscriptionActivity.class).setup().get();
        videoPaywall = Robolectric.buildActivity(VideoSubscriptionActivity.class).setup().get();
    }

    /**
     * Code 0 is BillingResponseCode.OK.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static Purchase paid() throws Exception {
        // No purchaseState key, which the tests expect App to treat as PURCHASED. acknowledged
        // false makes App acknowledge it, using token as the purchase token.
        return new Purchase("{\"purchaseToken\":\"token\",\"acknowledged\":false}", "");
    }

    /**
     * Robolectric pops the oldest started intent, so successive calls see successive starts; with
     * none started, this throws.
     */
    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Passing here shows one purchase event ends both paywalls and sends the main one on to
     * MainActivity.
     */
    private void assertPaidAndLeft() {
        assertEquals(MainActivity.class.getName(), nextStarted(mainPaywall));
        assertTrue(mainPaywall.isFinishing());
        assertTrue(videoPaywall.isFinishing());
    }

    @Test
    public void launcherOpensMainPaywallOnYearlyPlan() throws Exception {
        // Resolving through the package manager checks which activity the manifest marks as
        // launcher, rather than naming the class.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        assertTrue(activity instanceof MainSubscriptionActivity);
        assertTrue(activity.findViewById(R.id.btn_sub_yearly).isSelected());
        assertFalse(activity.findViewById(R.id.btn_sub_monthly).isSelected());
        assertEquals(app.getString(R.string.yearly_charge_detail),
                ((TextView) activity.findViewById(R.id.tv_subscription_charge_detail)).getText().toString());
    }

    @Test
    public void freeTrialBuysTheChosenPlanAndLeavesBothPaywalls() {
        // The first click buys the preselected yearly trial. After switching to monthly, the
        // second buys that, giving two lookups, two flows and two acknowledgements, in that order.
        mainPaywall.findViewById(R.id.btn_start_free_trial).performClick();
        mainPaywall.findViewById(R.id.btn_sub_monthly).performClick();
        mainPaywall.findViewById(R.id.btn_start_free_trial).performClick();

        assertEquals(List.of("com.evrobex.best_ring_tones_subscription_yearly_free_trial",
                "com.evrobex.best_ring_tones_subscription_monthly_free_trial"), askedSkus);
        verify(billing, times(2)).launchBillingFlow(eq(mainPaywall), any());
        verify(billing, times(2)).acknowledgePurchase(
                argThat(params -> params.getPurchaseToken().equals("token")), any());
        // Only the first started intent is read, but both purchases start the same activity.
        assertPaidAndLeft();
    }

    @Test
    public void videoPaywallPlansAskForTheirOwnProducts() {
        // These plans use SKUs without the free-trial suffix that the main paywall's plans carry.
        videoPaywall.findViewById(R.id.btn_sub_yearly).performClick();
        videoPaywall.findViewById(R.id.btn_sub_monthly).performClick();
        videoPaywall.findViewById(R.id.btn_sub_weekly).performClick();

        assertEquals(List.of("com.evrobex.best_ring_tones_subscription_yearly",
                "com.evrobex.best_ring_tones_subscription_monthly",
                "com.evrobex.best_ring_tones_subscription_weekly"), askedSkus);
        verify(billing, times(3)).launchBillingFlow(eq(videoPaywall), any());
    }

    @Test
    public void restoreWithAPurchaseLeavesBothPaywalls() throws Exception {
        owned = List.of(paid());
        videoPaywall.findViewById(R.id.btn_restore).performClick();

        // Restoring must only query existing purchases, never start a new one.
        verify(billing, never()).launchBillingFlow(any(), any());
        assertPaidAndLeft();
    }

    @Test
    public void restoreWithNoneOrPendingAndFailedPurchasesStayOnBothPaywalls() throws Exception {
        // First restore: owned is empty. Second: state 4 is pending, which App skips. Then a
        // user-cancelled update is rejected before its purchase is looked at, so nothing is
        // acknowledged and neither screen leaves.
        mainPaywall.findViewById(R.id.btn_restore).performClick();
        owned = List.of(new Purchase("{\"purchaseState\":4}", ""));
        mainPaywall.findViewById(R.id.btn_restore).performClick();
        app.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), List.of(paid()));

        verify(billing, never()).acknowledgePurchase(any(), any());
        assertFalse(mainPaywall.isFinishing());
        assertFalse(videoPaywall.isFinishing());
    }

    @Test
    public void cancelGoesToMainActivityAndShowsTheLoadedInterstitial() {
        // A fresh mock reports isLoaded false by default, so the next line must show nothing.
        App.interstitialAd = mock(InterstitialAd.class);
        App.showInterstitial();
        verify(App.interstitialAd, never()).show();
        // Once the mock reports a loaded ad, the cancel button is expected to reach
        // showInterstitial and show it.
        when(App.interstitialAd.isLoaded()).thenReturn(true);
        mainPaywall.findViewById(R.id.btn_cancel).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(mainPaywall));
        assertTrue(mainPaywall.isFinishing());
        verify(App.interstitialAd).show();
    }

    @Test
    public void policyAndTermsOpenInABrowserOnlyWhenOneResolves() {
        // Nothing resolves the URL yet, so the click must start no activity; the screen checks for
        // a handler first.
        mainPaywall.findViewById(R.id.btn_policy).performClick();
        assertNull(shadowOf(mainPaywall).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Each pair is a button id and the string resource holding the URL it should open.
        for (int[] link : new int[][] {{R.id.btn_policy, R.string.policy_privacy_url}, {R.id.btn_terms, R.string.sub_terms_url}}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(link[1])));
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
            mainPaywall.findViewById(link[0]).performClick();
            // filterEquals compares action, data, type, class and categories but not extras.
            assertTrue(view.filterEquals(shadowOf(mainPaywall).getNextStartedActivity()));
        }
    }

    @Test
    public void backgroundVideoLoopsTheAssetClipMutedUntilDestroyed() throws Exception {
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) mainPaywall.findViewById(R.id.video_view)).getPlayer();
        // The player prepares on its own playback thread, so real sleeps alternate with
        // main-looper idling. The loop stops after 200 rounds even if the player never becomes
        // ready, which the assertions then catch.
        for (int i = 0; i < 200 && player.getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(10); // the clip loads on a real thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals("assets:///main_subscription_bg.mp4", player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertTrue(player.getPlayWhenReady());

        // Captured before recreate destroys the activity; releasing the player should end this
        // thread.
        Thread playback = player.getPlaybackLooper().getThread();
        mainPaywall.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The timeout keeps a thread that never stops from hanging the test; the assertion after
        // it fails instead.
        playback.join(5000);
        assertFalse(playback.isAlive());
    }

    @Test
    public void watchButtonShowsOnlyWhenTheRewardedVideoIsLoaded() {
        View watch = videoPaywall.findViewById(R.id.iv_play_video_ad);
        View spinner = videoPaywall.findViewById(R.id.progress_view);
        // Before any load event, the spinner shows and the watch button is hidden.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, watch.getVisibility());

        RewardedVideoAd loaded = mock(RewardedVideoAd.class);
        when(loaded.isLoaded()).thenReturn(true);
        // Inside this block, the screen's lookup of the rewarded instance for this activity
        // returns the loaded mock. The static mock ends when the block closes, so the click stays
        // inside it.
        try (MockedStatic<MobileAds> ads = mockStatic(MobileAds.class)) {
            ads.when(() -> MobileAds.getRewardedVideoAdInstance(videoPaywall)).thenReturn(loaded);
            // Calls the listener directly, as if the SDK had finished loading, so the EventBus
            // event reaches the screen.
            app.onRewardedVideoAdLoaded();
            assertEquals(View.INVISIBLE, spinner.getVisibility());
            assertEquals(View.VISIBLE, watch.getVisibility());
            watch.performClick();
        }
        verify(loaded).show();
        // Showing the video also closes the paywall.
        assertTrue(videoPaywall.isFinishing());
    }

    @Test
    public void nativeAdHolderRegistersTheAssetViews() {
        View item = LayoutInflater.from(app).inflate(R.layout.item_native_banner_ad, null);
        // The holder must bind each child view into the matching asset slot of the ad view, which
        // the identity checks below confirm.
        UnifiedNativeAdView adView = new NativeBannerAdHolder(item).getAdView();

        assertSame(item.findViewById(R.id.ad_headline), adView.getHeadlineView());
        assertSame(item.findViewById(R.id.ad_call_to_action), adView.getCallToActionView());
        assertSame(item.findViewById(R.id.ad_icon), adView.getIconView());
        assertSame(item.findViewById(R.id.ad_stars), adView.getStarRatingView());
        assertSame(item.findViewById(R.id.ad_advertiser), adView.getAdvertiserView());
    }

    @Test
    public void mainActivityOpensTheVideoPaywall() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_subscribe).performClick();

        assertEquals(VideoSubscriptionActivity.class.getName(), nextStarted(main));
    }
}
