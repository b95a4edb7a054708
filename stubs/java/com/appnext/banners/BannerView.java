package com.appnext.banners;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view (the SDK is not served): an empty view that loads no ad.
 */
public class BannerView extends View {

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing in this stub, unlike the SDK's banner, which fetches an ad and shows it.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
