package com.ixreno.forerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixreno.forerider.activity.MainActivity;
import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.db.DatabaseHelper;
import com.ixreno.forerider.db.TableUtil;
import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.foreriderPro.R;
import com.ixreno.stubs.BikeStandIn;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The dashboard with other controllers, in GPS mode, on link loss and on leaving. */
@RunWith(RobolectricTestRunner.class)
public class DashboardModesTest {
    private MonitorActivity ride;

    @After
    public void destroyDashboard() {
        Rider.close();
    }

    /** Keeps settings for the device with this protocol type, as the display-settings screen does. */
    private static void keepProtocol(String name, int type) {
        BluetoothData.settingValue = CustomUtil.defaultValue();
        BluetoothData.settingValue.setContorllerProtocolType(type);
        CustomUtil.saveBluetoothData(RuntimeEnvironment.getApplication(), name);
    }

    private static byte[] hex(String h) {
        return CustomUtil.HexString2Bytes(h.replace(" ", ""));
    }

    private static int count(BikeStandIn bike, String hexWrite) {
        int n = 0;
        for (byte[] w : bike.getWrites()) if (CustomUtil.byte2hex(w).equals(hexWrite)) n++;
        return n;
    }

    private static String at(String command) {
        return CustomUtil.byte2hex(command.getBytes());
    }

    /** The polls run on timer threads: up to 5 s for the condition to hold. */
    private static boolean await(BooleanSupplier condition) {
        return Rider.waitFor(condition, 10000);
    }

    /** The controller answers each poll frame of the given header with the frame. */
    private static BikeStandIn bike(String name, final int header, final String... answer) {
        BikeStandIn bike = new BikeStandIn(name, Rider.ADDRESS);
        bike.setResponder(req -> (req[0] & 0xff) == header && req.length > 2 ? hexList(answer) : null);
        return bike;
    }

    private static List<byte[]> hexList(String... frames) {
        byte[][] out = new byte[frames.length][];
        for (int i = 0; i < frames.length; i++) out[i] = hex(frames[i]);
        return Arrays.asList(out);
    }

    /** Rides to the dashboard and presses power; the module reads standby (0 V). */
    private MonitorActivity powerOn(BikeStandIn bike) {
        MonitorActivity m = ride = Rider.rideOverBluetooth(bike);
        m.findViewById(R.id.iv_power_off).performClick();
        Rider.idle();
        // Standby read at the press; the polls then read 48 V.
        bike.setAdc4Volts(2.06);
        Rider.idleFor(500);
        return m;
    }

    /** Protocol 1: 8-byte 46 frames; with the default wheel (2074 mm) a 400 ms period is 18.6 km/h. */
    @Test
    public void protocol1Ride() throws Exception {
        keepProtocol(Rider.NAME, 1);
        BikeStandIn bike = bike(Rider.NAME, 0x46, "46 00 06 01 90 00 00 0d");
        final MonitorActivity m = powerOn(bike);
        assertTrue(await(() -> "18.6".equals(Rider.text(m, R.id.tv_pink_speed))));
        assertTrue(count(bike, at("AT+BAUD?")) == 1 && count(bike, at("AT+BAUD0")) == 0);
    }

    /** Protocol 2: 13-byte 55 frames, period little-endian, status in byte 4. */
    @Test
    public void protocol2Ride() throws Exception {
        keepProtocol(Rider.NAME, 2);
        BikeStandIn bike = bike(Rider.NAME, 0x55, "55 14 90 01 00 00 00 00 00 00 00 00 0d");
        final MonitorActivity m = powerOn(bike);
        assertTrue(await(() -> "18.6".equals(Rider.text(m, R.id.tv_pink_speed))));
        assertEquals(2, BluetoothData.settingValue.getContorllerProtocolType());
        // Motor fault (status 3) lights its icon.
        bike.setResponder(req -> req[0] == 0x55 ? hexList("55 14 90 01 03 00 00 00 00 00 00 00 0d") : null);
        assertTrue(await(() -> m.findViewById(R.id.iv_motor_error).getVisibility() == View.VISIBLE));
        assertEquals(m.getString(R.string.motor_error), Rider.text(m, R.id.tv_blue_error_text));
    }

