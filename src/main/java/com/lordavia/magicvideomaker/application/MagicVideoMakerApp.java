/*
 * Application class that stores itself in a static field in onCreate. Code without a Context, such
 * as FileStorage and VideoProcessor, can then reach resources and directories.
 */
package com.lordavia.magicvideomaker.application;

import android.app.Application;
import android.content.res.Configuration;

public class MagicVideoMakerApp extends Application {
    private static MagicVideoMakerApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MagicVideoMakerApp getInstance() {
        return instance;
    }

    /**
     * 是否大屏（large及以上）
     */
    public static boolean isLargeScreen() {
        // Masks out the size bits of screenLayout. Large and xlarge screens pass the check; normal
        // and small screens do not.
        int size = instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
