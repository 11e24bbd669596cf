/*
 * Robolectric tests that drive the app against a simulated bike reached over Bluetooth and, for
 * update checks and downloads, a local web server backed by a temporary folder. Each test opens a
 * screen through openRow and installs a responder lambda that maps each write the bike gets to its
 * reply frames, or to null for silence. It then waits with await for screen text, a toast or a
 * count of writes. Writes are compared as lowercase hex text through sent, so the frames built by
 * uartBms, bms3a and controller and the prefixes in assertions share one format. The server is
 * started only by serve and stopped after each test that started it.
 */
package com.ixreno.forerider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreno.forerider.ViewUtil.VerticalProgressBar;
import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.fancycoverflow.FancyCoverFlow;
import com.ixreno.foreriderPro.R;
import com.ixreno.stubs.BikeStandIn;
import com.ixreno.stubs.WebStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Fault diagnosis, BMS screen, controller firmware update, app update. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisBmsUpdateTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards; serve writes the files
     * to be served under its root.
     */
    @Rule
    public TemporaryFolder web = new TemporaryFolder();
    /**
     * Stays null until the first serve call, so stopServer must check it.
     */
    private WebStandIn server;
    /**
     * Set by openRow and replaced in each test; sent reads the writes it has received so far.
     */
    private BikeStandIn bike;

    @After
    public void stopServer() {
        // Tests without files never start a server, hence the null check.
        if (server != null) server.stop();
        Rider.close();
    }

    /** Rides a bike of this name, opens settings and taps the row. */
    private Activity openRow(String name, int row) {
        // The name decides which display layout the bike reports, and so which settings button is
        // shown.
        bike = new BikeStandIn(name, Rider.ADDRESS);
        MonitorActivity monitor = Rider.rideOverBluetooth(bike);
        // Only one of these three buttons is visible, depending on the layout, so the first
        // visible one is clicked and the loop stops.
        for (int id : new int[]{R.id.iv_black_set, R.id.iv_blue_set, R.id.rl_pink_set}) {
            View button = monitor.findViewById(id);
            if (button != null && button.isShown()) {
                button.performClick();
                break;
            }
        }
        // The settings list opened by that click; row 4 leads to the BMS screen, 5 to fault
        // diagnosis and 6 to firmware update in the tests below.
        Activity list = Rider.next(monitor);
        ((ListView) list.findViewById(R.id.setting_list)).performItemClick(null, row, row);
        // Returns the activity that the row tap started, not the list.
        return Rider.next(list);
    }

    /** Idles the main looper until the condition holds (timers and executors run on real threads). */
    private static void await(long millis, BooleanSupplier condition) {
        // The failure message carries the time limit, so a timeout reads as "not reached in 3000
        // ms" and not as a bare assertion error.
        assertTrue("not reached in " + millis + " ms", Rider.waitFor(condition, millis));
    }

    /**
     * Writes content to path under the temporary root, creating parent folders, so
     * "firmware_update/fw.lsh" is served under that subpath.
     */
    private void serve(String path, byte[] content) throws Exception {
        File file = new File(web.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // The server is started once and keeps serving the whole root, so files written by later
        // calls are served as well.
        if (server == null) {
            server = new WebStandIn(web.getRoot());
            server.start();
        }
    }

    /**
     * Reads two hex digits per byte: "3a74" becomes {0x3a, 0x74}; an odd trailing digit is
     * dropped.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lowercase digits, with negative bytes printed unsigned (-1 gives
        // "ff"), so prefixes passed to sent must be lowercase.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** How many writes the bike got that start with this hex text. */
    private int sent(String prefix) {
        int n = 0;
        // Counts every matching write, including repeats, so the assertions below pin exact resend
        // counts.
        for (byte[] w : bike.getWrites()) if (hex(w).startsWith(prefix)) n++;
        return n;
    }

    private static List<byte[]> reply(String text) {
        // Wraps the ASCII bytes of the text as a single reply frame.
        return Collections.singletonList(text.getBytes(StandardCharsets.US_ASCII));
    }


    private static String toast() {
        // May return null before any toast has been shown, which is why callers write
        // expected.equals(toast()).
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- fault diagnosis ----

    @Test
    public void faultDiagnosis() throws Exception {
        // Row 5 of the settings list opens fault diagnosis.
        final Activity screen = openRow(Rider.NAME, 5);
        // Echoes back every write whose first two bytes are 3a 74, and ignores all others.
        bike.setResponder(req -> hex(req).startsWith("3a74") ? Collections.singletonList(req) : null);
        screen.findViewById(R.id.tv_start_test).performClick();
        // The label changes as soon as the button is clicked, before any reply arrives.
        assertEquals(screen.getString(R.string.reday_test), Rider.text(screen, R.id.tv_start_test));
        await(3000, () -> Rider.text(screen, R.id.tv_start_test).equals(screen.getString(R.string.start_test)));
        // Exactly one such request goes out, so an echoed answer ends the test without resends.
        assertEquals(1, sent("3a74040d0a"));
        Rider.idleFor(100);
        // The first child of the selected cover-flow item shows the outcome through its background
        // drawable.
        View brake = ((ViewGroup) ((FancyCoverFlow) screen.findViewById(R.id.fancy_fault)).getSelectedView()).getChildAt(0);
        assertEquals(R.drawable.brake_ok_1, shadowOf(brake.getBackground()).getCreatedFromResId());
        assertFalse(screen.isFinishing());
    }

    /** The motor test gets no echo: its message after 31 sends; then a silent bike closes the screen. */
    @Test
    public void diagnosis_noEchoTimesOutThenSilentBikeNotSupported() throws Exception {
        final Activity screen = openRow(Rider.NAME, 5);
        // Only this exact frame is echoed, so the request sent for the selected fault gets no
        // answer.
        bike.setResponder(req -> hex(req).equals("3a74000d0a") ? Collections.singletonList(req) : null);
        ((FancyCoverFlow) screen.findViewById(R.id.fancy_fault)).setSelection(3602);
        // Lets the cover flow settle so that the name label follows the new selection.
        Rider.idleFor(100);
        assertEquals(screen.getResources().getStringArray(R.array.bike_fault_name)[2], Rider.text(screen, R.id.tv_fault_name));
        screen.findViewById(R.id.tv_start_test).performClick();
        final String timeout = screen.getString(R.string.no_right_signal_detected) + screen.getString(R.string.start_again);
        await(20000, () -> timeout.equals(toast()));
        // The toast appears only after 31 unanswered sends of this request.
        assertEquals(31, sent("3a74080d0a"));
        assertEquals(screen.getString(R.string.start_test), Rider.text(screen, R.id.tv_start_test));
        assertFalse(screen.isFinishing());

        // With no responder, no write gets an answer at all, and the screen then closes itself
        // with a second toast.
        bike.setResponder(null);
        await(3000, screen::isFinishing);
        assertEquals(screen.getString(R.string.no_support_troubleshoot_fuc), toast());
    }

    // ---- BMS ----

    /**
     * A UART BMS: 47 16 01 CMD LEN data(LEN, low byte first) CS, for each 46 16 01 CMD LEN CS. The
     * batch number (0x23) comes in two parts, the first one byte short of its data's end.
     */
    private static List<byte[]> uartBms(byte[] req) {
        // Anything that is not a UART request (first byte 0x46) gets no answer, so the 0x3a path
        // in the test below sees silence here.
        if (req[0] != 0x46) return null;
        // The reply copies the request's command and length; its data field is len bytes, starting
        // at index 5.
        int cmd = req[3], len = req[4];
        byte[] out = new byte[len + 6];
        out[0] = 0x47;
        out[1] = 0x16;
        out[2] = 0x01;
        out[3] = (byte) cmd;
        out[4] = (byte) len;
        if (cmd >= 0x20 && cmd <= 0x23) {
            // Commands 0x20 to 0x23 all get the same 12 ASCII bytes, which fill out[5..16] when
            // len is 12.
            System.arraycopy("FR-0001-ABCD".getBytes(StandardCharsets.US_ASCII), 0, out, 5, 12);
        } else if (cmd == 0x16) {
            // Only the third data byte is set; the first two stay zero.
            out[7] = 0x05;
        } else if (cmd != 0) {
            // Two bytes, low first: 52000 is 0xcb20, so out[5] is 0x20 and out[6] is 0xcb; the app
            // shows it as "52.000".
            int v = cmd == 0x10 ? 52000 : cmd == 0x0d ? 80 : 1000;
            out[5] = (byte) v;
            out[6] = (byte) (v >> 8);
        }
        // The checksum is the byte-wise sum, wrapping at 256, of every byte before it, header
        // included.
        for (int i = 0; i < len + 5; i++) out[len + 5] += out[i];
        // With len 12 the 18-byte answer is split into 16 bytes and then 2, so the last data byte
        // and the checksum arrive in a second frame.
        if (cmd == 0x23) return Arrays.asList(Arrays.copyOf(out, len + 4), Arrays.copyOfRange(out, len + 4, out.length));
        return Collections.singletonList(out);
    }

    private static String row(ListView list, int i) {
        // Builds a fresh row view through the adapter, so the value is read whether or not the row
        // is on screen.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_message_value)).getText().toString();
    }

    @Test
    public void bmsScreen() throws Exception {
        final Activity bms = openRow(Rider.NAME, 4);
        bike.setResponder(DiagnosisBmsUpdateTest::uartBms);
        // The probe answer starts the reads twice (BMSActivity:357-363): each value is asked twice.
        await(10000, () -> sent("461601230c") == 2);
        Rider.idleFor(100);
        ListView values = (ListView) bms.findViewById(R.id.bms_info_list);
        ListView battery = (ListView) bms.findViewById(R.id.battery_info_list);
        assertEquals("52.000", row(values, 0));
        assertEquals("80", row(values, 2));
        assertEquals("FR-0001-ABCD", row(battery, 7));
        String[] warnings = bms.getResources().getStringArray(R.array.warning_text_array);
        assertEquals(View.VISIBLE, bms.findViewById(R.id.ll_warning).getVisibility());
        // Low byte 0x05: bits 2 and 0, the sixth and eighth texts counted from bit 7.
        assertEquals(warnings[5] + "," + warnings[7], Rider.text(bms, R.id.tv_warning));
        assertEquals(View.VISIBLE, bms.findViewById(R.id.ll_battery_info).getVisibility());
        assertEquals(View.GONE, bms.findViewById(R.id.cell_info_layout).getVisibility());
    }

    /** A 0x3a BMS: 3a 16 CMD LEN data(low byte first) CS(lo, hi) 0d 0a; three cells from 0x24, two from 0x25. */
    private static List<byte[]> bms3a(byte[] req, int firstCell) {
        // Requests that are not 3a 16 get no answer, including the UART probes sent first.
        if (req[0] != 0x3a || req[1] != 0x16) return null;
        int cmd = req[2];
        // Cell voltages in millivolts; firstCell lets a test change the first cell between reads.
        int[] values = cmd == 0x24 ? new int[]{firstCell, 3800, 3600} : cmd == 0x25 ? new int[]{3500, 3400}
                : new int[]{cmd == 0x10 ? 52000 : cmd == 0x0d ? 80 : 1000};
        // Four header bytes, two per value, a two-byte checksum and the two trailing bytes.
        byte[] out = new byte[8 + 2 * values.length];
        out[0] = 0x3a;
        out[1] = 0x16;
        out[2] = (byte) cmd;
        out[3] = (byte) (2 * values.length);
        for (int i = 0; i < values.length; i++) {
            out[4 + 2 * i] = (byte) values[i];
            out[5 + 2 * i] = (byte) (values[i] >> 8);
        }
        int sum = 0;
        // Sums the unsigned bytes from index 1 up to the last data byte; for cmd 0x10 that is
        // 0x16+0x10+0x02+0x20+0xcb = 275 (0x113), stored as 13 01.
        for (int i = 1; i < out.length - 4; i++) sum += out[i] & 0xff;
        out[out.length - 4] = (byte) sum;
        out[out.length - 3] = (byte) (sum >> 8);
        out[out.length - 2] = 0x0d;
        out[out.length - 1] = 0x0a;
        return Collections.singletonList(out);
    }

    private static String cell(Activity bms, int i, int id) {
        // Reads a text view inside the i-th cell view added under ll_cells.
        return ((TextView) ((ViewGroup) bms.findViewById(R.id.ll_cells)).getChildAt(i).findViewById(id)).getText().toString();
    }

    /** No UART answer: the 0x3a BMS is asked; its cells become bars; a pull asks everything again. */
    @Test
    public void bms_3aCellBarsAndPullToRefresh() throws Exception {
        // An array, so the lambda keeps reading the current value after the test changes it.
        final int[] firstCell = {3700};
        final Activity bms = openRow(Rider.NAME, 4);
        bike.setResponder(req -> bms3a(req, firstCell[0]));
        await(10000, () -> sent("3a162501") == 4);
        Rider.idleFor(300);
        // Five UART probes go out unanswered before the app switches to 0x3a requests.
        assertEquals(5, sent("4616010004"));
        // Kept to show after the pull that the values were asked for again.
        int asked = sent("3a161001");
        assertEquals("52.000", row((ListView) bms.findViewById(R.id.bms_info_list), 0));
        // 0x25 is asked four times: the answers after the first find the list already cut to five cells.
        assertEquals("5", row((ListView) bms.findViewById(R.id.bms_info_list), 8));
        assertEquals(View.GONE, bms.findViewById(R.id.ll_battery_info).getVisibility());
        assertEquals(View.VISIBLE, bms.findViewById(R.id.cell_info_layout).getVisibility());
        assertEquals(5, ((ViewGroup) bms.findViewById(R.id.ll_cells)).getChildCount());
        assertEquals("3.700V", cell(bms, 0, R.id.tv_cell_value));
        View bar = ((ViewGroup) bms.findViewById(R.id.ll_cells)).getChildAt(0).findViewById(R.id.pb_cell);
        // The test expects 64 on the bar for a 3700 mV cell.
        assertEquals(64, ((VerticalProgressBar) bar).getProgress());

        // Later 0x24 answers report 3900 mV, so a refreshed screen shows 3.900V.
        firstCell[0] = 3900;
        View scroll = bms.findViewById(R.id.pull_refresh_scrollview);
        long now = SystemClock.uptimeMillis();
        // A finger pulls the screen down by 400 px and lets go.
        for (int y = 0; y <= 410; y += 10) {
            // Steps y from 0 to 410 by 10: DOWN at y 50, MOVEs down to y 450, then UP at the same
            // point, since the pull is capped at 400.
            int action = y == 0 ? MotionEvent.ACTION_DOWN : y == 410 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 50 + Math.min(y, 400), 0));
        }
        // Four more 0x25 requests mean the whole set of reads ran again.
        await(5000, () -> sent("3a162501") == 8);
        Rider.idleFor(300);
        assertTrue(sent("3a161001") > asked);
        assertEquals(5, ((ViewGroup) bms.findViewById(R.id.ll_cells)).getChildCount());
        assertEquals("3.900V", cell(bms, 0, R.id.tv_cell_value));
    }

    // ---- controller firmware update ----

    /** The controller behind the module: OK to the closing 0x55 frame, CK+ and the line's XOR (plus flip) on a mini display. */
    private static List<byte[]> controller(byte[] req, boolean mini, int flip) {
        // Any frame starting with 0x55 is answered "OK", whatever the display type.
        if (req[0] == 0x55) return reply("OK");
        // Frames starting with 0x44 get no answer, and neither does any frame to a display that is
        // not mini.
        if (req[0] == 0x44 || !mini) return null;
        byte x = 0;
        for (byte b : req) x ^= b;
        return Collections.singletonList(new byte[]{'C', 'K', '+', (byte) (x ^ flip)});
    }

    /** After the module's next reset powers the controller on again, it says MPC. */
    private void mpcAfterReset(int resetsBefore) throws Exception {
        // Waits for a reset written after the given count and for the bike to report power again,
        // so the MPC cannot arrive early.
        await(5000, () -> sent(hex("AT+RESET".getBytes())) > resetsBefore && bike.isPowered());
        bike.send("MPC".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Three lines of hex text; assertComplete expects each line to start at least one write as raw
     * bytes.
     */
    private static final String LSH = "0102030405060708090a\n1112131415\n2122232425262728";

    private void assertComplete(final Activity screen) throws Exception {
        await(15000, () -> Rider.text(screen, R.id.tv_progress_text).equals(screen.getString(R.string.update_complete)));
        // Read through reflection from the progress bar's progress field; 100 means the last line
        // was counted.
        assertEquals(100, (int) ReflectionHelpers.getField(screen.findViewById(R.id.update_progress), "progress"));
        // Each line's text is used as a hex prefix, so it must appear at the start of some write.
        for (String line : LSH.split("\n")) assertTrue(line, sent(line) > 0);
    }

    @Test
    public void controllerFirmwareUpdate() throws Exception {
        // Under firmware_update/, the folder this test expects .lsh files to be fetched from by
        // name.
        serve("firmware_update/fw.lsh", LSH.getBytes(StandardCharsets.US_ASCII));
        final Activity screen = openRow(Rider.NAME, 6);
        // Not a mini display: only 0x55 frames are answered.
        bike.setResponder(req -> controller(req, false, 0));
        ((TextView) screen.findViewById(R.id.et_file_name)).setText("fw.lsh");
        screen.findViewById(R.id.tv_start).performClick();
        // The start button stays disabled while an attempt runs and is enabled again on failure.
        assertFalse(screen.findViewById(R.id.tv_start).isEnabled());
        // The controller stays silent: 2 s on, the update is refused, and a retry then works.
        final String refused = screen.getString(R.string.controller_not_support_update);
        await(8000, () -> refused.equals(toast()));
        assertTrue(screen.findViewById(R.id.tv_start).isEnabled());
        await(5000, () -> bike.isPowered());
        // Counted now so that mpcAfterReset waits for the reset sent by the retry, not the one
        // before it.
        int resets = sent(hex("AT+RESET".getBytes()));
        screen.findViewById(R.id.tv_start).performClick();
        mpcAfterReset(resets);
        assertComplete(screen);
        // Exactly five writes start with five 0x44 bytes, the frames the controller never answers.
        assertEquals(5, sent("4444444444"));
    }

    /** A mini display acknowledges each line of a local file; wrong checksums fail it, to be retried. */
    @Test
    public void update_localFileAcknowledgedFailsThenRetried() throws Exception {
        // A file in external storage, for the file chooser to list.
        File local = new File(Environment.getExternalStorageDirectory(), "fw.lsh");
        local.getParentFile().mkdirs();
        Files.write(local.toPath(), LSH.getBytes(StandardCharsets.US_ASCII));
        // The MD name makes the bike a mini display, which acknowledges each line.
        final Activity screen = openRow("L1234-MD-ABCD", 6);
        screen.findViewById(R.id.tv_select_file).performClick();
        final String choose = screen.getString(R.string.choose_file);
        await(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && choose.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) chooser.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        assertEquals(local.getAbsolutePath(), Rider.text(screen, R.id.tv_file_path));

        // Flip 1 spoils every checksum byte, so the first attempt fails.
        bike.setResponder(req -> controller(req, true, 1));
        screen.findViewById(R.id.tv_start).performClick();
        mpcAfterReset(0);
        await(5000, () -> Rider.text(screen, R.id.tv_progress_text).equals(screen.getString(R.string.update_fail_retry)));
        assertTrue(screen.findViewById(R.id.tv_start).isEnabled());

        // Correct checksums from now on, so the retry can complete.
        bike.setResponder(req -> controller(req, true, 0));
        await(5000, () -> bike.isPowered());
        int resets = sent(hex("AT+RESET".getBytes()));
        screen.findViewById(R.id.tv_start).performClick();
        mpcAfterReset(resets);
        assertComplete(screen);
    }

    /** A name the server lacks; then a .bin through the bootloader. */
    @Test
    public void update_missingFileThenBinThroughBootloader() throws Exception {
        byte[] image = new byte[30];
        // Bytes 1 to 30, so a chunk's data can be told apart by value.
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i + 1);
        // Under m0_update/, the folder this test expects .bin files to come from.
        serve("m0_update/fw.bin", image);
        final Activity screen = openRow(Rider.NAME, 6);
        // 01 F1 -> 01 F1 01; 01 03 / 05 / 07 / 09 -> 01 xx 00.
        bike.setResponder(req -> req[0] == 1 ? Collections.singletonList(new byte[]{1, req[1], (byte) (req[1] == (byte) 0xf1 ? 1 : 0), 0}) : null);
        TextView name = (TextView) screen.findViewById(R.id.et_file_name);
        name.setText("none.bin");
        screen.findViewById(R.id.tv_start).performClick();
        await(5000, () -> Rider.text(screen, R.id.tv_progress_text).equals(screen.getString(R.string.file_not_exist)));
        assertTrue(screen.findViewById(R.id.tv_start).isEnabled());

        name.setText("fw.bin");
        screen.findViewById(R.id.tv_start).performClick();
        await(15000, () -> Rider.text(screen, R.id.tv_progress_text).equals(screen.getString(R.string.update_complete)));
        // The 01 f1 exchange happens once, in the second attempt only.
        assertEquals(1, sent("01f1a7"));
        assertEquals(1, sent("010300"));
        assertEquals(1, sent("0105000800200008"));
        // Three writes start 01 07 00, and one of them carries image values 23, 24 and 25 (0x17 to
        // 0x19).
        assertEquals(3, sent("010700"));
        assertEquals(1, sent("01070000160008171819"));
        assertEquals(1, sent("0109a7"));
        assertEquals(100, (int) ReflectionHelpers.getField(screen.findViewById(R.id.update_progress), "progress"));
    }

    // ---- app update ----

    /** Starts the app with its version check (an AsyncTask) run to its end. */
    private static void checkUpdateOnLaunch() {
        PausedExecutorService background = new PausedExecutorService();
        // The app's AsyncTask work is queued on this executor and does not run until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Rider.launch();
        // Runs the queued version check; the idle that follows delivers its result to the main
        // thread.
        background.runAll();
        Rider.idle();
    }

    @Test
    public void appUpdate() throws Exception {
        // The server's version is 2, and this test expects the app's own version code to be lower.
        serve("version.txt", "2".getBytes(StandardCharsets.US_ASCII));
        checkUpdateOnLaunch();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.have_new_version),
                shadowOf(offer).getMessage().toString());
        // Accepting the offer must queue exactly one download request.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Rider.idle();
        // "download" is the DownloadManager service name.
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService("download");
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("http://updates.example/forerider.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void appUpdate_moreDigitsIsNewer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Version 9 against a served 10: a text comparison would rank "10" below "9", so the offer
        // shows that numbers are compared.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 9;
        serve("version.txt", "10".getBytes(StandardCharsets.US_ASCII));
        checkUpdateOnLaunch();
        assertEquals(app.getString(R.string.have_new_version),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void appUpdate_olderVersionOffersNothing() throws Exception {
        serve("version.txt", "0".getBytes(StandardCharsets.US_ASCII));
        checkUpdateOnLaunch();
        // A lower served version leaves no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
