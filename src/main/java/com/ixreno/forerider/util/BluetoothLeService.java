package com.ixreno.forerider.util;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixreno.forerider.activity.MonitorActivity;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Bound service holding the GATT link to the bike's BLE serial module: service FFE0,
 * characteristic FFE1, written to and notifying. It broadcasts inside the app:
 * ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED once the link
 * can be written (notifications on), and one ACTION_DATA_AVAILABLE per notification with its raw
 * bytes in EXTRA_DATA.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    // Set once notifications are on; null while the link is down.
    private BluetoothGattCharacteristic mSerial;
    // Writes wait here while an earlier one is in flight: GATT takes one at a time.
    private final LinkedList<byte[]> mPending = new LinkedList<byte[]>();
    private boolean mWriting;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        close();
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        if (mBluetoothAdapter == null) Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
        return mBluetoothAdapter != null;
    }

    /**
     * Opens a new link to the module at this address, closing any earlier one. Called again after
     * each drop.
     */
    public synchronized boolean connect(String address) {
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w(TAG, "Cannot connect to " + address);
            return false;
        }
        close();
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * Queues bytes for the serial characteristic; they go out after the writes before them.
     * Timer threads call this too. isRepeat marks the periodic poll writes: each restarts
     * MonitorActivity.receiveFlag, so only notifications the app did not ask for count toward
     * its show-data switch.
     */
    public synchronized void WriteValue(byte[] data, boolean isRepeat) {
        if (isRepeat) MonitorActivity.receiveFlag = 0;
        if (mSerial == null || data == null) return;
        mPending.add(data);
        if (!mWriting) writeNext();
    }

    private synchronized void writeNext() {
        byte[] data = mPending.poll();
        mWriting = data != null && mSerial != null;
        if (!mWriting) return;
        mSerial.setValue(data);
        if (!mBluetoothGatt.writeCharacteristic(mSerial)) {
            Log.w(TAG, "Write failed");
            mWriting = false;
        }
    }

    private synchronized void close() {
        mSerial = null;
        mPending.clear();
        mWriting = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    private synchronized void linkReady(BluetoothGattCharacteristic serial) {
        mSerial = serial;
        mPending.clear();
        mWriting = false;
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Late news from a link already closed is ignored.
            if (gatt != mBluetoothGatt) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linkReady(null);
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? gatt.getService(SERIAL_SERVICE) : null;
            BluetoothGattCharacteristic serial = service == null ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
            if (serial == null) {
                Log.w(TAG, "No serial characteristic, status " + status);
                return;
            }
            gatt.setCharacteristicNotification(serial, true);
            BluetoothGattDescriptor config = serial.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                linkReady(descriptor.getCharacteristic());
                broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA, value);
            broadcast(intent);
        }

        // Before Android 13 the value comes in the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };
}
