/*
 * Provides the app's directories and registers saved files with the media scanner. Each getter
 * calls mkdirs before returning its folder. The cache and temp folders sit under the app's cache
 * directory, and the output folder sits under the public Movies folder.
 */
package com.lordavia.magicvideomaker.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.lordavia.magicvideomaker.application.MagicVideoMakerApp;

import java.io.File;

/**
 * 文件目录
 */
public class FileStorage {

    /**
     * 处理中的视频和帧缓存
     */
    public static File getCacheDir(Context context) {
        return folder(new File(context.getCacheDir(), "video"));
    }

    /**
     * 保存时的临时文件
     */
    public static File getTempDir(Context context) {
        return folder(new File(context.getCacheDir(), "temp"));
    }

    /**
     * 保存好的视频
     */
    public static File getOutputDir() {
        return folder(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ReverseVideoMaker"));
    }

    /**
     * 通知媒体库扫描保存好的文件
     */
    public static void notifySaved(File file) {
        // Uses the application instance as the Context, so callers need no activity. No MIME types
        // and no callback are passed.
        MediaScannerConnection.scanFile(MagicVideoMakerApp.getInstance(), new String[]{file.getAbsolutePath()}, null, null);
    }

    private static File folder(File folder) {
        folder.mkdirs();
        return folder;
    }
}
