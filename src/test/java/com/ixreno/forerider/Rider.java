package com.ixreno.forerider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.ixreno.forerider.activity.MainActivity;
import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.foreriderPro.R;
import com.ixreno.stubs.BikeStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/** What a rider does to reach each screen, shared by the tests: the app joined as it runs. */
public final class Rider {

    public static final String NAME = "L1234-ABCD";
    public static final String ADDRESS = "00:11:22:33:44:55";
    /** Worked from the last four characters of NAME by the password rule. */
    public static final String PASSWORD = "970460";

    /** The screens opened in this test: their timers run on real threads until they are destroyed. */
    private static final List<Activity> opened = new ArrayList<>();

    private Rider() {
    }

    /** Destroys every screen the test opened, newest first, so no timer reaches the next test. */
    public static void close() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).isDestroyed()) {
                try {
                    ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(opened.get(i));
                } catch (RuntimeException e) {
                    // a screen whose link the test already took down
                }
            }
        }
        opened.clear();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Timers and executors run on real threads: runs the main looper until the condition holds,
     * for at most this long. False when it never did.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idleFor(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Builds and shows the screen the intent names, as Android would. */
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
            opened.add(activity);
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the next screen that {@code from} started (system screens passed over), or null. */
    public static <T extends Activity> T next(Activity from) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) return open(intent);
        }
        return null;
    }

    /** The launcher start; the first-start notice, when shown, is agreed to. */
    public static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone has Bluetooth LE, as the app requires.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null && notice.isShowing() && notice.findViewById(R.id.bt_agree) != null) {
            notice.findViewById(R.id.bt_agree).performClick();
            idle();
        }
        return main;
    }

    /** Start with the bike advertising, let the scan find it, give the password: the dashboard. */
    public static MonitorActivity rideOverBluetooth(BikeStandIn bike) {
        bike.advertise();
        MainActivity main = launch();
        idleFor(3500);
        Activity connect = next(main);
        ((TextView) connect.findViewById(R.id.et_password)).setText(PASSWORD);
        connect.findViewById(R.id.tv_connect).performClick();
        MonitorActivity monitor = next(connect);
        idleFor(500);
        return monitor;
    }
}