    /** BF (protocol 4): baud 7 is kept, polls every 83 ms, 6-byte frames arrive in 3-byte parts. */
    @Test
    public void bfRide() throws Exception {
        keepProtocol(Rider.NAME, 4);
        BikeStandIn bike = new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        bike.setBaud(7);
        bike.setResponder(req -> Arrays.equals(req, hex("11 0a")) ? hexList("01 04 04", "00 96 b6") : null);
        final MonitorActivity m = powerOn(bike);
        assertTrue(await(() -> "18.6".equals(Rider.text(m, R.id.tv_pink_speed))));
        assertEquals(0, count(bike, at("AT+BAUD7")));
        assertTrue(await(() -> count(bike, "1108") > 3 && count(bike, "161f00c8fd") > 3));
        // Status 9 is the BF motor fault; the parts may also come one byte at a time.
        bike.setResponder(req -> Arrays.equals(req, hex("11 0a")) ? hexList("09", "04", "04", "00 96 b6") : null);
        assertTrue(await(() -> m.findViewById(R.id.iv_motor_error).getVisibility() == View.VISIBLE));
    }

    @Test
    public void bfSettingFrameKeepsAOneByteChecksum() {
        BluetoothData.settingValue = CustomUtil.defaultValue();
        BluetoothData.settingValue.setContorllerProtocolType(4);
        BluetoothData.settingValue.setWheelDiameter(7);
        BluetoothData.settingValue.setSpeedLimit(32);
        BluetoothData data = BluetoothData.getInstance();
        data.refreshData();
        data.initInput();
        String frame = null;
        for (int i = 0; i < 4; i++) frame = data.sendOutData();
        // 32 km/h on 2233 mm is rate 0xee; 0x16 + 0x1f + 0x00 + 0xee = 0x123 is sent as 0x23
        assertEquals("161f00ee23", frame);
    }

    /** With a PAS type and level 0 the current byte keeps class 2 (31.5 V) and sends the floor 11. */
    @Test
    public void settingFrameAtLevel0KeepsTheBatteryClass() {
        BluetoothData.settingValue = CustomUtil.defaultValue();
        BluetoothData.settingValue.setPasType(1);
        BluetoothData.settingValue.setPasLevels(0);
        BluetoothData data = BluetoothData.getInstance();
        data.initInput();
        assertEquals("8b", data.sendOutData().substring(16, 18));
    }

    /** One pulling sample and thirty coasting ones (average current under 1): the range stays finite. */
    @Test
    public void rangeWhileMostlyCoasting() {
        BluetoothData.settingValue = CustomUtil.defaultValue();
        BluetoothData.settingValue.setContorllerProtocolType(1);
        BluetoothData data = BluetoothData.getInstance();
        data.initInput();
        data.Datainput[26] = 368;
        data.setReceivedString(hex("46 00 06 01 90 00 00 0d"));
        data.mainLoop(500, 0);
        data.setReceivedString(hex("46 00 00 01 90 00 00 0d"));
        for (int i = 0; i < 30; i++) data.mainLoop(500, 0);
        // 50 % of 10 Ah at 18.6 km/h on an average of 20/31
        assertEquals(1441, data.DataOut[4]);
    }

    /** Mini display: status frames 3a 73 switch it on and off and carry the assist level. */
    @Test
    public void miniDisplay() throws Exception {
        BikeStandIn bike = bike("L1234-MD-ABCD", 0x3a, "3a 1a 53 00 00 06 01 90 00 00 00 0d 0a");
        final MonitorActivity m = ride = Rider.rideOverBluetooth(bike);
        assertEquals(0, count(bike, at("AT+PIO20")));
        // Power on, level 3 from the bike's own display.
        bike.send(hex("3a 73 23 6a 0d 0a"));
        assertTrue(await(() -> "3".equals(Rider.text(m, R.id.tv_pink_pas))));
        assertEquals(View.GONE, m.findViewById(R.id.rl_top_board).getVisibility());
        assertEquals(1, count(bike, "3a73155c0d0a"));
        assertTrue(await(() -> "18.6".equals(Rider.text(m, R.id.tv_pink_speed))));
        // Power bit clear: the app switches the module off and shows the bike off.
        bike.send(hex("3a 73 03 4a 0d 0a"));
        assertTrue(await(() -> m.findViewById(R.id.rl_top_board).getVisibility() == View.VISIBLE));
        assertEquals(1, count(bike, at("AT+PIO20")));
        assertEquals(1, count(bike, "3a73155c0d0a"));
    }

