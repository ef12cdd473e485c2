/*
 * A plain View whose measured size is always the pixel size of the AdSize given at construction.
 */
package com.lordavia.common.base;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad network's banner: a plain view of its ad size that loads and shows no ad.
 */
public class BannerView extends View {
    private final AdConfig.AdSize adSize;

    public BannerView(Context context, AdConfig.AdSize adSize) {
        super(context);
        this.adSize = adSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are ignored, so a parent's limits never shrink or stretch the view.
        // For example, BANNER at density 2.0 always measures 640 by 100.
        setMeasuredDimension(adSize.getWidth(), adSize.getHeight());
    }

    public void loadAd() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
