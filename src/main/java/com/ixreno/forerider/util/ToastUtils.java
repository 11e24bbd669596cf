/*
 * Shows a long or short toast from any thread: both public methods pass to show, which takes the
 * application context and shows the toast at once on the main thread or posts it there from any
 * other thread.
 */
package com.ixreno.forerider.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that any thread may ask for: off the main thread they are posted to it.
 */
public class ToastUtils {

    public static void TextToast(Context context, String text) {
        show(context, text, Toast.LENGTH_LONG);
    }

    public static void ShortTextToast(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    private static void show(Context context, final String text, final int duration) {
        // The application context outlives the caller's activity, so the posted runnable still has
        // a valid context when it runs later.
        final Context appContext = context.getApplicationContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, text, duration).show();
                }
            });
        }
    }
}
