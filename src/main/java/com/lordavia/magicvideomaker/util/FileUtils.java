/*
 * File helpers: copying one path onto another, and turning a picked Uri into a file path.
 */
package com.lordavia.magicvideomaker.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    public static void copyFile(String from, String to) throws IOException {
        // REPLACE_EXISTING overwrites any file already at the target.
        Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * 选择的文件的路径：file:的直接取路径，content:的向ContentResolver查询
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Reads only the DATA column. A null cursor or an empty result gives null, and the cursor
        // is closed in finally either way.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
