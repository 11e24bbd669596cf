// Stand-in, not part of the app: the bike's BLE serial module and controller, for runs and tests under Robolectric.
package com.ixreno.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * A stand-in for the bike under Robolectric: its BLE serial module (HM-10 style: service FFE0,
 * characteristic FFE1 with notifications, AT commands) and, behind it, the controller, played
 * through Robolectric's Bluetooth shadows. It advertises its name to the app's LE scans while no
 * link is up, accepts each GATT connection (also after a drop), answers the module's AT commands
 * itself and hands every other write to the caller's Responder (the controller): request bytes
 * in, notifications out. It decodes nothing of the app's frames. Everything it sends reaches the
 * app's BluetoothGattCallback on the main looper, in order. Building it also gives the phone
 * Bluetooth LE, switched on.
 *
 * Its advertising repeats every 100 ms on the main looper, so drive the looper by time
 * (idle, idleFor), not with runToEndOfTasks.
 */
public class BikeStandIn {
    /** The controller: what it answers to one write of the app, as notifications (may be empty). */
    public interface Responder {
        List<byte[]> answer(byte[] request);
    }

    private static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 100;
    private static final long RESTART_MS = 100;

    private final String address;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> writes = new ArrayList<byte[]>();
    private Responder responder;
    private double adc4Volts;
    private int baud;
    private int pio2;
    private boolean advertising;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic serial;
    private BluetoothGattCallback app;

    public BikeStandIn(String name, String address) {
        this.address = address;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // Advertising data: flags (LE only), then the complete local name.
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        scanRecord = new byte[5 + n.length];
        scanRecord[0] = 2;
        scanRecord[1] = 0x01;
        scanRecord[2] = 0x06;
        scanRecord[3] = (byte) (n.length + 1);
        scanRecord[4] = 0x09;
        System.arraycopy(n, 0, scanRecord, 5, n.length);
    }

    public void setResponder(Responder responder) {
        this.responder = responder;
    }

    /** The reading the module gives for AT+ADC4? (the battery voltage / 210 on a full-size display). */
    public void setAdc4Volts(double volts) {
        adc4Volts = volts;
    }

    /** The module's baud setting (0 = 9600, 7 = 1200), as AT+BAUD? reports it. */
    public void setBaud(int baud) {
        this.baud = baud;
    }

    /** True while the module's PIO2 pin, which powers the controller, is on. */
    public boolean isPowered() {
        return pio2 == 1;
    }

    /** Every write the app made so far, in order. */
    public List<byte[]> getWrites() {
        return new ArrayList<byte[]>(writes);
    }

    public boolean isConnected() {
        return gatt != null && link().isConnected() && !link().isClosed();
    }

    /**
     * Starts advertising: from now on, every 100 ms while no link is up, each LE scan the app has
     * running gets this module's name and address.
     */
    public void advertise() {
        if (advertising) return;
        advertising = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, -60, scanRecord);
                }
                main.postDelayed(this, ADVERTISING_INTERVAL_MS);
            }
        });
    }

    /** Sends notifications the app did not ask for. */
    public void send(byte[]... notifications) {
        for (final byte[] value : notifications) {
            main.post(() -> {
                // The module notifies only once the app has switched notifications on.
                if (isConnected() && Arrays.equals(serial.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG).getValue(),
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    app.onCharacteristicChanged(gatt, serial, value.clone());
                }
            });
        }
    }

    /** Drops the link; the module then accepts the app's next connection. */
    public void drop() {
        main.post(() -> {
            if (isConnected()) link().notifyDisconnection(address);
        });
    }

    private ShadowBluetoothGatt link() {
        return Shadow.extract(gatt);
    }

    /** A new connection from the app: offer FFE0/FFE1, see its writes, and connect shortly. */
    private void accept(final BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        app = shadow.getGattCallback();
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial = new BluetoothGattCharacteristic(SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        shadow.setGattCallback(new Link(app));
        main.post(() -> {
            if (gatt == newGatt && !shadow.isClosed()) shadow.notifyConnection(address);
        });
    }

    /** One write of the app: the module answers AT commands; the rest goes to the controller. */
    private void received(byte[] request) {
        writes.add(request);
        String text = new String(request, StandardCharsets.US_ASCII);
        if (text.matches("AT\\+PIO2[01]")) {
            pio2 = text.charAt(7) - '0';
            sendText("OK+PIO2:" + pio2);
        } else if (text.equals("AT+ADC4?")) {
            sendText("OK+ADC4:" + adc4Volts);
        } else if (text.equals("AT+BAUD?")) {
            sendText("OK+Get:" + baud);
        } else if (text.matches("AT\\+BAUD[0-9]")) {
            baud = text.charAt(7) - '0';
            sendText("OK+Set:" + baud);
        } else if (text.equals("AT+RESET")) {
            // The module restarts: the link drops.
            sendText("OK+RESET");
            main.postDelayed(this::drop, RESTART_MS);
        } else if (responder != null) {
            List<byte[]> answer = responder.answer(request);
            if (answer != null) send(answer.toArray(new byte[0][]));
        }
    }

    private void sendText(String text) {
        send(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Passes the shadow's GATT events on to the app, and each write to the bike. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback appCallback) {
            app = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] request = characteristic.getValue().clone();
            main.post(() -> received(request));
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
