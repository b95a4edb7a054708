package com.appnext.ads.interstitial;

import android.content.Context;

/**
 * Stand-in for the ad SDK's interstitial (the SDK is not served): it loads no ad, so it is never
 * loaded and never shows.
 */
public class Interstitial {

    public Interstitial(Context context) {
    }

    public void loadAd() {
    }

    /**
     * Always false in this stub, unlike the SDK, whose interstitial reports true once loadAd has
     * fetched an ad.
     */
    public boolean isAdLoaded() {
        return false;
    }

    public void showAd() {
    }
}
