package com.ixreno.forerider.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.helper.SharePreferencesHelper;
import com.ixreno.forerider.model.SettingValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions of the link's bytes, display helpers and the per-device settings store.
 */
public class CustomUtil {

    private static final String TAG = CustomUtil.class.getSimpleName();
    private static final String PREFS = "ForceRiderSharedPreferences_v1";
    /** Prefix of the preference that keeps one device's settings. */
    private static final String SETTINGS_KEY = "bluetooth_data_";
    private static final double MILES_PER_KM = 0.621371;

    /**
     * One byte as two lower-case hex digits; only the low 8 bits count, so negative bytes work.
     */
    public static String byteToString(int b) {
        return String.format("%02x", b & 0xff);
    }

    /**
     * The bytes as ASCII text, for the module's AT replies.
     */
    public static String bytetoString(byte[] b) {
        return new String(b, Charset.forName("US-ASCII"));
    }

    /**
     * The bytes as lower-case hex, two digits each, no separators.
     */
    public static String byte2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte value : b) {
            sb.append(byteToString(value));
        }
        return sb.toString();
    }

    /**
     * Hex text (either case) to bytes. Surrounding white space, such as the "\r" a CRLF file
     * leaves on each line, is ignored.
     */
    public static byte[] HexString2Bytes(String hex) {
        String s = hex.trim();
        byte[] result = new byte[s.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return result;
    }

    /**
     * Each byte as an unsigned value 0..255.
     */
    public static int[] hexByte2byte(byte[] b) {
        int[] result = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            result[i] = b[i] & 0xff;
        }
        return result;
    }

    public static void logArray(int[] array) {
        Log.d(TAG, Arrays.toString(array));
    }

    public static double km2mi(double km) {
        return km * MILES_PER_KM;
    }

    /**
     * Rounds half up to one decimal, e.g. 12.2999 (a sum of 0.1 steps) gives 12.3.
     */
    public static double formatDouble(double value) {
        return new BigDecimal(Double.toString(value)).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * A short vibration for a button press, unless vibration is switched off in the settings.
     */
    public static void showVibrator(Context context) {
        if (!SharePreferencesHelper.getDataBoolean(context, PREFS, "setting_vibration", true)) {
            return;
        }
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(50);
        }
    }

    /**
     * Sets the list's height to the sum of its rows, so a list inside a scrolling view shows all
     * of them.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    /**
     * Keeps a copy of the current settings (BluetoothData.settingValue) under the device name.
     * Called from timer threads too; a failure is logged and the next save tries again.
     */
    public static void saveBluetoothData(Context context, String deviceName) {
        SettingValue settingValue = BluetoothData.settingValue;
        if (settingValue == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(settingValue);
            out.close();
            SharePreferencesHelper.saveData(context, PREFS, SETTINGS_KEY + deviceName,
                    Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            Log.e(TAG, "cannot save the settings of " + deviceName, e);
        }
    }

    /**
     * @return the settings kept for the device name, or null if none are kept
     */
    public static SettingValue getBluetoothData(Context context, String deviceName) {
        String data = SharePreferencesHelper.getDataString(context, PREFS, SETTINGS_KEY + deviceName, null);
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            try {
                return (SettingValue) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the settings of " + deviceName, e);
            return null;
        }
    }

    /**
     * Settings for a device that has none kept yet.
     */
    public static SettingValue defaultValue() {
        return new SettingValue();
    }

    /**
     * True while the given screen is the resumed one. Safe to call from any thread.
     */
    public static boolean isForeground(Context context) {
        return context != null && BaseApplication.getInstance().getResumedActivity() == context;
    }

    /**
     * Elapsed time as "HH:mm:ss".
     */
    public static String showTimeCount(long elapsedMillis) {
        long seconds = elapsedMillis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The app's version code as text.
     */
    public static String getVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return "";
        }
    }

    public static int getDisPlayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Applies the language chosen in the settings (en, de, cn, tw) to the screen and the app.
     * Without a choice the system language stays.
     */
    public static void switchLanguage(Activity activity) {
        String language = SharePreferencesHelper.getDataString(activity, PREFS, "setting_language", null);
        Locale locale;
        if ("en".equals(language)) {
            locale = Locale.ENGLISH;
        } else if ("de".equals(language)) {
            locale = Locale.GERMAN;
        } else if ("cn".equals(language)) {
            locale = Locale.CHINA;
        } else if ("tw".equals(language)) {
            locale = Locale.TAIWAN;
        } else {
            return;
        }
        applyLocale(activity.getResources(), locale);
        applyLocale(activity.getApplicationContext().getResources(), locale);
    }

    private static void applyLocale(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * @param brightness 0..1, the window's own screen brightness
     */
    public static void setScreenBrightness(Activity activity, float brightness) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.screenBrightness = brightness;
        activity.getWindow().setAttributes(params);
    }

    public static boolean isNotBlank(String text) {
        return text != null && text.trim().length() > 0;
    }

    /**
     * The current date and time, e.g. "2024-05-01 14:03:22".
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
