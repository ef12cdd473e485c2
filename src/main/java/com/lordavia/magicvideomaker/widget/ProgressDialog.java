/*
 * Horizontal progress dialog that also acts as a ProgressListener, so it can be passed straight to
 * VideoProcessor calls running on a background thread. Each update is posted to a main-looper
 * Handler, so setProgress always runs on the UI thread in the order the updates were posted.
 */
package com.lordavia.magicvideomaker.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lordavia.magicvideomaker.transcode.ProgressListener;

/**
 * 横向进度对话框，0到100。进度由后台线程回调，在主线程更新
 */
public class ProgressDialog extends android.app.ProgressDialog implements ProgressListener {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
    }

    @Override
    public void onProgress(final int progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setProgress(progress);
            }
        });
    }
}
