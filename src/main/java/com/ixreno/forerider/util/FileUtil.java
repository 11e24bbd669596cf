package com.ixreno.forerider.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads back the files kept by {@link DataUtil#loadFile} or picked from the device storage.
 */
public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * The whole file as UTF-8 text, or null when it cannot be read. With isLocal false, name is
     * a file kept under the app's files folder; with isLocal true it is an absolute path.
     */
    public static String readFileStringData(Context context, String name, boolean isLocal) {
        byte[] data = readFileByteData(context, name, isLocal);
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * The whole file as bytes, or null when it cannot be read; name as in readFileStringData.
     */
    public static byte[] readFileByteData(Context context, String name, boolean isLocal) {
        File file = isLocal ? new File(name) : new File(context.getFilesDir(), name);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The size of the file in whole KB (rounded down).
     */
    public static long getFileSize(File file) {
        return file.length() / 1024;
    }
}
