/*
 * Shows a subscription screen where the user picks a yearly or monthly plan and starts a free
 * trial through App.launchBillingFlow, with a muted, looping asset video playing behind it. The
 * two plan cards share the SUB_ID field: each card's listener rewrites it along with the selection
 * state and charge text, and the start button reads it only at tap time. Restore calls
 * App.queryPurchase, and cancel goes to MainActivity and then calls App.showInterstitial. When a
 * purchase event arrives on EventBus, the screen opens MainActivity and closes. The player and the
 * EventBus registration are created in onCreate and released in onDestroy.
 */
package com.evrobex.best_ring_tones.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.evrobex.best_ring_tones.App;
import com.evrobex.best_ring_tones.R;
import com.evrobex.best_ring_tones.manager.PrefManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainSubscriptionActivity extends AppCompatActivity {
    LinearLayout btnSubMonthly;
    LinearLayout btnSubYearly;
    CardView btnStartFreeTrial;
    TextView btnRestore;
    ImageView btnCancel;
    TextView btnPolicy;
    TextView btnTerms;
    /**
     * Product id sent when the start button is tapped; it begins as the yearly id and is
     * overwritten by whichever plan card was tapped last.
     */
    private String SUB_ID = "com.evrobex.best_ring_tones_subscription_yearly_free_trial";
    PlayerView playerView;
    SimpleExoPlayer player;
    TextView tvChargeDetail;
    private PrefManager prf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_subscription);
        // Registering here and unregistering in onDestroy means purchase events are received for
        // the whole life of the activity, delivered on the main thread.
        EventBus.getDefault().register(this);

        btnSubMonthly = findViewById(R.id.btn_sub_monthly);
        btnSubYearly = findViewById(R.id.btn_sub_yearly);
        btnStartFreeTrial = findViewById(R.id.btn_start_free_trial);
        btnRestore = findViewById(R.id.btn_restore);
        btnCancel = findViewById(R.id.btn_cancel);
        btnPolicy = findViewById(R.id.btn_policy);
        btnTerms = findViewById(R.id.btn_terms);
        tvChargeDetail = findViewById(R.id.tv_subscription_charge_detail);

        StyleSpan italic = new StyleSpan(Typeface.ITALIC); // Span to make text italic
        SpannableStringBuilder yearlyChargeDetail = new SpannableStringBuilder(getString(R.string.yearly_charge_detail));
        // Enlarges the first 11 characters to 1.3 times the normal size; setSpan throws
        // IndexOutOfBoundsException if the resource string is shorter than 11 characters.
        yearlyChargeDetail.setSpan(new RelativeSizeSpan(1.3f), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        yearlyChargeDetail.setSpan(italic, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder monthlyChargeDetail = new SpannableStringBuilder(getString(R.string.monthly_charge_detail));
        monthlyChargeDetail.setSpan(new RelativeSizeSpan(1.3f), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        monthlyChargeDetail.setSpan(italic, 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        // Selecting yearly deselects monthly and shrinks it to 97.5% scale, restores yearly to
        // full scale, and swaps in the yearly charge text and product id; the monthly listener
        // mirrors this.
        btnSubYearly.setOnClickListener(v -> {
            btnSubMonthly.setSelected(false);
            btnSubMonthly.setScaleY(0.975f);
            btnSubMonthly.setScaleX(0.975f);
            btnSubYearly.setSelected(true);
            btnSubYearly.setScaleX(1);
            btnSubYearly.setScaleY(1);
            tvChargeDetail.setText(yearlyChargeDetail);
            SUB_ID = "com.evrobex.best_ring_tones_subscription_yearly_free_trial";
        });
        btnSubMonthly.setOnClickListener(v -> {
            btnSubYearly.setSelected(false);
            btnSubYearly.setScaleY(0.975f);
            btnSubYearly.setScaleX(0.975f);
            btnSubMonthly.setSelected(true);
            btnSubMonthly.setScaleX(1);
            btnSubMonthly.setScaleY(1);
            tvChargeDetail.setText(monthlyChargeDetail);
            SUB_ID = "com.evrobex.best_ring_tones_subscription_monthly_free_trial";
        });

        // Runs the yearly listener once, so the screen opens with yearly selected, monthly shrunk
        // and the charge text filled; it must come after both listeners are set.
        btnSubYearly.performClick();

        btnStartFreeTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a one-item list from the current SUB_ID with type "subs", so the billing
                // request always covers exactly the plan last selected.
                List<String> skuList = new ArrayList<>();
                skuList.add(SUB_ID);
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType("subs");
                App.launchBillingFlow(MainSubscriptionActivity.this, params.build());
            }
        });
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is returned here; this screen only leaves on its own when onMessageEvent
                // receives a purchase event.
                App.queryPurchase();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing after starting MainActivity removes this screen from the back stack,
                // so Back from MainActivity does not return to the paywall.
                Intent intent = new Intent(MainSubscriptionActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                App.showInterstitial();
            }
        });


        btnPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The policy URL comes from a string resource; if no app resolves the intent, the
                // tap does nothing.
                intent.setData(Uri.parse(getResources().getString(R.string.policy_privacy_url)));
                // Start an activity only if one can handle the intent
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        btnTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getResources().getString(R.string.sub_terms_url)));
                // Start an activity only if one can handle the intent
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        });
        playerView = findViewById(R.id.video_view);
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        //create the player instance
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(trackSelectionFactory));
        playerView.setUseController(false);
        playerView.setPlayer(player);

        DataSource.Factory dataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return new AssetDataSource(MainSubscriptionActivity.this);
            }
        };

        // Fill resize mode together with crop scaling makes the video cover the whole view without
        // letterboxing; zero volume and REPEAT_MODE_ONE turn it into a silent, endless background.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        player.setVolume(0f);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        //setting data resource to the player
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse("assets:///main_subscription_bg.mp4"));
        player.prepare(mediaSource);
        // Playback starts on its own as soon as preparation finishes, with no user control because
        // the controller is disabled.
        player.setPlayWhenReady(true);
        prf = new PrefManager(getApplicationContext());



    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // Both purchase events get the same handling: open MainActivity and finish this screen.
        // Any other string is ignored.
        if (event.equals("event_purchase_updated")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (event.equals("event_purchase_fetched")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping with reset, then releasing, frees the player's resources, so the player must
        // not be touched after this point; unregistering keeps the bus from holding a destroyed
        // activity.
        player.stop(true);
        player.release();
        EventBus.getDefault().unregister(this);
    }
}
