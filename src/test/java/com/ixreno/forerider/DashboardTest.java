package com.ixreno.forerider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.bean.Device;
import com.ixreno.forerider.db.DatabaseHelper;
import com.ixreno.forerider.db.TableUtil;
import com.ixreno.forerider.ViewUtil.PageView;
import com.ixreno.foreriderPro.R;
import com.ixreno.stubs.BikeStandIn;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The dashboard over Bluetooth with a protocol 0 (3a 1a) controller: the rider's ride, controls,
 * display, faults, BMS battery and power off. The stand-in controller answers each 3a 1a request
 * with one 13-byte frame 3a 1a 53 00 ST CU PH PL ER sum 0d 0a (main-protocol.md §2). Defaults:
 * wheel 2074 mm, battery 31.5-42.0 V, level 1 of 5; the module reads 1.5 V once powered (36.3 V).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DashboardTest {
    // Wheel period 300 ms: 36*2074/300 = 24.8 km/h; current 3 (1.0 A): 36 W at 36.3 V, 45 %.
    private volatile int period = 300;
    private volatile int current = 3;
    /**
     * Error byte ER of each frame; 0 means no fault, and faults sets 0x23 while the ride runs.
     */
    private volatile int fault;
    /**
     * How many frames controller returns to one 3a 1a request; showDataSwitch raises it to 14 and
     * later drops it back to 1.
     */
    private volatile int framesPerPoll = 1;
    /**
     * While false, 3a 1a polls get no reply but BMS requests are still handled, which brings up
     * the communication fault.
     */
    private volatile boolean answering = true;
    /**
     * Reply to a 3a 16 BMS request; while null these requests go unanswered and the battery level
     * comes from the voltage.
     */
    private volatile byte[] bmsReply;
    /**
     * Makes ADC4 read 1.5 V before the module has powered the bike, as when the bike's own display
     * already runs it.
     */
    private boolean ownDisplayOn;
    private BikeStandIn bike;
    private MonitorActivity dash;

    @After
    public void leave() {
        Rider.close();
    }

    @Test
    public void bluetoothRide() throws Exception {
        powerOn();
        Device before = stored();
        List<String> w = writes();
        assertEquals("AT+PIO20", w.get(0));
        // The ADC4 read comes before PIO21 switches the supply on, and the baud is asked only
        // after that.
        assertTrue(w.indexOf("AT+ADC4?") < w.indexOf("AT+PIO21") && w.indexOf("AT+PIO21") < w.indexOf("AT+BAUD?"));
        waitFor(() -> text(R.id.tv_blue_speed).equals("24.8"), 5000);
        assertEquals("24.8", text(R.id.tv_pink_speed));
        assertEquals("36", text(R.id.tv_blue_power));
        assertEquals(45, ((ProgressBar) dash.findViewById(R.id.pb_blue_battery)).getProgress());
        assertEquals(45, ((ProgressBar) dash.findViewById(R.id.pb_pink_battery)).getProgress());
        // Range: 45 % of 10 Ah at 24.8 km/h and 1.0 A.
        assertEquals("111", text(R.id.tv_blue_distance_empty));
        // Same as MathUtil.formatDoubleLong: the six cells show the trip's whole kilometres,
        // zero-padded.
        assertEquals(String.format("%06d", (long) Double.parseDouble(text(R.id.tv_blue_trip))), odometer());
        // Well past 13 replies the ride is still polled: the level shows, frames keep coming.
        int polls = count("3a1a52");
        waitFor(() -> count("3a1a52") >= polls + 12, 8000);
        assertEquals("1", text(R.id.tv_blue_pas));
        // With one reply per poll the count never passes 12, so show-data mode stays off.
        assertEquals(View.GONE, dash.findViewById(R.id.iv_show_data_mode).getVisibility());
        assertEquals("24.8", text(R.id.tv_blue_speed));
        assertFalse(text(R.id.tv_counter_time).equals("00:00:00"));
        // Chart: speed series (index 1) holds the points, newest first.
        Field f = MonitorActivity.class.getDeclaredField("mDataset");
        // mDataset is private, so reflection reads the chart's series.
        f.setAccessible(true);
        XYMultipleSeriesDataset chart = (XYMultipleSeriesDataset) f.get(dash);
        assertTrue(chart.getSeriesAt(1).getItemCount() > 10);
        assertEquals(24.8, chart.getSeriesAt(1).getY(0), 0.01);
        // The 5 s save wrote the trips of this ride.
        Device saved = stored();
        // 0.02 km at 24.8 km/h is about 3 s of riding (20 m at 6.9 m/s).
        assertTrue(Double.valueOf(saved.getTripA()) > Double.valueOf(before.getTripA()) + 0.02);
        assertTrue(Double.valueOf(saved.getODO()) > Double.valueOf(before.getODO()) + 0.02);
    }

    @Test
    public void riderControls() {
        powerOn();
        assertEquals("3300", nextLevelBytes()); // level 1: 20 % of 255, bit 0
        click(R.id.iv_blue_pasup);
        assertLevel("2");
        // Level 2 is 40 % of 255, 102, which is 0x66.
        assertEquals("6640", nextLevelBytes());
        for (int i = 0; i < 4; i++) click(R.id.iv_black_pasup);
        assertLevel("5"); // the top of the 5 levels holds
        assertEquals("ff02", nextLevelBytes());
        // Six presses from level 5 take one more step than needed to reach 0, so the floor is
        // tested too.
        for (int i = 0; i < 6; i++) click(R.id.iv_pink_pasdown);
        assertLevel("0");
        assertEquals("0000", nextLevelBytes());

        click(R.id.iv_blue_light);
        assertIcons(R.drawable.ic_black_light_on, R.drawable.ic_blue_light_on, R.drawable.ic_pink_light_on,
                R.id.iv_black_light, R.id.iv_blue_light, R.id.iv_pink_light);
        // At level 0 the power byte is 00; the light sets 0x80 in the flags byte.
        assertEquals("0080", nextLevelBytes());
        // The pink row's layout toggles the light as well as the icons do.
        click(R.id.rl_pink_light);
        assertIcons(R.drawable.ic_black_light_off, R.drawable.ic_blue_light_off, R.drawable.ic_pink_light_off,
                R.id.iv_black_light, R.id.iv_blue_light, R.id.iv_pink_light);
        assertEquals("0000", nextLevelBytes());

        // Walk: held under 2 s nothing; at 2 s on until the finger lifts.
        View man = dash.findViewById(R.id.iv_blue_man);
        touch(man, MotionEvent.ACTION_DOWN);
        // 1900 ms is just short of the 2 s hold, so walk must still be off.
        Rider.idleFor(1900);
        assertIcons(R.drawable.ic_black_man_off, R.drawable.ic_blue_man_off, R.drawable.ic_pink_man_off,
                R.id.iv_black_man, R.id.iv_blue_man, R.id.iv_pink_man);
        Rider.idleFor(200);
        assertIcons(R.drawable.ic_black_man_on, R.drawable.ic_blue_man_on, R.drawable.ic_pink_man_on,
                R.id.iv_black_man, R.id.iv_blue_man, R.id.iv_pink_man);
        assertEquals("3210", nextLevelBytes()); // walk power 51 with level bit 0 clear, flag 0x10
        touch(man, MotionEvent.ACTION_UP);
        assertIcons(R.drawable.ic_black_man_off, R.drawable.ic_blue_man_off, R.drawable.ic_pink_man_off,
                R.id.iv_black_man, R.id.iv_blue_man, R.id.iv_pink_man);
        assertEquals("0000", nextLevelBytes());
    }

    @Test
    public void displayControls() throws Exception {
        // No responder and no power press: only the display is exercised here.
        bike = new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        dash = Rider.rideOverBluetooth(bike);
        PageView pages = (PageView) dash.findViewById(R.id.pageview);
        int width = pages.mScreenWidth;
        // Each swipe moves one page width; the third swipe stays at 2 × width, so that is the last
        // page.
        swipeLeft(pages);
        assertEquals(width, pages.getScrollX());
        swipeLeft(pages);
        assertEquals(2 * width, pages.getScrollX());
        swipeLeft(pages);
        assertEquals(2 * width, pages.getScrollX());
        Device device = stored();
        Intent again = new Intent(dash, MonitorActivity.class).putExtra("CONNECT_MODE", 1).putExtra("device", device);
        // Pause and then destroy, in the order the system uses when an activity ends.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(dash);
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(dash);
        // The trips change in the database while no dashboard is open, so the reopened one must
        // read them from storage.
        device.setTripA("1.5");
        device.setTripB("2.5");
        device.setODO("123.4");
        store(device);

        // The dashboard opens again on the page the rider left.
        dash = Rider.open(again);
        Rider.idleFor(200);
        assertEquals(2 * width, ((PageView) dash.findViewById(R.id.pageview)).getScrollX());

        // Whole kilometres fill the cells: 1.5 gives 000001 and 123.4 gives 000123.
        assertTrip(R.string.trip_a, "1.5", "000001");
        // Each of the three views steps the trip shown from trip A to trip B to ODO and back to
        // trip A.
        click(R.id.ll_blue_trip);
        assertTrip(R.string.trip_b, "2.5", "000002");
        click(R.id.rl_pink_trip_layout);
        assertTrip(R.string.odo, "123.4", "000123");
        click(R.id.ll_trip);
        assertTrip(R.string.trip_a, "1.5", "000001");

        TextView label = (TextView) dash.findViewById(R.id.tv_speed_label);
        // The value and its label both step the speed shown: speed, then average, then maximum,
        // then speed again.
        click(R.id.tv_blue_speed);
        assertEquals(dash.getString(R.string.average_speed), label.getText().toString());
        click(R.id.tv_speed_label);
        assertEquals(dash.getString(R.string.max_speed), label.getText().toString());
        click(R.id.tv_blue_speed);
        assertEquals(dash.getString(R.string.speed), label.getText().toString());

        // The clock and elapsed time swap places; the view clicked is hidden and the other is
        // shown.
        click(R.id.ll_time);
        assertShown(R.id.ll_elapsed_time, R.id.ll_pink_elapsed_time);
        assertEquals(View.GONE, dash.findViewById(R.id.ll_time).getVisibility());
        click(R.id.ll_pink_elapsed_time);
        assertShown(R.id.ll_time, R.id.ll_pink_time);
        assertEquals(View.GONE, dash.findViewById(R.id.ll_elapsed_time).getVisibility());
    }

    @Test
    public void faults() {
        // Set before powerOn so the very first polls already go unanswered.
        answering = false;
        powerOn();
        // Silence: the communication fault, and the protocols 1, 2 and 0 tried in turn.
        waitFor(() -> text(R.id.tv_blue_error_text).equals(dash.getString(R.string.message_error)), 5000);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.iv_message_error).getVisibility());
        // (25-10)<<3|5 is 120|5, which is 125 or 7d; each search starts at the index of the last
        // match, so the order 1, 2, 0 is checked.
        int p1 = waitForWrite("46[0-9a-f]{2}7d.*", 0); // 46 level (25-10)<<3|5
        int p2 = waitForWrite("55.*0d", p1);
        waitForWrite("3a1a5.*", p2);
        // The controller answers again, with a motor fault (status 0x23).
        fault = 0x23;
        answering = true;
        waitFor(() -> dash.findViewById(R.id.iv_motor_error).getVisibility() == View.VISIBLE, 5000);
        assertEquals(dash.getString(R.string.motor_error), text(R.id.tv_blue_error_text));
        assertEquals(dash.getString(R.string.motor_error), text(R.id.tv_pink_error_text));
        // Once frames arrive the communication fault clears while the motor fault stays.
        assertEquals(View.INVISIBLE, dash.findViewById(R.id.iv_message_error).getVisibility());
        assertEquals("24.8", text(R.id.tv_blue_speed));
    }

    @Test
    public void batteryFromBms() {
        // 3a 16 0d 02 SS 00 sum 0d 0a: 80 %, against 45 % from the voltage.
        bmsReply = bytes(0x3a, 0x16, 0x0d, 0x02, 0x50, 0x00, 0x75, 0x00, 0x0d, 0x0a);
        powerOn();
        waitFor(() -> text(R.id.tv_blue_speed).equals("24.8"), 5000);
        assertEquals(80, ((ProgressBar) dash.findViewById(R.id.pb_blue_battery)).getProgress());
        assertEquals(80, ((ProgressBar) dash.findViewById(R.id.pb_pink_battery)).getProgress());
        assertEquals(R.drawable.ic_power_bms, resId(dash.findViewById(R.id.blue_battery_bg).getBackground()));
        // The polls keep asking the BMS.
        int asked = count("3a160d010b2f000d0a");
        waitFor(() -> count("3a160d010b2f000d0a") > asked, 6000);
        assertEquals(80, ((ProgressBar) dash.findViewById(R.id.pb_blue_battery)).getProgress());
    }

    @Test
    public void powerOff() {
        powerOn();
        waitFor(() -> text(R.id.tv_blue_speed).equals("24.8"), 5000);
        // The blue dashboard's power icon ends the ride, as iv_power_off began it.
        click(R.id.iv_blue_power);
        waitFor(() -> dash.findViewById(R.id.rl_top_board).getVisibility() == View.VISIBLE, 2000);
        assertEquals("AT+PIO20", last(writes()));
        assertFalse(bike.isPowered());
        assertShown(R.id.rl_blue_top_board, R.id.rl_pink_top_board);
        assertEquals("0.0", text(R.id.tv_blue_speed));
        assertEquals("0", text(R.id.tv_blue_power));
        // With mustHappen false, 1.5 s of silence passes the wait and shows polling has stopped.
        int sent = bike.getWrites().size();
        waitFor(() -> bike.getWrites().size() > sent, 1500, false);
        assertEquals(sent, bike.getWrites().size()); // no more polling
    }

    /** A standing bike (speed 0, no current) for 1200 frames: the dashboard powers it off. */
    @Test
    public void idleBikePowersItselfOff() {
        period = 3500;
        current = 0;
        framesPerPoll = 12; // at most 12 replies to one poll, else show-data mode
        powerOn();
        // 1200 frames at 12 a poll take 100 polls, hence the 90 s allowance.
        waitFor(() -> !bike.isPowered(), 90000);
        assertEquals("AT+PIO20", last(writes()));
        waitFor(() -> dash.findViewById(R.id.rl_top_board).getVisibility() == View.VISIBLE, 2000);
    }

    /**
     * More than 12 notifications the app did not ask for mean the bike's own display drives the
     * controller: polling stops and the dashboard shows data only; 3 s of silence ends it, the
     * module's power is cycled and polling starts again.
     */
    @Test
    public void showDataSwitch() {
        powerOn();
        waitFor(() -> text(R.id.tv_blue_speed).equals("24.8"), 5000);
        // Fourteen frames to one poll: once 13 are counted, the next one switches.
        framesPerPoll = 14;
        waitFor(() -> text(R.id.tv_blue_pas).equals("--"), 2000);
        // Back to one frame per poll so the silence that ends show-data mode can begin.
        framesPerPoll = 1;
        assertEquals("--", text(R.id.tv_blue_pas));
        assertEquals(dash.getString(R.string.dash_open), text(R.id.tv_blue_error_text));
        assertEquals(View.VISIBLE, dash.findViewById(R.id.iv_show_data_mode).getVisibility());
        int polls = count("3a1a5");
        int before = bike.getWrites().size();
        waitFor(() -> text(R.id.tv_blue_pas).equals("1"), 6000);
        // Only the writes made since the switch, so an earlier PIO20 or PIO21 can't satisfy the
        // order check.
        List<String> w = writes().subList(before, bike.getWrites().size());
        assertTrue(w.indexOf("AT+PIO20") >= 0 && w.indexOf("AT+PIO20") < w.indexOf("AT+PIO21"));
        waitFor(() -> count("3a1a5") > polls, 2000);
        assertTrue(bike.isPowered());
    }

    /** A bike already running on its own display at power-on: data only, polled at once. */
    @Test
    public void runningBikeAtPowerOn() {
        ownDisplayOn = true;
        bike = new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        bike.setResponder(this::controller);
        // With ownDisplayOn the ADC4 reads 1.5 V at once, so the bike counts as already running at
        // power-on.
        bike.setAdc4Volts(1.5);
        dash = Rider.rideOverBluetooth(bike);
        click(R.id.iv_power_off);
        waitFor(() -> text(R.id.tv_blue_speed).equals("24.8"), 5000);
        // The supply is already on, so the module never switches PIO2 on.
        assertFalse(writes().contains("AT+PIO21"));
        assertEquals("--", text(R.id.tv_pink_pas));
        assertEquals(dash.getString(R.string.dash_open), text(R.id.tv_pink_error_text));
        assertEquals(View.GONE, dash.findViewById(R.id.rl_top_board).getVisibility());
        // Leaving in data-only mode: its 3 s timeout must not reach the closed dashboard.
        Rider.close();
        Rider.waitFor(() -> false, 3500);
    }

    // --- the bike and the rider's hands ---

    private List<byte[]> controller(byte[] request) {
        // The module's ADC4 reads the controller's supply, which its PIO2 switches.
        bike.setAdc4Volts(bike.isPowered() || ownDisplayOn ? 1.5 : 0);
        List<byte[]> out = new ArrayList<byte[]>();
        // BMS requests are checked first and answered whatever answering holds.
        if (request.length > 2 && request[0] == 0x3a && request[1] == 0x16) {
            if (bmsReply != null) out.add(bmsReply);
        } else if (answering && request.length > 2 && request[0] == 0x3a && request[1] == 0x1a) {
            for (int i = 0; i < framesPerPoll; i++) out.add(frame());
        }
        return out;
    }

    private byte[] frame() {
        // Period 300 is 0x012c: PH 01, PL 2c.
        int[] f = {0x3a, 0x1a, 0x53, 0, 0, current, period >> 8, period & 0xff, fault, 0, 0, 0x0d, 0x0a};
        int sum = 0;
        // Bytes 1 to 8 are summed, little-endian into bytes 9 and 10: 1a+53+00+00+03+01+2c+00 is
        // 0x9d, so 9d 00.
        for (int i = 1; i <= 8; i++) sum += f[i];
        f[9] = sum & 0xff;
        f[10] = sum >> 8;
        return bytes(f);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low 8 bits, so 0xff becomes the byte -1.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    /** Ride to the dashboard and press power: the bike is in standby (ADC4 0 V) until the module powers it. */
    private void powerOn() {
        bike = new BikeStandIn(Rider.NAME, Rider.ADDRESS);
        bike.setResponder(this::controller);
        dash = Rider.rideOverBluetooth(bike);
        click(R.id.iv_power_off);
        // AT+BAUD? follows PIO21, so once it appears the power-on steps are done.
        waitFor(() -> writes().contains("AT+BAUD?"), 3000);
    }

    /** Timers run on real threads: wait for their effect while the main looper runs. */
    private static void waitFor(BooleanSupplier done, long millis) {
        waitFor(done, millis, true);
    }

    private static void waitFor(BooleanSupplier done, long millis, boolean mustHappen) {
        // Rider.waitFor returns false on timeout; fail only when the condition had to hold.
        if (!Rider.waitFor(done, millis) && mustHappen) fail("timed out");
    }

    private int waitForWrite(String regex, int from) {
        // A one-element array because the lambda can't assign a local; the index found is returned
        // so the next search can start after it.
        int[] at = {-1};
        waitFor(() -> {
            List<String> w = hexWrites();
            for (int i = from; i < w.size(); i++) {
                if (w.get(i).matches(regex) && !w.get(i).equals("4616010d046e")) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 8000);
        return at[0];
    }

    /** Bytes 4 and 5 (level power and flags) of a protocol 0 frame sent after this call. */
    private String nextLevelBytes() {
        int polls = count("3a1a52");
        // Two more polls make sure the frame read was built after the change being checked.
        waitFor(() -> count("3a1a52") >= polls + 2, 3000);
        List<String> w = hexWrites();
        // Two hex characters per byte: characters 8 to 11 are bytes 4 and 5, counted from 0. The
        // loop has no end test and relies on the wait above having seen a poll.
        for (int i = w.size() - 1; ; i--) if (w.get(i).startsWith("3a1a52")) return w.get(i).substring(8, 12);
    }

    private List<String> writes() {
        List<String> w = new ArrayList<String>();
        // AT commands are plain text, so they compare as ASCII strings.
        for (byte[] b : bike.getWrites()) w.add(new String(b, StandardCharsets.US_ASCII));
        return w;
    }

    private List<String> hexWrites() {
        List<String> w = new ArrayList<String>();
        for (byte[] b : bike.getWrites()) {
            StringBuilder s = new StringBuilder();
            // %02x prints a negative byte as its unsigned value, so 0xff gives "ff".
            for (byte x : b) s.append(String.format("%02x", x));
            w.add(s.toString());
        }
        return w;
    }

    private int count(String hexPrefix) {
        int n = 0;
        for (String w : hexWrites()) if (w.startsWith(hexPrefix)) n++;
        return n;
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a view left unwired fails
        // here.
        assertTrue(dash.findViewById(id).performClick());
        // Runs the main-thread work the click posted before the test checks the views.
        Rider.idle();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Touch at (5, 5) inside the view with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
        Rider.idle();
    }

    private static void swipeLeft(PageView pages) {
        long t = SystemClock.uptimeMillis();
        int w = pages.mScreenWidth;
        // Drag from 90 % to 10 % of the width in eight moves 10 ms apart, then lift; the 400 ms
        // wait lets the page settle.
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 100, 0));
        for (int i = 1; i <= 8; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), 100, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, 100, 0));
        Rider.idleFor(400);
    }

    private String text(int id) {
        return ((TextView) dash.findViewById(id)).getText().toString();
    }

    private String odometer() {
        // The cells are read left to right, giving a six-digit string to compare.
        int[] cells = {R.id.tv_black_trip1, R.id.tv_black_trip2, R.id.tv_black_trip3, R.id.tv_black_trip4, R.id.tv_black_trip5, R.id.tv_black_trip6};
        StringBuilder s = new StringBuilder();
        for (int id : cells) s.append(text(id));
        return s.toString();
    }

    private void assertLevel(String level) {
        assertEquals(level, text(R.id.tv_black_pas));
        assertEquals(level, text(R.id.tv_blue_pas));
        assertEquals(level, text(R.id.tv_pink_pas));
    }

    private void assertTrip(int name, String value, String odometer) {
        assertEquals(dash.getString(name), text(R.id.tv_trip_name));
        assertEquals(dash.getString(name), text(R.id.tv_pink_trip_name));
        assertEquals(value, text(R.id.tv_blue_trip));
        assertEquals(value, text(R.id.tv_pink_trip));
        assertEquals(odometer, odometer());
    }

    private void assertIcons(int black, int blue, int pink, int blackId, int blueId, int pinkId) {
        assertEquals(black, resId(((ImageView) dash.findViewById(blackId)).getDrawable()));
        assertEquals(blue, resId(((ImageView) dash.findViewById(blueId)).getDrawable()));
        assertEquals(pink, resId(((ImageView) dash.findViewById(pinkId)).getDrawable()));
    }

    private void assertShown(int... ids) {
        for (int id : ids) assertEquals(View.VISIBLE, dash.findViewById(id).getVisibility());
    }

    private static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private static Device stored() {
        try {
            return TableUtil.query(OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getDao(), Rider.NAME);
        } finally {
            // Each getHelper is matched by releaseHelper so ORMLite's helper use count stays
            // balanced.
            OpenHelperManager.releaseHelper();
        }
    }

    private static void store(Device device) throws Exception {
        try {
            OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getDao().update(device);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
