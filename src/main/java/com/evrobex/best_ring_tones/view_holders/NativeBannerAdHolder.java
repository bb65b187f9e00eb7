/*
 * Holds one native ad row in a RecyclerView, binding the ad's headline, call-to-action, icon,
 * star-rating and advertiser child views to the UnifiedNativeAdView so the ads SDK knows which
 * view shows each asset. It only registers these views and leaves them empty; adView is exposed
 * both as a public field and through getAdView.
 */
package com.evrobex.best_ring_tones.view_holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.evrobex.best_ring_tones.R;

public class NativeBannerAdHolder extends RecyclerView.ViewHolder {

        public UnifiedNativeAdView getAdView() {
            return adView;
        }

        public UnifiedNativeAdView adView;

        public NativeBannerAdHolder(View v) {
            super(v);
            adView = v.findViewById(R.id.ad_view);

            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        }
    }
