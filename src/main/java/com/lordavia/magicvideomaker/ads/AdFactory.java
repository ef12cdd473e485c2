/*
 * One shared instance, created with the class, builds BannerView objects bound to the given
 * activity and sized from the given AdSize.
 */
package com.lordavia.magicvideomaker.ads;

import android.app.Activity;

import com.lordavia.common.base.AdConfig;
import com.lordavia.common.base.BannerView;

/**
 * Stand-in for the ad network: it hands out banners that load no ad.
 */
public class AdFactory {
    private static final AdFactory instance = new AdFactory();

    public static AdFactory getInstance() {
        return instance;
    }

    public BannerView createBanner(Activity activity, AdConfig.AdSize adSize, String adUnitId) {
        return new BannerView(activity, adSize);
    }
}
