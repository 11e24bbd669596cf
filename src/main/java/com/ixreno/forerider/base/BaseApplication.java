package com.ixreno.forerider.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixreno.forerider.bean.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state: the screens to close together, the screen on top, and the flags the
 * screens share. The flags are volatile because timer threads read them.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    /** Screens registered by the base activities, finished together by clearActivities/exit. */
    private final List<Activity> activityList = new ArrayList<Activity>();
    /** The resumed activity, or null between a pause and the next resume. */
    private volatile Activity resumedActivity;

    private volatile boolean GPSmode = false;
    private volatile boolean prompt = false;
    private volatile Device mDevice;
    private volatile boolean autoClose = false;
    private volatile boolean inFault = false;
    private volatile boolean inBMS = false;
    private volatile boolean inUpdate = false;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumedActivity == activity) {
                    resumedActivity = null;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activityList.remove(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    /**
     * Finishes every registered screen. A screen started just before this call registers only in
     * its own onCreate, so it stays.
     */
    public void clearActivities() {
        for (Activity activity : new ArrayList<Activity>(activityList)) {
            activity.finish();
        }
        activityList.clear();
    }

    /**
     * Ends the app the Android way: every screen is finished, and the process is left to the
     * system (it is not killed).
     */
    public void exit() {
        clearActivities();
    }

    /** The activity that is resumed now, readable from any thread. */
    public Activity getResumedActivity() {
        return resumedActivity;
    }

    public boolean isGPSmode() {
        return GPSmode;
    }

    public void setGPSmode(boolean GPSmode) {
        this.GPSmode = GPSmode;
    }

    public boolean isPrompt() {
        return prompt;
    }

    public void setPrompt(boolean prompt) {
        this.prompt = prompt;
    }

    public Device getmDevice() {
        return mDevice;
    }

    public void setmDevice(Device mDevice) {
        this.mDevice = mDevice;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
    }

    public boolean isInFault() {
        return inFault;
    }

    public void setInFault(boolean inFault) {
        this.inFault = inFault;
    }

    public boolean isInBMS() {
        return inBMS;
    }

    public void setInBMS(boolean inBMS) {
        this.inBMS = inBMS;
    }

    public boolean isInUpdate() {
        return inUpdate;
    }

    public void setInUpdate(boolean inUpdate) {
        this.inUpdate = inUpdate;
    }
}
