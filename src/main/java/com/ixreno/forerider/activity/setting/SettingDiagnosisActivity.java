/*
 * Runs a fault test over BLE on one of six bike parts chosen in a cover flow. A Timer started in
 * onCreate writes a command through MonitorActivity.mBluetoothLeService every 500 ms: the idle
 * command while sendFaultIndex is -1, or an item-specific command after Start is tapped. Replies
 * come in through a broadcast receiver, and the 3a74-prefixed ones reset the idle counter and are
 * compared with the last command sent. Outcomes go to a Handler on the main thread, which marks
 * the item as passed, reports a timeout, or closes the screen when the device never answers.
 * sendFaultIndex, faultSendData and the counters are shared by the timer thread, the receiver and
 * the handler.
 */
package com.ixreno.forerider.activity.setting;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.adapter.FaultImageAdapter;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.fancycoverflow.FancyCoverFlow;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.ToastUtils;
import com.ixreno.foreriderPro.R;

import java.util.Timer;
import java.util.TimerTask;

public class SettingDiagnosisActivity extends BaseAppActivity implements View.OnClickListener {
    private ImageView bikeImageView;
    private TextView startTextView, desTextView, faultNameTextView;
    private FancyCoverFlow faultfancyCoverFlow;
    private FaultImageAdapter adapter;

    private int[] bikeImages; // bike picture for each fault item
    private String[] bikeFaultName; // fault names
    private String[] bikeFaultDes; // fault descriptions

    private int[] imageIds = {R.drawable.brake_1, R.drawable.controller_1, R.drawable.motor_1, // images currently shown in the cover flow
            R.drawable.pedal_sensor_1, R.drawable.speed_1, R.drawable.throttle_1,};

    private int currentIndex; // currently selected item
    private int sendFaultIndex = -1; // item being tested, -1 when idle
    /**
     * True from a Start tap until the selection changes or the handler gets a message; while it is
     * true, further Start taps are ignored.
     */
    private boolean isInCheck = false;

    private int sendFaultDataCount = 0; // number of test commands sent for the current item
    private int notReceiveTime = 0; // timer ticks without a reply while idle

    private String faultSendData = "3a74000d0a"; // command sent on every timer tick

    private Timer timer;
    private TimerTask timerTask;

    private static final String TAG = SettingDiagnosisActivity.class.getSimpleName();
    /**
     * Message codes the timer and receiver post to the handler.
     */
    private static final int TEST_COMPLETE = 1;
    private static final int TEST_TIME_OUT = 2;
    private static final int TEST_NOT_SUPPORT = 3;

    @Override
    protected void onCreateEqually(Bundle savedInstanceState) throws Exception {
        setLeftMenu(getString(R.string.setting_back_title));
        setCustomContentView(R.layout.ui_setting_fault_diagnosis);

        // Drawable ids are read out of the typed array by index; a missing entry becomes 0.
        TypedArray array = getResources().obtainTypedArray(R.array.bike_icon);
        int len = array.length();
        bikeImages = new int[len];
        for (int i = 0; i < len; i++) {
            bikeImages[i] = array.getResourceId(i, 0);
        }
        bikeFaultName = getResources().getStringArray(R.array.bike_fault_name);
        bikeFaultDes = getResources().getStringArray(R.array.fault_description);

        bindViews();
        // The receiver is registered before the timer starts, so replies to the first write are
        // not missed. Both are torn down in onDestroy.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        sendFaultData();
    }

