/*
 * Holds ad settings. AdSize gives a banner's size in pixels, converted from dp when the enum is
 * first loaded, and BannerView reads that size when it measures itself.
 */
package com.lordavia.common.base;

import android.content.res.Resources;

/**
 * Stand-in for the ad service's settings: no ad network is reached here. An AdSize holds a
 * banner's size in pixels.
 */
public class AdConfig {
    public enum AdSize {
        BANNER(320, 50);

        private int width, height;

        /**
         * Uses the system display density once, at class initialisation. For example, a density of
         * 2.0 turns BANNER into 640 by 100 pixels. The setters change the one shared constant, so
         * every user of that size sees the change.
         */
        AdSize(int widthDp, int heightDp) {
            float density = Resources.getSystem().getDisplayMetrics().density;
            width = Math.round(widthDp * density);
            height = Math.round(heightDp * density);
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
