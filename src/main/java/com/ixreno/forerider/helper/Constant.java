package com.ixreno.forerider.helper;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * App-wide values.
 */
public class Constant {

    /** The screen that was set up last; held weakly so a closed screen can be collected. */
    private static WeakReference<Context> currentContext = new WeakReference<Context>(null);

    public static void setCurrentContext(Context context) {
        currentContext = new WeakReference<Context>(context);
    }
}
