package com.ixreno.forerider.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads of the files the app reads back through {@link FileUtil}: the settings files
 * (SettingListActivity) and the controller firmware (UpdateControllerActivity).
 */
public class DataUtil {
    private static final String TAG = DataUtil.class.getSimpleName();

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;

    private static final int COMPLETE = 0;
    private static final int NOT_FOUND = 1;
    private static final int TIME_OUT = 2;
    private static final int FAILED = 3;

    /**
     * Downloads url on a background thread and keeps it as fileName under the app's files
     * folder, where FileUtil.read...(context, fileName, false) finds it. The outcome is
     * reported once, on the main thread. A broken download leaves no partial file.
     */
    public static void loadFile(Context context, final String url, final String fileName,
                                final HttpTools.onExceptionListener listener) {
        final File file = new File(context.getFilesDir(), fileName);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = download(url, file);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (result) {
                            case COMPLETE:
                                listener.onComplete();
                                break;
                            case NOT_FOUND:
                                listener.onNotFoundException();
                                break;
                            case TIME_OUT:
                                listener.onTimeOutException();
                                break;
                            default:
                                listener.onException();
                                break;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns COMPLETE when the file was written, NOT_FOUND on a 404, TIME_OUT when connecting
     * or reading timed out, FAILED on anything else (another status, a broken connection).
     */
    private static int download(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                return NOT_FOUND;
            } else if (code != HttpURLConnection.HTTP_OK) {
                return FAILED;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            return COMPLETE;
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "timeout: " + url, e);
            file.delete();
            return TIME_OUT;
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + url, e);
            file.delete();
            return FAILED;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