    @Test
    public void gpsRide() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Rider.launch();
        main.findViewById(R.id.tv_offline).performClick();
        final MonitorActivity m = ride = Rider.next(main);
        ImageView gps = m.findViewById(R.id.iv_gps_error);
        assertEquals(R.drawable.ic_gps_ok, shadowOf(gps.getDrawable()).getCreatedFromResId());
        fix(lm, 50f);
        assertTrue(await(() -> "180.0".equals(Rider.text(m, R.id.tv_pink_speed))));
        assertTrue(await(() -> !"0.0".equals(Rider.text(m, R.id.tv_pink_trip))));
        Rider.idleFor(1100);
        fix(lm, 25f);
        assertTrue(await(() -> "90.0".equals(Rider.text(m, R.id.tv_pink_speed))));
        assertEquals("180.0", Rider.text(m, R.id.tv_pink_max));
        assertFalse("0.0".equals(Rider.text(m, R.id.tv_pink_avg)));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Rider.idle();
        assertEquals(R.drawable.ic_gps_error, shadowOf(gps.getDrawable()).getCreatedFromResId());
        assertEquals(m.getString(R.string.gps_error), Rider.text(m, R.id.tv_blue_error_text));

        // Location on again: still one tick a second, so 36 km/h adds 0.01 km a second.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Rider.idleFor(1100);
        fix(lm, 10f);
        Rider.waitFor(() -> false, 1100);
        double trip = ReflectionHelpers.getField(m, "tripA");
        Rider.waitFor(() -> false, 4000);
        assertTrue((double) ReflectionHelpers.getField(m, "tripA") - trip < 0.065);

        // Leaving ends the GPS updates and the saves: a later change stays out of this ride's settings.
        Rider.close();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        BluetoothData.settingValue.setUnit(1);
        Rider.waitFor(() -> false, 5500);
        assertEquals(0, CustomUtil.getBluetoothData(app, "demo").getUnit());
    }

    private static void fix(LocationManager lm, float metresPerSecond) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48 + metresPerSecond / 1000);
        l.setLongitude(11.5);
        l.setSpeed(metresPerSecond);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        Rider.idle();
    }

    @Test
    public void linkLoss() throws Exception {
        keepProtocol(Rider.NAME, 1);
        BikeStandIn bike = bike(Rider.NAME, 0x46, "46 00 06 01 90 00 00 0d");
        final MonitorActivity m = powerOn(bike);
        assertTrue(await(() -> "18.6".equals(Rider.text(m, R.id.tv_pink_speed))));
        // The app reconnects and switches the controller on again.
        bike.drop();
        assertTrue(await(() -> bike.isConnected() && count(bike, at("AT+PIO21")) == 2));
        // The module now stays away: the Bluetooth fault, and after 15 s the device list.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Rider.ADDRESS)).setGattConnectionInterceptor(g -> { });
        bike.drop();
        Rider.idle();
        assertEquals(View.VISIBLE, m.findViewById(R.id.iv_bluetooth_error).getVisibility());
        assertEquals(m.getString(R.string.bluetooth_error), Rider.text(m, R.id.tv_blue_error_text));
        Rider.idleFor(15500);
        Intent next = shadowOf(m).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test
    public void leaveDashboard() throws Exception {
        keepProtocol(Rider.NAME, 1);
        BikeStandIn bike = bike(Rider.NAME, 0x46, "46 00 06 01 90 00 00 0d");
        MonitorActivity m = ride = Rider.rideOverBluetooth(bike);
        // Not powered: the plain question; cancel stays.
        m.onBackPressed();
        assertEquals(m.getString(R.string.sure_to_exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(m.isFinishing());
        m.findViewById(R.id.iv_power_off).performClick();
        Rider.idleFor(500);
        assertTrue(await(() -> "18.6".equals(Rider.text(ride, R.id.tv_pink_speed))));
        m.findViewById(R.id.iv_pink_pasup).performClick();
        int pas = Integer.parseInt(Rider.text(m, R.id.tv_pink_pas));
        m.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(m.getString(R.string.exit_notice), shadowOf(ask).getMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Rider.idleFor(200);
        assertFalse(bike.isPowered());
        assertTrue(m.isFinishing());
        double tripA = Double.valueOf(TableUtil.query(OpenHelperManager.getHelper(m, DatabaseHelper.class).getDao(), Rider.NAME).getTripA());
        assertTrue(tripA > 0);
        assertEquals(pas, CustomUtil.getBluetoothData(m, Rider.NAME).getPasLevels());
    }
}
