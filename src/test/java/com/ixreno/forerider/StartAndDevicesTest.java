package com.ixreno.forerider;

import static com.ixreno.forerider.Rider.idle;
import static com.ixreno.forerider.Rider.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreno.forerider.activity.DeviceConnectActivity;
import com.ixreno.forerider.activity.MainActivity;
import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.activity.WebViewActivity;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.bean.Device;
import com.ixreno.forerider.db.DatabaseHelper;
import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.foreriderPro.R;
import com.ixreno.stubs.BikeStandIn;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, scan, password, web pages, exit and offline mode, and the per-device storage. */
@RunWith(RobolectricTestRunner.class)
public class StartAndDevicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void releaseDb() {
        Rider.close();
        // Robolectric gives each test a new application, but OpenHelperManager keeps its helper in
        // a static field, so it is cleared here and the next getHelper builds a new one.
        OpenHelperManager.setHelper(null);
    }

    /**
     * Takes the shared helper, queries the Device rows whose name column equals name, and releases
     * the helper in finally so the count taken by getHelper is returned even when the query
     * throws. An unknown name gives an empty list.
     */
    private List<Device> rows(String name) throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        try {
            return helper.getDao().queryForEq("name", name);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Writes the device's fields back to its existing row by id with Dao.update. A device with no
     * stored row is not inserted.
     */
    private void saveRow(Device device) throws Exception {
        DatabaseHelper helper = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        try {
            helper.getDao().update(device);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Clicks, idles so posted work runs, then returns the text of the latest toast. If the click
     * shows no toast, an earlier toast's text comes back.
     */
    private static String toastAfterClick(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startWithDisclaimer() {
        new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Rider.open(launch);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.cb_not_again)).setChecked(true);
        notice.findViewById(R.id.bt_agree).performClick();
        idle();
        assertFalse(notice.isShowing());
        // Ticking cb_not_again before agreeing stores agreement_show_key as true, and the second
        // open below relies on it to skip the notice.
        assertTrue(app.getSharedPreferences("ForceRiderSharedPreferences_v1", 0).getBoolean("agreement_show_key", false));
        // Bluetooth on: a 3 s scan with its progress dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // One LE scan callback is registered while scanning. At 3100 ms, just past the 3 s scan,
        // it has been removed.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        idleFor(3100);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // Kept: the next start shows no notice; with Bluetooth off it asks to switch it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity again = Rider.open(launch);
        // No new notice appears, so the latest dialog is one that is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent asked = shadowOf(again).getNextStartedActivity();
        // Started intents are taken in order, passing over any others, until the
        // ACTION_REQUEST_ENABLE one. Null means the queue ran out without it.
        while (asked != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.getAction())) {
            asked = shadowOf(again).getNextStartedActivity();
        }
        assertNotNull(asked);
    }

    @Test
    public void scanListsLDevicesOnce() {
        BikeStandIn bike = new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        // A name without the leading L, at another address, also advertises; the list must leave
        // it out.
        new BikeStandIn("X9999-ZZZZ", "00:11:22:33:44:66").advertise();
        // Advertising repeats every 100 ms, so by 3500 ms the bike has been reported about 35
        // times, yet it must appear once.
        bike.advertise();
        MainActivity main = Rider.launch();
        idleFor(3500);
        // One "L" device, advertised many times: listed once, and its password screen opens.
        ListView list = (ListView) main.findViewById(R.id.lv_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Rider.NAME, ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        // With exactly one device found, the app opens its password screen by itself, titled with
        // the device name.
        DeviceConnectActivity connect = Rider.next(main);
        assertTrue(((TextView) connect.findViewById(R.id.tv_title)).getText().toString().endsWith(Rider.NAME));
        // Two: both listed, none opened; the scan button scans again.
        new BikeStandIn("L0000-0001", "00:11:22:33:44:77").advertise();
        // The scan button starts a new 3 s scan, and idleFor(3500) lets it finish.
        main.findViewById(R.id.tv_scan).performClick();
        idleFor(3500);
        assertEquals(2, list.getAdapter().getCount());
        // With two devices listed, no screen is opened, so next gives null.
        assertNull(Rider.next(main));
    }

    @Test
    public void noBleOrNoAdapterCloses() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // The feature is switched back on so that only the missing adapter can cause the second
        // finish.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void passwordSavesDeviceAndConnects() throws Exception {
        BikeStandIn bike = new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        bike.advertise();
        MainActivity main = Rider.launch();
        idleFor(3500);
        DeviceConnectActivity connect = Rider.next(main);
        TextView password = (TextView) connect.findViewById(R.id.et_password);
        // An empty password gives please_input_password and 123456 gives wrong_password. Neither
        // stores a row.
        assertEquals(app.getString(R.string.please_input_password), toastAfterClick(connect, R.id.tv_connect));
        password.setText("123456");
        assertEquals(app.getString(R.string.wrong_password), toastAfterClick(connect, R.id.tv_connect));
        assertTrue(rows(Rider.NAME).isEmpty());
        password.setText(Rider.PASSWORD);
        ((CheckBox) connect.findViewById(R.id.cb_remember)).setChecked(true);
        // The right password with remember ticked starts MonitorActivity in CONNECT_MODE 1 and
        // ends the password screen. One row is stored.
        connect.findViewById(R.id.tv_connect).performClick();
        Intent started = shadowOf(connect).getNextStartedActivity();
        assertEquals(MonitorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("CONNECT_MODE", -1));
        assertTrue(connect.isFinishing());
        List<Device> kept = rows(Rider.NAME);
        assertEquals(1, kept.size());
        assertEquals(Rider.PASSWORD, kept.get(0).getPassword());
        assertTrue(kept.get(0).isRemember());
        assertFalse(kept.get(0).getLastLinkTime().isEmpty());
        // tripA is set directly in the database, so the check below can tell an update of this row
        // from a fresh Device written over it.
        kept.get(0).setTripA("12.5");
        saveRow(kept.get(0));
        // Remembered: the next scan's password screen connects by itself, and the row is updated, not doubled.
        main.findViewById(R.id.tv_scan).performClick();
        idleFor(3500);
        DeviceConnectActivity again = Rider.next(main);
        // The remembered password is filled in, and MonitorActivity starts without any click on
        // tv_connect.
        assertEquals(Rider.PASSWORD, ((TextView) again.findViewById(R.id.et_password)).getText().toString());
        assertEquals(MonitorActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        kept = rows(Rider.NAME);
        assertEquals(1, kept.size());
        // The count stays 1 and tripA is still 12.5, so reconnecting updated the stored row and
        // kept its trip value.
        assertEquals("12.5", kept.get(0).getTripA());
    }

    @Test
    public void webPages() {
        new BikeStandIn(Rider.NAME, Rider.ADDRESS).advertise();
        MainActivity main = Rider.launch();
        // The shop opens in WebViewActivity, whose content view's first child is the WebView. The
        // shadow's last loaded URL is checked.
        main.findViewById(R.id.tv_online_shop).performClick();
        WebViewActivity shop = Rider.next(main);
        assertEquals("http://shop.example/home/online-store/",
                shadowOf((WebView) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        // The scan has been running meanwhile. After 3500 ms the single advertised bike has opened
        // its password screen, and the forget-password link passes its address as the url extra.
        idleFor(3500);
        DeviceConnectActivity connect = Rider.next(main);
        connect.findViewById(R.id.tv_forget_password).performClick();
        WebViewActivity forgot = Rider.next(connect);
        assertEquals("http://shop.example/home/online-store/retrieve-password/", forgot.getIntent().getStringExtra("url"));
    }

    @Test
    public void exitAsksThenEnds() {
        new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        MainActivity main = Rider.launch();
        // Back shows an AlertDialog and does not finish. Only its positive button finishes
        // MainActivity.
        main.onBackPressed();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(main.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineDemoKeptOnceWithItsSettings() throws Exception {
        new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        // setting_unit is 1 before any launch, so the first demo run's unit must come from this
        // preference.
        app.getSharedPreferences("ForceRiderSharedPreferences_v1", 0).edit().putInt("setting_unit", 1).commit();
        // Two rounds: the first finds no stored settings and changes two of them, and the second
        // must load them back and reuse the demo row.
        for (int i = 0; i < 2; i++) {
            MainActivity main = Rider.launch();
            main.findViewById(R.id.tv_offline).performClick();
            assertTrue(main.isFinishing());
            MonitorActivity monitor = Rider.next(main);
            assertEquals(0, monitor.getIntent().getIntExtra("CONNECT_MODE", -1));
            assertTrue(BaseApplication.getInstance().isGPSmode());
            assertEquals("demo", ((Device) monitor.getIntent().getSerializableExtra("device")).getName());
            if (i == 0) {
                // None kept yet: defaults, the unit from its pref. The rider changes two.
                assertEquals(1, BluetoothData.settingValue.getUnit());
                // 25 is the speed limit expected when no settings are kept.
                assertEquals(25, BluetoothData.settingValue.getSpeedLimit());
                BluetoothData.settingValue.setUnit(0);
                BluetoothData.settingValue.setSpeedLimit(32);
                // Leaving the monitor asks for confirmation. The positive button finishes it, and
                // the changed settings are then expected to be stored under the demo name.
                monitor.onBackPressed();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                assertTrue(monitor.isFinishing());
            }
        }
        // Kept under the device's name: they come back; another device has none.
        assertEquals(0, BluetoothData.settingValue.getUnit());
        assertEquals(32, BluetoothData.settingValue.getSpeedLimit());
        assertNull(CustomUtil.getBluetoothData(app, Rider.NAME));
        assertEquals(1, rows("demo").size());
    }
}
