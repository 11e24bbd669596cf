package com.ixreno.forerider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixreno.forerider.activity.MainActivity;
import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.activity.setting.SettingListActivity;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.bean.Device;
import com.ixreno.forerider.db.DatabaseHelper;
import com.ixreno.forerider.db.TableUtil;
import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.foreriderPro.R;
import com.ixreno.stubs.BikeStandIn;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, opened from the dashboard's settings button as a rider does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit runs this after every test, failed ones included, so one test's screens are gone
     * before the next test builds its own.
     */
    @After
    public void close() {
        Rider.close();
    }

    /** The controller: echoes every 3a 1a frame with a standing-still ride frame of the same command. */
    static MonitorActivity poweredRide(BikeStandIn bike) {
        // The responder sees each byte array the app writes. Only a request of at least three
        // bytes starting 0x3a 0x1a is answered, with a fixed reply that carries the request's
        // third byte; any other request gets an empty list, that is, no reply.
        bike.setResponder(req -> req.length > 2 && req[0] == 0x3a && req[1] == 0x1a
                ? Collections.singletonList(new byte[]{0x3a, 0x1a, req[2], 5, 0, 0, 0x0d, (byte) 0xac, 0, 0, 0, 0x0d, 0x0a})
                : Collections.<byte[]>emptyList());
        // The responder is set before the ride starts, so it is in place from the first write over
        // the link.
        MonitorActivity monitor = Rider.rideOverBluetooth(bike);
        monitor.findViewById(R.id.iv_power_off).performClick();
        // Advances the main looper's clock by 3000 ms, running every task due in that span, before
        // the dashboard is handed back.
        Rider.idleFor(3000);
        return monitor;
    }

    static SettingListActivity settings(MonitorActivity monitor) {
        // Rider.next returns null when the click started no screen. The unchecked generic cast
        // turns a different screen type into a ClassCastException right here.
        monitor.findViewById(R.id.iv_black_set).performClick();
        return Rider.next(monitor);
    }

    static View row(ListView list, int position) {
        // With no view to reuse (null), the adapter builds a new row, so the result reflects the
        // adapter's current state rather than anything laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static void click(ListView list, int position) {
        // The position doubles as the row id. Idling afterwards runs whatever the click posted,
        // such as a dialog or a started screen, before the caller checks.
        list.performItemClick(row(list, position), position, position);
        Rider.idle();
    }

    /** Opens one of the six e-bike screens (sub-row 1..5) or the import dialog (0). */
    static <T extends Activity> T ebike(SettingListActivity list, int subRow) {
        ListView lv = (ListView) list.findViewById(R.id.setting_list);
        // Row 3 of the settings list holds a nested list of e-bike items. It is clicked without
        // first expanding row 3.
        ListView sub = (ListView) row(lv, 3).findViewById(R.id.listview_item_lv);
        click(sub, subRow);
        // For sub-row 0 no screen is started, so this returns null and the caller reads the import
        // dialog through ShadowDialog instead.
        return Rider.next(list);
    }

    static void waitFor(BooleanSupplier done) {
        // Fails the test unless the condition holds within 5000 ms of wall time. Meanwhile the
        // looper keeps advancing in 20 ms steps.
        assertTrue(Rider.waitFor(done, 5000));
    }

    static String lastWrite(BikeStandIn bike) {
        List<byte[]> writes = bike.getWrites();
        // Lower-cased so it compares with the lowercase hex literals in the tests. With nothing
        // written yet, get(-1) throws IndexOutOfBoundsException, even inside a waitFor condition.
        return CustomUtil.byte2hex(writes.get(writes.size() - 1)).toLowerCase();
    }


    static void leave(Activity a) {
        // Pauses, then finishes, the way a rider leaving by Back would. The callers check
        // settingValue and bike writes only afterwards, so whatever the screen does when paused is
        // what they observe.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
        a.finish();
    }

    @Test
    public void settingsList() {
        SettingListActivity list = settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS)));
        ListView lv = (ListView) list.findViewById(R.id.setting_list);
        String[] rows = list.getResources().getStringArray(R.array.setting_txt);
        // Seven rows online. Each name is compared with the matching entry of setting_txt.
        assertEquals(7, lv.getCount());
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) row(lv, i).findViewById(R.id.tv_name)).getText().toString());
        }
        // Row 3 is the expandable e-bike row. Its footer stays hidden until a click opens it, and
        // a freshly built row then shows it, so the open state lives in the adapter rather than in
        // a view.
        assertEquals(View.GONE, row(lv, 3).findViewById(R.id.listview_item_footer).getVisibility());
        click(lv, 3);
        View ebike = row(lv, 3);
        assertEquals(View.VISIBLE, ebike.findViewById(R.id.listview_item_footer).getVisibility());
        ListView sub = (ListView) ebike.findViewById(R.id.listview_item_lv);
        // The nested list holds six items, sub-rows 0 to 5, and the last one is named by
        // e_bike_setting[5].
        assertEquals(6, sub.getCount());
        assertEquals(list.getResources().getStringArray(R.array.e_bike_setting)[5],
                ((TextView) sub.getAdapter().getView(5, null, sub).findViewById(R.id.tv_name)).getText().toString());
        // The open row's view, reused for another row, shows that row plain.
        View reused = lv.getAdapter().getView(0, ebike, lv);
        // The open row's view is passed back as the view to reuse for row 0. The adapter must
        // reset both the footer and the iv_down drawable, or row 0 would look open.
        assertEquals(View.GONE, reused.findViewById(R.id.listview_item_footer).getVisibility());
        assertNull(((ImageView) reused.findViewById(R.id.iv_down)).getDrawable());
        // A second click on the same row closes it again.
        click(lv, 3);
        assertEquals(View.GONE, row(lv, 3).findViewById(R.id.listview_item_footer).getVisibility());

        // A closed settings screen no longer sends the rider back to the dashboard.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(list);
        while (shadowOf(list).getNextStartedActivity() != null) ;
        // The queue of started screens was drained just before, so only a start made during the
        // window below could show up.
        BaseApplication.getInstance().setAutoClose(true);
        // The condition never holds, so waitFor runs the full 1500 ms, pumping the looper, and its
        // false result is ignored. It serves only as a timed pause with auto-close switched on.
        Rider.waitFor(() -> false, 1500);
        BaseApplication.getInstance().setAutoClose(false);
        assertNull(shadowOf(list).getNextStartedActivity());

        // Offline (GPS) the list is the three rows of the GPS arrays.
        MainActivity main = Rider.launch();
        // The offline button starts the dashboard without any bike link. Its settings list is then
        // built from the GPS arrays.
        main.findViewById(R.id.tv_offline).performClick();
        ListView gps = (ListView) settings(Rider.<MonitorActivity>next(main)).findViewById(R.id.setting_list);
        assertEquals(3, gps.getCount());
        assertEquals(list.getResources().getStringArray(R.array.setting_txt_gps)[2],
                ((TextView) row(gps, 2).findViewById(R.id.tv_name)).getText().toString());

    }

    @Test
    public void clearTrip() throws Exception {
        MonitorActivity monitor = Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS));
        // ORMLite counts each getHelper against a later releaseHelper, which closes the pair at
        // the end of the test.
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        // The ride over Bluetooth is expected to have stored a row under the bike's name. A null
        // here would end the test with a NullPointerException on the next line.
        Device device = TableUtil.query(db.getDao(), Rider.NAME);
        device.setTripA("12.5");
        device.setTripB("3.2");
        TableUtil.update(db.getDao(), device);
        // Trip A is set both in the database and in the static field, so the dialog shows 12.5
        // whichever of the two it reads.
        MonitorActivity.tripA = 12.5;
        SettingListActivity list = settings(monitor);
        click((ListView) list.findViewById(R.id.setting_list), 1);
        // Row 1 of the settings list opens a plain AlertDialog whose list has one row per trip.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals("Trip A 12.5 km", ((TextView) row(items, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Trip B 3.2 km", ((TextView) row(items, 1).findViewById(R.id.tv_name)).getText().toString());
        items.performItemClick(row(items, 0), 0, 0);
        Rider.idle();
        assertEquals(0, MonitorActivity.tripA, 0);
        device = TableUtil.query(db.getDao(), Rider.NAME);
        // Trip A is compared as a number, so a stored "0" and "0.0" both pass. Trip B must stay
        // exactly the string it was given.
        assertEquals(0, Double.parseDouble(device.getTripA()), 0);
        assertEquals("3.2", device.getTripB());
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void disconnect() {
        SettingListActivity list = settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS)));
        // Row 2 sends the rider back to the start screen and finishes the settings list.
        click((ListView) list.findViewById(R.id.setting_list), 2);
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void displaySettings() {
        SettingListActivity list = settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS)));
        click((ListView) list.findViewById(R.id.setting_list), 0);
        Activity display = Rider.next(list);
        ((CompoundButton) display.findViewById(R.id.radioButton3)).setChecked(true);
        // Picking radioButton3 stores controller protocol type 2.
        assertEquals(2, BluetoothData.settingValue.getContorllerProtocolType());
        // A type the bike's frames set (BF) is shown, not taken for the rider's pick.
        BluetoothData.settingValue.setContorllerProtocolType(4);
        final CompoundButton bf = (CompoundButton) display.findViewById(R.id.radioButton4);
        assertTrue(Rider.waitFor(bf::isChecked, 2000));
        assertFalse(display.isFinishing());
        SeekBar brightness = (SeekBar) display.findViewById(R.id.seekBar);
        brightness.setProgress(100);
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // Screen brightness follows the bar after one key step, as progress over 255. A progress
        // of 101, for one, gives 101/255 ≈ 0.396.
        assertEquals(brightness.getProgress() / 255f, display.getWindow().getAttributes().screenBrightness, 0.001);
        display.findViewById(R.id.radioButton_pink).performClick();
        ((CompoundButton) display.findViewById(R.id.radioButton_mille)).setChecked(true);
        assertEquals(1, BluetoothData.settingValue.getUnit());
        ((CompoundButton) display.findViewById(R.id.toggle_button_vibration)).setChecked(false);
        // Mode 0 is the private mode. Each default argument below differs from the expected value,
        // so a key that was never written fails: pink is stored as style 2, miles as unit 1, and
        // vibration off as false.
        android.content.SharedPreferences prefs = display.getSharedPreferences("ForceRiderSharedPreferences_v1", 0);
        assertEquals(2, prefs.getInt("setting_ui_style", 0));
        assertEquals(1, prefs.getInt("setting_unit", 0));
        assertFalse(prefs.getBoolean("setting_vibration", true));

        // Each language brings the screens back in it.
        String[][] languages = {{"de", "‹ Zurück"}, {"zh-CN", "‹ 返回"}, {"zh-TW", "‹ 返回"}, {"en", "‹ Back"}};
        // The buttons line up by index with the language rows, each a tag and the expected
        // back-button text.
        int[] buttons = {R.id.radioButton_deutsch, R.id.radioButton_simple_chinese, R.id.radioButton_tw_chinese, R.id.radioButton_english};
        for (int i = 0; i < buttons.length; i++) {
            ((CompoundButton) display.findViewById(buttons[i])).setChecked(true);
            // A language pick finishes the display screen and starts the dashboard again in that
            // locale. The test then walks back through the settings list into the display screen
            // so the next button can be picked.
            assertTrue(display.isFinishing());
            MonitorActivity monitor = Rider.next(display);
            assertEquals(languages[i][0], monitor.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
            list = settings(monitor);
            assertEquals(languages[i][1], Rider.text(list, R.id.title_left_text));
            click((ListView) list.findViewById(R.id.setting_list), 0);
            display = Rider.next(list);
        }
    }

    /** Clicks a row that opens the value picker, applies step clicks, confirms, and hands the result back. */
    static String pick(Activity from, int rowId, int... steps) {
        // Clicks the row, then opens the picker screen that the click started.
        from.findViewById(rowId).performClick();
        Activity picker = Rider.next(from);
        for (int step : steps) picker.findViewById(step).performClick();
        // The picker's own text is read before confirming. It uses two spaces before the unit, as
        // in "28  km/h".
        String shown = Rider.text(picker, R.id.num_tv);
        picker.findViewById(R.id.ll_confirm_btn_container).performClick();
        // Robolectric does not carry a finished screen's result back by itself, so the picker's
        // result code and intent are handed to the calling screen here.
        shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return shown;
    }

    @Test
    public void importSettings() throws Exception {
        java.io.File root = java.nio.file.Files.createTempDirectory("config").toFile();
        new java.io.File(root, "configUpload").mkdir();
        // A config file as the server keeps it: all IDs, 12-20 the nine level limits.
        StringBuilder records = new StringBuilder("{\"ID\":\"0\",\"CData\":\"2\"},{\"ID\":\"4\",\"CData\":\"1\"},"
                + "{\"ID\":\"6\",\"CData\":\"32\"},{\"ID\":\"8\",\"CData\":\"185\"},{\"ID\":\"10\",\"CData\":\"546\"},"
                + "{\"ID\":\"11\",\"CData\":\"425\"},{\"ID\":\"21\",\"CData\":\"24\"},{\"ID\":\"33\",\"CData\":\"145\"},"
                + "{\"ID\":\"34\",\"CData\":\"9\"}");
        // IDs 12 to 20 get (id - 11) * 10, so level 1 gets 10 and level 9 gets 90, which the
        // assertions below read back.
        for (int id = 12; id <= 20; id++) records.append(",{\"ID\":\"" + id + "\",\"CData\":\"" + (id - 11) * 10 + "\"}");
        java.nio.file.Files.write(new java.io.File(root, "configUpload/bike7.json").toPath(),
                ("{\"ResultCode\":\"bike7\",\"Record\":[" + records + "]}").getBytes("UTF-8"));
        com.ixreno.stubs.WebStandIn web = new com.ixreno.stubs.WebStandIn(root);
        web.start();
        try {
            SettingListActivity list = settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS)));
            ebike(list, 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView name = (TextView) dialog.findViewById(R.id.et_name);
            // The cases run in order on the same dialog. An empty name and two names with no file
            // leave it open, and only "bike7" imports and closes it.
            String[][] cases = {{"", list.getString(R.string.input_file_name)}, {"a/b", list.getString(R.string.file_not_exist)},
                    {"nothere", list.getString(R.string.file_not_exist)}, {"bike7", list.getString(R.string.import_success)}};
            for (final String[] c : cases) {
                // Clearing old toasts first means the wait below can only end on the toast this
                // click raises.
                ShadowToast.reset();
                name.setText(c[0]);
                dialog.findViewById(R.id.tv_import).performClick();
                waitFor(() -> ShadowToast.getLatestToast() != null);
                assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            }
            assertFalse(dialog.isShowing());
            com.ixreno.forerider.model.SettingValue v = BluetoothData.settingValue;
            assertEquals(2, v.getContorllerProtocolType());
            assertEquals(1, v.getUnit());
            assertEquals(32, v.getSpeedLimit());
            // Values stored tenfold in the file arrive divided by ten: 185 as 18.5, 546 as 54.6,
            // 425 as 42.5 and 145 as 14.5.
            assertEquals(18.5, v.getCurrentLimit(), 1e-9);
            assertEquals(54.6, v.getBatteryVoltage100(), 1e-9);
            assertEquals(42.5, v.getBatteryVoltage0(), 1e-9);
            assertEquals(Integer.valueOf(10), v.getLevelLimitHashMap().get(1));
            assertEquals(Integer.valueOf(90), v.getLevelLimitHashMap().get(9));
            assertEquals(24, v.getPedalSensorMagnets());
            assertEquals(14.5, v.getBatteryCapacity(), 1e-9);
            assertEquals(9, v.getTotalPasLevels());
        } finally {
            // The server is stopped even when an assertion above fails.
            web.stop();
        }
    }

    @Test
    public void speed() {
        Activity speed = ebike(settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS))), 1);
        // The default limit of 25 km/h is also shown as 16 mph.
        assertEquals("25 km/h (16 mph)", Rider.text(speed, R.id.setting_speed_limit_value));
        // Three steps of one take 25 to 28, and the screen then shows the new value with its mph
        // figure.
        assertEquals("28  km/h", pick(speed, R.id.ll_speed_limit, R.id.one_plus_image, R.id.one_plus_image, R.id.one_plus_image));
        assertEquals(28, BluetoothData.settingValue.getSpeedLimit());
        assertEquals("28 km/h (17 mph)", Rider.text(speed, R.id.setting_speed_limit_value));
        ((Spinner) speed.findViewById(R.id.spinner_speed_limit_wheel)).setSelection(7);
        ((Spinner) speed.findViewById(R.id.spinner_speed_limit_magnets)).setSelection(3);
        // Spinner selections reach their listener through the main looper. The stored values are
        // the selected positions, 7 and 3.
        Rider.idle();
        assertEquals(7, BluetoothData.settingValue.getWheelDiameter());
        assertEquals(3, BluetoothData.settingValue.getSpeedSensorMagnets());
    }

    @Test
    public void batteryAndCurrent() {
        Activity battery = ebike(settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS))), 2);
        // Capacity starts at 10.0. One +1 step and one +0.1 step give 11.1, and the voltages and
        // current move by the single steps shown to 43.0, 31.4 and 14.0.
        pick(battery, R.id.ll_battery_capacity, R.id.one_plus_image, R.id.two_plus_image);
        pick(battery, R.id.ll_battery_100_voltage, R.id.one_plus_image);
        pick(battery, R.id.ll_battery_0_voltage, R.id.two_minus_image);
        pick(battery, R.id.ll_current_limit, R.id.one_minus_image);
        ((CompoundButton) battery.findViewById(R.id.radioButton_70)).setChecked(true);
        assertEquals("11.1 Ah", Rider.text(battery, R.id.setting_battery_capacity));
        assertEquals(11.1, BluetoothData.settingValue.getBatteryCapacity(), 1e-9);
        assertEquals(43.0, BluetoothData.settingValue.getBatteryVoltage100(), 1e-9);
        assertEquals(31.4, BluetoothData.settingValue.getBatteryVoltage0(), 1e-9);
        assertEquals(14.0, BluetoothData.settingValue.getCurrentLimit(), 1e-9);
        // radioButton_70 stores startup acceleration 1.
        assertEquals(1, BluetoothData.settingValue.getStartupAcceleration());
    }

    @Test
    public void assistLevels() {
        // This name ends in the same four characters as Rider.NAME, so Rider.PASSWORD still
        // connects.
        BikeStandIn bike = new BikeStandIn("L1-MD-ABCD", Rider.ADDRESS);
        Activity pas = ebike(settings(Rider.rideOverBluetooth(bike)), 3);
        // tv3 picks three assist levels. Bars up to rl3 are shown and rl4 onward are hidden.
        pas.findViewById(R.id.tv3).performClick();
        View seekbars = pas.findViewById(R.id.ll_seekbars);
        assertEquals(View.VISIBLE, seekbars.findViewWithTag("rl3").getVisibility());
        assertEquals(View.GONE, seekbars.findViewWithTag("rl4").getVisibility());
        SeekBar level2 = (SeekBar) seekbars.findViewWithTag("sb2");
        int step = level2.getKeyProgressIncrement();
        // One left-key step lowers level 2 by the bar's key increment from its starting 70.
        level2.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        ((CompoundButton) pas.findViewById(R.id.rb_limit_current)).setChecked(true);
        leave(pas);
        Rider.idle();
        assertEquals(3, BluetoothData.settingValue.getTotalPasLevels());
        assertEquals(Integer.valueOf(70 - step), BluetoothData.settingValue.getLevelLimitHashMap().get(2));
        assertEquals(1, BluetoothData.settingValue.getPasType());
        // Only after the screen is left and the looper idles must the newest frame sent to the
        // bike be exactly this one.
        assertEquals("3a73135a0d0a", lastWrite(bike));
    }

    @Test
    public void pedalSensor() {
        Activity pedal = ebike(settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS))), 4);
        ((CompoundButton) pedal.findViewById(R.id.toggle_button_duty_cycle)).setChecked(true);
        // Magnets step down from 12 to 11. The picker pads the number, hence trim.
        assertEquals("11", pick(pedal, R.id.ll_pedal_sensor_magnets, R.id.one_minus_image).trim());
        pick(pedal, R.id.ll_start_after_magnets, R.id.one_plus_image);
        assertEquals(1, BluetoothData.settingValue.getPedalPulseDutyCycle());
        assertEquals(11, BluetoothData.settingValue.getPedalSensorMagnets());
        assertEquals("11", Rider.text(pedal, R.id.setting_pedal_sensor_magnets));
        // Start-after-magnets steps from 2 to 3.
        assertEquals(3, BluetoothData.settingValue.getStartAfterMagnets());
    }

    @Test
    public void throttle() {
        Activity throttle = ebike(settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS))), 5);
        ((CompoundButton) throttle.findViewById(R.id.toggle_max_button)).setChecked(true);
        ((CompoundButton) throttle.findViewById(R.id.toggle_limite_button)).setChecked(true);
        // Toggles write into settingValue at once, with no idling needed.
        assertEquals(1, BluetoothData.settingValue.getThrottleMaxSpeed());
        assertEquals(1, BluetoothData.settingValue.getThrottleLimitedByPASLevels());
        ((CompoundButton) throttle.findViewById(R.id.toggle_max_button)).setChecked(false);
        assertEquals(0, BluetoothData.settingValue.getThrottleMaxSpeed());
    }

    @Test
    public void settingsReachTheBikeAndStay() {
        BikeStandIn bike = new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        MonitorActivity monitor = poweredRide(bike);
        // Waits until the powered ride has written a frame with this prefix.
        waitFor(() -> lastWrite(bike).startsWith("3a1a52"));
        Activity throttle = ebike(settings(monitor), 5);
        ((CompoundButton) throttle.findViewById(R.id.toggle_max_button)).setChecked(true);
        // After the toggle, the newest frame must start 3a1a5307 and its seventh byte (hex
        // characters 12 to 14) must have bit 0x40 set.
        waitFor(() -> lastWrite(bike).startsWith("3a1a5307") && (Integer.parseInt(lastWrite(bike).substring(12, 14), 16) & 0x40) != 0);
        // Back on the dashboard asks for confirmation. Agreeing and destroying the screen must
        // take down the bike link within 500 ms.
        monitor.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Rider.idle();
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(monitor);
        Rider.idleFor(500);
        assertFalse(bike.isConnected());

        // The in-memory settings are reset to defaults, so the value asserted after the next ride
        // must come from somewhere other than this object.
        BluetoothData.settingValue = CustomUtil.defaultValue();
        poweredRide(bike);
        assertEquals(1, BluetoothData.settingValue.getThrottleMaxSpeed());
    }

    @Test
    public void valuePicker() {
        SettingListActivity list = settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS)));
        Activity speed = ebike(list, 1);
        speed.findViewById(R.id.ll_speed_limit).performClick();
        Activity picker = Rider.next(speed);
        // Speed has no tenths, so the fine-step button is hidden.
        assertEquals(View.GONE, picker.findViewById(R.id.two_plus_image).getVisibility());
        assertEquals("16mph", Rider.text(picker, R.id.tv_mph_value));
        View plus = picker.findViewById(R.id.one_plus_image);
        for (int i = 0; i < 15; i++) plus.performClick();
        // Fifteen steps take 25 to 40 with no limit notice shown. Two more stop at 41, the top,
        // and the notice appears.
        assertEquals("40  km/h", Rider.text(picker, R.id.num_tv));
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.tv_limite).getVisibility());
        plus.performClick();
        plus.performClick();
        assertEquals("41  km/h", Rider.text(picker, R.id.num_tv));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_limite).getVisibility());
        assertEquals("25mph", Rider.text(picker, R.id.tv_mph_value));
        // Held down, the value keeps stepping until the finger lifts; it stops at the minimum.
        final View minus = picker.findViewById(R.id.one_minus_image);
        final Activity p = picker;
        // A long press keeps stepping down on its own until 10, the minimum. Lifting the finger
        // (ACTION_UP) must stop the repeat, because one plus then gives 11 and it stays there
        // through 300 ms of looper time.
        minus.performLongClick();
        waitFor(() -> Rider.text(p, R.id.num_tv).equals("10  km/h"));
        minus.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        plus.performClick();
        Rider.idleFor(300);
        assertEquals("11  km/h", Rider.text(picker, R.id.num_tv));
        picker.findViewById(R.id.ll_confirm_btn_container).performClick();
        // The confirmed value is returned as a double extra named "value".
        assertEquals(11.0, shadowOf(picker).getResultIntent().getDoubleExtra("value", 0), 0);

        // Tenths, and the lower limit, on the battery capacity (0-50 Ah).
        leave(speed);
        // The speed screen is left first, and the list then opens the battery screen.
        Activity battery = ebike(list, 2);
        battery.findViewById(R.id.ll_battery_capacity).performClick();
        picker = Rider.next(battery);
        assertEquals(View.GONE, picker.findViewById(R.id.tv_mph_value).getVisibility());
        picker.findViewById(R.id.two_plus_image).performClick();
        assertEquals("10.1  Ah", Rider.text(picker, R.id.num_tv));
        // 10.1 minus eleven steps of one would be -0.9; it stops at 0.0 and the limit notice
        // shows.
        for (int i = 0; i < 11; i++) picker.findViewById(R.id.one_minus_image).performClick();
        assertEquals("0.0  Ah", Rider.text(picker, R.id.num_tv));
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_limite).getVisibility());
    }

    @Test
    public void rowsShownPerControllerType() {
        SettingListActivity list = settings(Rider.rideOverBluetooth(new BikeStandIn(Rider.NAME, Rider.ADDRESS)));
        ListView lv = (ListView) list.findViewById(R.id.setting_list);
        click(lv, 0);
        Activity display = Rider.next(list);
        ((CompoundButton) display.findViewById(R.id.radioButton2)).setChecked(true);
        leave(display);
        assertEquals(1, BluetoothData.settingValue.getContorllerProtocolType());
        Activity speed = ebike(list, 1);
        assertEquals(View.GONE, speed.findViewById(R.id.rl_speed_magnets).getVisibility());
        Activity battery = ebike(list, 2);
        assertEquals(View.GONE, battery.findViewById(R.id.rl_current_limit).getVisibility());
        assertEquals(View.GONE, battery.findViewById(R.id.rl_start_acc).getVisibility());
        Activity pas = ebike(list, 3);
        assertEquals(View.GONE, pas.findViewById(R.id.ll_seekbars).getVisibility());
        Activity pedal = ebike(list, 4);
        assertEquals(View.VISIBLE, pedal.findViewById(R.id.tv_not_support).getVisibility());
        assertEquals(View.GONE, pedal.findViewById(R.id.rl_duty_cycle).getVisibility());
        // Every screen opened here stays open until Rider.close destroys it after the test.
        Activity throttle = ebike(list, 5);
        assertEquals(View.GONE, throttle.findViewById(R.id.rl_limit_by_paslevel).getVisibility());
        assertEquals(View.VISIBLE, throttle.findViewById(R.id.rl_throllte_max).getVisibility());
    }
}
