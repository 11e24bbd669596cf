/*
 * Start screen that scans for Bluetooth LE devices and passes the chosen one to
 * DeviceConnectActivity. onCreate finishes early when BLE or an adapter is missing; otherwise it
 * requests permissions and checks for updates. The first onResume shows a disclaimer, or skips it,
 * then clears the list and name map and runs a three-second scan. The scan callback adds devices
 * whose names begin with L, merged with stored records. A scan that ends with exactly one device
 * opens it directly. The offline button opens the monitor with a stored or newly created demo
 * device.
 */
package com.ixreno.forerider.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreno.forerider.adapter.DevicesAdapter;
import com.ixreno.forerider.base.BaseActivty;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.bean.Device;
import com.ixreno.forerider.db.TableUtil;
import com.ixreno.forerider.helper.SharePreferencesHelper;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.DialogUtil;
import com.ixreno.forerider.util.DialogUtil.DialogListener;
import com.ixreno.forerider.util.ToastUtils;
import com.ixreno.foreriderPro.R;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivty implements OnClickListener {
	private static final String TAG = MainActivity.class.getSimpleName();
	private ListView mDevicesListView;
	private DevicesAdapter mNewDevicesAdapter;
	private BluetoothAdapter mAdapter;
	/**
	 * Request code for the Bluetooth enable screen. Its result is handled in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	// Stops scanning after 3 seconds.
	private static final long SCAN_PERIOD = 3000;
	private Handler mHandler;
	private Dao<Device, Integer> deviceDao;
	/**
	 * Backing list shared with the adapter, so every change is followed by notifyDataSetChanged.
	 */
	private List<Device> mDevicesList = new ArrayList<Device>();
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;

	/**
	 * Keyed by advertised name, so devices sharing a name appear once. It is cleared with the list
	 * before most scans.
	 */
	private HashMap<String, Device> deviceMap = new HashMap<String, Device>();

    /**
     * Limits the disclaimer and scan flow to the first onResume of this instance. Later resumes
     * skip it.
     */
    private boolean hasResume =false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		deviceDao = getHelper().getDao();
		initWdigets();
		// Main-thread handler used to end each scan after SCAN_PERIOD.
		mHandler = new Handler();

		// Use this check to determine whether BLE is supported on the device.
		// Then you can selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			ToastUtils.TextToast(this, getString(R.string.ble_not_supported));
			finish();
			return;
		}

		// Initializes a Bluetooth adapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mAdapter == null) {
			ToastUtils.TextToast(this, getString(R.string.error_bluetooth_not_supported));
			finish();
			return;
		}
		// Reached only when BLE is supported and an adapter exists.
		requestPermissions();
		new com.ixreno.forerider.util.UpdateManager(this).checkUpdate();
			
	}

	private void requestPermissions() {
		List<String> permissions = new ArrayList<>();
		permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both permissions go in one request, and the answer arrives in
		// onRequestPermissionsResult.
		ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_ASK_PERMISSIONS);
	}
    
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case REQUEST_CODE_ASK_PERMISSIONS:
			// Fewer than two results count as a refusal, for example an empty array from an
			// interrupted request. Only a toast is shown and the screen keeps running.
			if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				ToastUtils.ShortTextToast(getApplicationContext(), "bluetooth functions will not work");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		try {
			// Any exception from the dialog or scan start is logged. The finally block still marks
			// the first resume as done and calls super.
			if (!hasResume) {
				showAgreeDialog();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			hasResume = true;
			super.onResume();
		}
	}

	private void showAgreeDialog() {
		// The disclaimer is skipped if it was accepted earlier with the checkbox ticked, or
		// already shown in this app process through the application-wide prompt flag.
		if (SharePreferencesHelper.getDataBoolean(getApplicationContext(), "ForceRiderSharedPreferences_v1", "agreement_show_key", false) || BaseApplication.getInstance().isPrompt()) {
			if (!mAdapter.isEnabled()) {
				// If the user turns Bluetooth on, onActivityResult starts the scan; if they
				// cancel, it closes this screen.
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
			} else {
				mDevicesList.clear();
                deviceMap.clear();
				mNewDevicesAdapter.notifyDataSetChanged();
				scanLeDevice(true);
			}
		} else {
			final Dialog dialog = new Dialog(this, R.style.MyDialog);
			// 给对话框添加内容
			View view = LayoutInflater.from(this).inflate(R.layout.disclaimer_dialog_layout, null);
			final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_not_again);
			TextView agreeTextView = (TextView) view.findViewById(R.id.bt_agree);
			agreeTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Saves the checkbox state, so an unticked box means the disclaimer shows
					// again in a later process.
					SharePreferencesHelper.saveData(MainActivity.this, "ForceRiderSharedPreferences_v1", "agreement_show_key", Boolean.valueOf(checkBox.isChecked()));
					if (!mAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					} else {
						mDevicesList.clear();
						mNewDevicesAdapter.notifyDataSetChanged();
						scanLeDevice(true);
					}
				}
			});
			dialog.show();
			dialog.setCancelable(false);
			// 用来设置对话框的大小
			WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
			// Sizes the dialog to 90 percent of the screen width and height.
			p.width = (int) (CustomUtil.getDisPlayWidth(this) * 0.9);
			p.height = (int) (CustomUtil.getDisplayHeight(this) * 0.9);
			dialog.getWindow().setAttributes(p);
			dialog.setContentView(view);
			// Sets the prompt flag, so later calls in this process take the first branch.
			BaseApplication.getInstance().setPrompt(true);
		}
	}

	private void initWdigets() {
		TextView scanTextView = (TextView) findViewById(R.id.tv_scan);
		TextView offlineTextView = (TextView) findViewById(R.id.tv_offline);
		TextView onlineShopTextView = (TextView) findViewById(R.id.tv_online_shop);
		mDevicesListView = (ListView) findViewById(R.id.lv_devices);
		scanTextView.setOnClickListener(this);
		offlineTextView.setOnClickListener(this);
		onlineShopTextView.setOnClickListener(this);
		mDevicesListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getDevice can give null for a position, and only a real device opens the
				// password screen.
				Device device = mNewDevicesAdapter.getDevice(position);
				if (device != null) {
					Intent intent = new Intent(MainActivity.this, DeviceConnectActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("device", device);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
		mNewDevicesAdapter = new DevicesAdapter(this, mDevicesList);
		mDevicesListView.setAdapter(mNewDevicesAdapter);
	}

	/**
	 * true starts a scan and schedules its end; false stops the scan and is used by onPause.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopProgressDialog();
					mAdapter.stopLeScan(mLeScanCallback);
					dealResult();
				}
			}, SCAN_PERIOD);
			startProgressDialog(getString(R.string.searching));
			mAdapter.startLeScan(mLeScanCallback);
		} else {
			mAdapter.stopLeScan(mLeScanCallback);
		}

	}

	private void dealResult() {
		// With exactly one match the password screen opens without a tap. Zero or several matches
		// leave the list for the user.
		if (mDevicesList != null && mDevicesList.size() == 1) {
			Device device = mDevicesList.get(0);
			if (device != null) {
				Intent intent = new Intent(MainActivity.this, DeviceConnectActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("device", device);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// List and adapter changes run on the UI thread, where the adapter's data has to
			// change.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.v(TAG, "find device:" + device.getName()+device.getAddress());
					// Only devices with a non-blank name starting with L are listed. The first
					// sighting of a name is kept and later ones are ignored through deviceMap.
					if (CustomUtil.isNotBlank(device.getName()) && device.getName().startsWith("L") ) {
						if (!deviceMap.containsKey(device.getName())&& device.getName().startsWith("L")) {
							Device deviceInfo = new Device();
							// A stored record supplies trips, ODO, password, remember flag and
							// last link time. The address always comes from the current scan.
							Device dbDevice = TableUtil.query(deviceDao, device.getName());
							if (dbDevice != null) {
								deviceInfo.setName(dbDevice.getName());
								deviceInfo.setAddress(device.getAddress());
								deviceInfo.setLastLinkTime(dbDevice.getLastLinkTime());
								deviceInfo.setRemember(dbDevice.isRemember());
								deviceInfo.setTripA(dbDevice.getTripA());
								deviceInfo.setTripB(dbDevice.getTripB());
								deviceInfo.setODO(dbDevice.getODO());
								deviceInfo.setPassword(dbDevice.getPassword());
							} else {
								// A new device starts with zero trips and ODO, an empty password
								// and remember off. It is not saved here.
								deviceInfo.setName(device.getName());
								deviceInfo.setAddress(device.getAddress());
								deviceInfo.setLastLinkTime("");
								deviceInfo.setRemember(false);
								deviceInfo.setTripA("0");
								deviceInfo.setTripB("0");
								deviceInfo.setODO("0");
								deviceInfo.setPassword("");
							}
							deviceMap.put(device.getName(), deviceInfo);
							mDevicesList.add(deviceInfo);
							mNewDevicesAdapter.notifyDataSetChanged();
						}
					}
				}
			});
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every startActivityForResult call here asks to enable Bluetooth. OK therefore means
		// Bluetooth is on and a fresh scan starts, while cancel closes the screen.
		if (resultCode == Activity.RESULT_OK) {
			mDevicesList.clear();
            deviceMap.clear();
			mNewDevicesAdapter.notifyDataSetChanged();
			scanLeDevice(true);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			finish();
			return;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_scan:
			if (!mAdapter.isEnabled()) {
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
			} else {
				mDevicesList.clear();
                deviceMap.clear();
				mNewDevicesAdapter.notifyDataSetChanged();
				scanLeDevice(true);
			}
			break;
		case R.id.tv_offline:
			 
			// Offline mode turns GPS mode on, which DeviceConnectActivity turns off again.
			BaseApplication.getInstance().setGPSmode(true);
			
			Device device = new Device();
			// Reuses the stored demo record so its trip data carries over. Otherwise it creates a
			// demo record with zero values and saves it.
			Device dbDevice = TableUtil.query(deviceDao, "demo");
			if (dbDevice != null) {
				device = dbDevice;
			} else {
				device.setName("demo");
				device.setAddress("xx-xx-xx-xx");
				device.setLastLinkTime("");
				device.setRemember(false);
				device.setTripA("0");
				device.setTripB("0");
				device.setODO("0");
				device.setPassword("");
				TableUtil.add(deviceDao, device);
			}
			Intent intent = new Intent(getApplicationContext(), MonitorActivity.class);
			// Mode 0, where DeviceConnectActivity sends 1. This screen finishes after starting the
			// monitor.
			intent.putExtra("CONNECT_MODE", 0);
			intent.putExtra("device", device);
			startActivity(intent);
			finish();
			break;
		case R.id.tv_online_shop:
			intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("url", "http://shop.example/home/online-store/");
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen closes the progress dialog, stops any scan and empties the adapter.
		stopProgressDialog();
		scanLeDevice(false);
		mNewDevicesAdapter.clear();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Back asks for confirmation, and OK calls the application-wide exit instead of only
		// finishing this screen.
		DialogUtil.showCustomAlertDialog(this, getString(R.string.sure_to_exit), getString(R.string.prompt), new DialogListener() {
			@Override
			public void onOk() {
				BaseApplication.getInstance().exit();
			}

			@Override
			public void onCancel() {
			}
		});
	}

}
