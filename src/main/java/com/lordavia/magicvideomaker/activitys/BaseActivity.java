/*
 * Base screen that records its own destruction in a flag before the platform's onDestroy runs, so
 * subclasses can check the flag in callbacks that arrive later.
 */
package com.lordavia.magicvideomaker.activitys;

import android.app.Activity;

/**
 * 界面基类
 */
public class BaseActivity extends Activity {
    /**
     * Set once the screen is destroyed, so that results posted by background work skip their
     * view work.
     */
    protected boolean activityDestroyed = false;

    @Override
    protected void onDestroy() {
        activityDestroyed = true;
        super.onDestroy();
    }
}