    @Override
    protected void bindViews() {
        faultNameTextView = (TextView) findViewById(R.id.tv_fault_name);
        bikeImageView = (ImageView) findViewById(R.id.iv_bike);
        startTextView = (TextView) findViewById(R.id.tv_start_test);
        startTextView.setOnClickListener(this);
        desTextView = (TextView) findViewById(R.id.tv_content_des);

        faultfancyCoverFlow = (FancyCoverFlow) findViewById(R.id.fancy_fault);
        faultfancyCoverFlow.setUnselectedAlpha(1.0f);
        faultfancyCoverFlow.setUnselectedSaturation(0.5f);
        faultfancyCoverFlow.setUnselectedScale(0.5f);
        faultfancyCoverFlow.setSpacing(0);
        faultfancyCoverFlow.setMaxRotation(-80);
        faultfancyCoverFlow.setScaleDownGravity(0.5f);
        faultfancyCoverFlow.setReflectionEnabled(true);
        faultfancyCoverFlow.setReflectionRatio(0.25f);
        faultfancyCoverFlow.setReflectionGap(0);

        adapter = new FaultImageAdapter(this, imageIds);
        faultfancyCoverFlow.setAdapter(adapter);
        // 3600 % 6 is 0, so the flow opens on the first of the six items.
        faultfancyCoverFlow.setSelection(3600);

        faultfancyCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the selection abandons any running test: with the index back at -1, the
                // next timer tick sends the idle command again.
                sendFaultDataCount = 0;
                sendFaultIndex = -1;

                startTextView.setText(getString(R.string.start_test));
                startTextView.setTextColor(getResources().getColor(R.color.white));
                startTextView.setBackgroundResource(R.drawable.ic_bg_blue);

                isInCheck = false;

                // Maps the flow position to one of six items, so 3607 gives item 1. The three
                // resource arrays must each have at least six entries.
                currentIndex = position % 6;

                faultNameTextView.setText(bikeFaultName[currentIndex]);
                bikeImageView.setImageResource(bikeImages[currentIndex]);
                desTextView.setText(bikeFaultDes[currentIndex]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Created on the activity's main thread, so the timer and receiver can post here to update
     * views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message clears the in-check state and re-enables the cover flow before the
            // case-specific work.
            isInCheck = false;
            faultfancyCoverFlow.setEnabled(true);
            switch (msg.what) {
                case TEST_COMPLETE:
                    // Swaps the tested item's entry in imageIds, the array given to the adapter,
                    // for its passed image, then notifies the adapter so the flow redraws.
                    switch (sendFaultIndex) {
                        case 0:
                            imageIds[0] = R.drawable.brake_ok_1;
                            break;
                        case 1:
                            imageIds[1] = R.drawable.controller_ok_1;
                            break;
                        case 2:
                            imageIds[2] = R.drawable.motor_ok_1;
                            break;
                        case 3:
                            imageIds[3] = R.drawable.pedal_sensor_ok_1;
                            break;
                        case 4:
                            imageIds[4] = R.drawable.speed_ok_1;
                            break;
                        case 5:
                            imageIds[5] = R.drawable.throttle_ok_1;
                            break;
                    }
                    adapter.notifyDataSetChanged();
                    sendFaultDataCount = 0;
                    sendFaultIndex = -1;

                    startTextView.setText(getString(R.string.start_test));
                    startTextView.setTextColor(getResources().getColor(R.color.white));
                    startTextView.setBackgroundResource(R.drawable.ic_bg_blue);

                    isInCheck = false;

                    break;
                case TEST_TIME_OUT:
                    // Reached after 32 timer ticks without a matching reply, which is about 16 s
                    // at 500 ms a tick.
                    ToastUtils.TextToast(getApplicationContext(), getString(R.string.no_right_signal_detected) + getString(R.string.start_again));
                    sendFaultDataCount = 0;
                    sendFaultIndex = -1;

                    startTextView.setText(getString(R.string.start_test));
                    startTextView.setTextColor(getResources().getColor(R.color.white));
                    startTextView.setBackgroundResource(R.drawable.ic_bg_blue);

                    isInCheck = false;

                    break;
                case TEST_NOT_SUPPORT:
                    // The timer is cancelled here as well as in onDestroy, so no more writes
                    // happen while the screen is finishing.
                    if (timer != null) {
                        timer.cancel();
                    }
                    ToastUtils.ShortTextToast(getApplicationContext(), getString(R.string.no_support_troubleshoot_fuc));
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        // Marks the application as being in fault mode before the base resume runs; onDestroy
        // clears the flag.
        BaseApplication.getInstance().setInFault(true);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        BaseApplication.getInstance().setInFault(false);
        if (timer != null) {
            timer.cancel();
        }
        unregisterReceiver(mGattUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_start_test:
                // Only the next timer tick actually switches to this item's command; the tap just
                // records the index and resets the send count.
                if (!isInCheck) {
                    sendFaultDataCount = 0;
                    sendFaultIndex = currentIndex;

                    startTextView.setText(getString(R.string.reday_test));
                    startTextView.setTextColor(getResources().getColor(R.color.red));
                    startTextView.setBackgroundResource(R.drawable.ic_bg_gray);

                    isInCheck = true;
                }
                break;
        }
    }

    private void doWithReceiveData(String hex) {
        // A test passes only when a test is running, the reply is exactly the command last sent,
        // and that command is not the idle one. For example, while item 0 is tested with
        // "3a74040d0a", only an identical reply posts TEST_COMPLETE.
        if (hex.equals(faultSendData)) {
            if (sendFaultIndex != -1) {
                if (!hex.equals("3a74000d0a")) {
                    Message msg = new Message();
                    msg.what = TEST_COMPLETE;
                    msg.obj = hex;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Losing the connection ends the screen, and onDestroy then stops the timer and
                // unregisters this receiver.
                ToastUtils.TextToast(getApplicationContext(), getString(R.string.disconnected));
                finish();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // The received bytes are turned into a hex string by CustomUtil.byte2hex. Only
                // replies with the 3a74 prefix count; other data is just logged.
                String hex = CustomUtil.byte2hex(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"));
                Log.d(TAG, hex);
                if (hex.startsWith("3a74")) {
                    notReceiveTime = 0;
                    doWithReceiveData(hex);
                }
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // These action strings must match the ones compared in onReceive for the broadcasts to be
        // handled.
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        return intentFilter;
    }

    /**
     * Sends the fault test command for the selected item every 500 ms.
     */
    private void sendFaultData() {
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // While idle, each tick counts as unanswered until a 3a74 reply resets the
                // counter. The fourth unanswered tick, about 1.5 s after start since the first
                // tick fires at once, posts TEST_NOT_SUPPORT.
                if (sendFaultIndex == -1) {
                    notReceiveTime++;
                    faultSendData = "3a74000d0a";
                    if (notReceiveTime > 3) {
                        handler.sendEmptyMessage(TEST_NOT_SUPPORT);
                    }
                } else {
                    sendFaultDataCount++;

                    // Each of the six items has its own command; an index outside 0 to 5 keeps the
                    // previous command.
                    switch (sendFaultIndex) {
                        case 0:
                            faultSendData = "3a74040d0a";
                            break;
                        case 1:
                            faultSendData = "3a74800d0a";
                            break;
                        case 2:
                            faultSendData = "3a74080d0a";
                            break;
                        case 3:
                            faultSendData = "3a74400d0a";
                            break;
                        case 4:
                            faultSendData = "3a74200d0a";
                            break;
                        case 5:
                            faultSendData = "3a74100d0a";
                            break;
                        default:
                            break;
                    }
                    // The count is increased before this check, so the 32nd tick times out.
                    // Clearing the index and command makes that same tick write the idle command.
                    if (sendFaultDataCount > 31) {
                        handler.sendEmptyMessage(TEST_TIME_OUT);
                        sendFaultIndex = -1;
                        faultSendData = "3a74000d0a";
                    }
                }
                // With no service, the screen closes from the timer thread; the timer keeps
                // running until onDestroy cancels it.
                if (MonitorActivity.mBluetoothLeService != null) {
                    MonitorActivity.mBluetoothLeService.WriteValue(CustomUtil.HexString2Bytes(faultSendData), false);
                } else {
                    stopProgressDialog();
                    ToastUtils.TextToast(getApplicationContext(), getString(R.string.disconnected));
                    finish();
                }
            }
        };
        // A delay of 0 sends the first command at once, then every 500 ms.
        timer.schedule(timerTask, 0, 500);
    }
}
