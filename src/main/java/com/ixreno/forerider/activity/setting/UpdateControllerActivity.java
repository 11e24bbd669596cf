/*
 * Updates a Bluetooth-connected controller's firmware, from either a .lsh hex-line file or a .bin
 * image, taken from local storage or downloaded by name. Once the file is ready, the handler and
 * the GATT broadcast receiver drive a handshake: PIO and baud AT commands, a device reset and
 * reconnect, then one of three write protocols. These are paced .lsh streaming with resends on
 * error replies, .lsh line-by-line with a checksum acknowledgement per line, or framed .bin chunks
 * buffered 1024 bytes at a time into flash. Volatile flags and counters are shared by the main
 * thread (receiver and handler) and a single worker thread, and each reply's meaning depends on
 * them. Completion or failure ends with a baud restore so the device returns to its normal link
 * settings.
 */
package com.ixreno.forerider.activity.setting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreno.forerider.ViewUtil.RoundProgressBar;
import com.ixreno.forerider.activity.MainActivity;
import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.adapter.FileListAdapter;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.bean.Device;
import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.DataUtil;
import com.ixreno.forerider.util.DialogUtil;
import com.ixreno.forerider.util.FileUtil;
import com.ixreno.forerider.util.HttpTools;
import com.ixreno.forerider.util.M0UpdateUtil;
import com.ixreno.forerider.util.ToastUtils;
import com.ixreno.foreriderPro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class UpdateControllerActivity extends BaseAppActivity {


    private static final String TAG = UpdateControllerActivity.class.getSimpleName();

    // the timeout exception
    private static final int READ_TIMEOUT_EXCEPTION = 0x01;
    // other exceptions
    private static final int READ_EXCEPTION = 0x02;
    // file not found
    private static final int READ_NOT_FOUND_EXCEPTION = 0x03;
    // download complete
    private static final int READ_COMPLETE = 0x04;

    /**
     * Handler codes for write outcomes: failure with a retry prompt, plain failure, and success.
     */
    private static final int UPDATE_FAIL_RETRY = 0X05;
    private static final int UPDATE_FAIL = 0X06;
    private static final int UPDATE_COMPLETE = 0X07;

    /**
     * Carries the percent in arg1; handleMessage ignores values above 100.
     */
    private static final int UPDATE_PROGRESS = 0X08;

    /**
     * Carries the scanned List<File> in obj.
     */
    private static final int SEARCH_FILE_COMPLETE = 0X09;


    /**
     * Posted when the link drops mid-write or reconnecting throws; the handler returns to
     * MainActivity.
     */
    private static final int BLUETOOTH_DISCONNECT_RETRY = 0X0A;

    /**
     * Runs sendFirmware or sendFirmwareMD off the main thread, since both sleep between writes;
     * one thread means two runs never overlap.
     */
    private final ExecutorService singleTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Base URLs; fileType 1 appends the typed name to the first, fileType 2 to the second.
     */
    private String loadUrl_firmware = "http://updates.example/firmware_update/";
    private String loadUrl_m0 = "http://updates.example/m0_update/";

    private TextView updateProgressTextView;
    private TextView selectTextView, startTextView, filePathTextView;
    private EditText fileNameEditText;

    /**
     * Either the typed name, which is downloaded, or the absolute path picked from the file
     * dialog; FileUtil reads it according to isLocal.
     */
    private String fileName = "";

    /**
     * 1 means .lsh text of hex lines, 2 means a .bin byte image.
     */
    private int fileType = 1;//bin 2

    private boolean isLocal = false;
    /**
     * Filled when the device answers OK+PIO2:0: the string for .lsh, the array for .bin.
     */
    private String resDataString;
    private byte[] resDataArray;

    /**
     * isBreak and isSend44Fail record ER/ET replies during and before writing; reset_ok follows
     * OK+RESET or OK+Get:0; isWriteOK follows a final "OK" or the last flash acknowledgement;
     * getMPC, hasPromptMPC and isSupportBootLoad record which start-up replies arrived. They are
     * volatile because the worker thread reads them while the receiver sets them.
     */
    private volatile boolean isBreak = false, isSend44Fail = false, reset_ok = false, isStartWrite = false, isWriteOK = false,
            getMPC = false, getCK = false, hasPromptMPC = false
            , isSupportBootLoad = false;

    /**
     * repeatTime is the ER/ET count of the latest error reply and picks how many lines
     * repeatSendData resends; lastIndex and totalLength track the .lsh line awaiting its checksum
     * in the MD path.
     */
    private int repeatTime, lastIndex, totalLength;
    // number of resends of the current line without a matching checksum
    private int repeat = -1;
    /**
     * Lines of the .lsh text in the MD path; lastSendBytes keeps the last line sent so its
     * checksum can be matched against the CK+ reply.
     */
    private String[] strArr;
    private byte[] lastSendBytes;
    private RoundProgressBar progressBar;

    private RelativeLayout loadingLayout;


    /**
     * Takes the address of the application's current device for later reconnects, and registers
     * the receiver before the views exist; it is unregistered in onDestroy.
     */
    @Override
    protected void onCreateEqually(Bundle savedInstanceState) throws Exception {
        setLeftMenu(getString(R.string.setting_back_title));
        setCustomContentView(R.layout.ui_setting_update_controller);
        deviceAddress = BaseApplication.getInstance().getmDevice().getAddress();
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        bindViews();
    }

    @Override
    protected void bindViews() {
        fileNameEditText = (EditText) findViewById(R.id.et_file_name);
        updateProgressTextView = (TextView) findViewById(R.id.tv_progress_text);
        selectTextView = (TextView) findViewById(R.id.tv_select_file);
        selectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan walks the whole external storage tree recursively, so it runs on its
                // own thread and hands the list to the handler so the dialog is built on the main
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<File> files = (List<File>) FileUtils.listFiles(Environment.getExternalStorageDirectory(), new String[]{"lsh", "bin"}, true);
                        Message message = new Message();
                        message.what = SEARCH_FILE_COMPLETE;
                        message.obj = files;
                        handler.sendMessage(message);
                    }
                }).start();
                // The progress dialog shown here is closed by showFileDialog.
                startProgressDialog(getString(R.string.search_file));
            }
        });
        filePathTextView = (TextView) findViewById(R.id.tv_file_path);
        startTextView = (TextView) findViewById(R.id.tv_start);
        startTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A picked path takes priority over the typed name; picking a file also clears and
                // disables the name field.
                if (filePathTextView.getText().toString().length() > 0) {
                    BaseApplication.getInstance().setInUpdate(true);
                    String filePath = filePathTextView.getText().toString();
                    isLocal = true;
                    // Anything not ending in .bin is treated as .lsh, the only other extension the
                    // scan returns.
                    if (filePath.endsWith(".bin")) {
                        fileType = 2;
                    } else {
                        fileType = 1;
                    }
                    fileName = filePath;
                    resetData();
                    errorTime = 0;
                    // A local file needs no download, so this jumps straight to READ_COMPLETE and
                    // the device handshake.
                    handler.sendEmptyMessage(READ_COMPLETE);
                    // Progress 1 marks the start; the controls stay disabled until resetView
                    // re-enables them.
                    sendUpdateProgressMessage(1);
                    startTextView.setText("");
                    loadingLayout.setVisibility(View.VISIBLE);
                    startTextView.setEnabled(false);
                    selectTextView.setEnabled(false);
                    fileNameEditText.setEnabled(false);
                } else {
                    // A typed name must end in .lsh or .bin; anything else shows a toast and
                    // returns before any state changes.
                    isLocal = false;
                    if (fileNameEditText.getText().toString().trim().length() == 0) {
                        ToastUtils.ShortTextToast(getApplicationContext(), getString(R.string.input_name_or_select));
                    } else {
                        String s = fileNameEditText.getText().toString().trim();
                        if (s.endsWith(".lsh")) {
                            fileType = 1;
                            fileName = s;
                        } else if (s.endsWith(".bin")) {
                            fileType = 2;
                            fileName = s;
                        } else {
                            ToastUtils.TextToast(getApplicationContext(), getString(R.string.input_wrong_name));
                            return;
                        }
                        resetData();
                        errorTime = 0;
                        BaseApplication.getInstance().setInUpdate(true);
                        // The download reports back through the handler, which starts the
                        // handshake on READ_COMPLETE.
                        getData();
                        sendUpdateProgressMessage(1);
                        startTextView.setText("");
                        loadingLayout.setVisibility(View.VISIBLE);
                        startTextView.setEnabled(false);
                        selectTextView.setEnabled(false);
                        fileNameEditText.setEnabled(false);
                    }
                }
            }
        });
        progressBar = (RoundProgressBar) findViewById(R.id.update_progress);

        loadingLayout = (RelativeLayout) findViewById(R.id.rl_loading);
        GifImageView gifImageView = (GifImageView) findViewById(R.id.iv_loading);
        try {
            // The loading GIF plays at half speed; load failures are only logged and the update
            // still works without it.
            GifDrawable gifDrawable = new GifDrawable(getResources(), R.drawable.ic_loading_arrow);
            gifImageView.setImageDrawable(gifDrawable);
            gifDrawable.setSpeed(0.5f);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds the URL from fileType and fileName, for example "abc.bin" with fileType 2 becomes the
     * second base URL plus "abc.bin". Each listener callback is turned into a handler message so
     * the UI changes happen on the handler's thread.
     */
    private void getData() {

        updateProgressTextView.setText(R.string.doing_download);
        DataUtil.loadFile(this, fileType == 1 ? loadUrl_firmware + fileName : loadUrl_m0 + fileName, fileName, new HttpTools.onExceptionListener() {
            @Override
            public void onTimeOutException() {
                handler.sendEmptyMessage(READ_TIMEOUT_EXCEPTION);
            }

            @Override
            public void onNotFoundException() {
                handler.sendEmptyMessage(READ_NOT_FOUND_EXCEPTION);
            }

            @Override
            public void onException() {
                handler.sendEmptyMessage(READ_EXCEPTION);
            }

            @Override
            public void onComplete() {
                handler.sendEmptyMessage(READ_COMPLETE);
            }
        });
    }

    /**
     * Main-thread dispatcher for download results, write outcomes, progress, file search results
     * and disconnects.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Starts the device handshake; the reply OK+PIO2:0 is handled in
                // doWithReceiveData, which loads the file and changes the baud.
                case READ_COMPLETE:
                    sendUpdateProgressMessage(2);
                    updateProgressTextView.setText(R.string.doing_prepare);
                    sendBLEMessage("AT+PIO20".getBytes());
                    break;
                // Download failures leave isFail false, so resetView only restores the controls
                // and sends no baud command.
                case READ_TIMEOUT_EXCEPTION:
                    updateProgressTextView.setText(R.string.download_fail);
                    resetView();
                    break;
                case READ_NOT_FOUND_EXCEPTION:
                    updateProgressTextView.setText(R.string.file_not_exist);
                    resetView();
                    break;
                case READ_EXCEPTION:
                    updateProgressTextView.setText(R.string.download_fail);
                    resetView();
                    break;
                case UPDATE_FAIL_RETRY:
                    // Setting isFail before resetView makes it restore the baud when isChangeBaud
                    // is set; clearing isStartWrite stops a later disconnect from being treated as
                    // a drop mid-write.
                    isFail = true;
                    isStartWrite = false;
                    updateProgressTextView.setText(R.string.update_fail_retry);
                    resetView();
                    break;
                case UPDATE_FAIL:
                    isFail = true;
                    isStartWrite = false;
                    updateProgressTextView.setText(R.string.update_fail);
                    resetView();
                    break;
                // Reached from the services-discovered branch once isWriteOK holds after the
                // device restarts.
                case UPDATE_COMPLETE:
                    isStartWrite = false;
                    sendUpdateProgressMessage(100);
                    updateProgressTextView.setText(R.string.update_complete);
                    loadingLayout.setVisibility(View.INVISIBLE);
                    sendBLEMessage("AT+PIO21".getBytes());
                    break;
                case UPDATE_PROGRESS:
                    int progress = msg.arg1;
                    if (progress <= 100) {
                        progressBar.setProgress(progress);
                    }
                    break;
                case SEARCH_FILE_COMPLETE:
                    List<File> list = (List<File>) msg.obj;
                    showFileDialog(list);
                    break;

                // Returns to MainActivity and clears the activity stack, abandoning the update.
                case BLUETOOTH_DISCONNECT_RETRY:
                    ToastUtils.ShortTextToast(getApplicationContext(), getString(R.string.bluetooth_disconnect_retry));
                    Intent intent = new Intent(UpdateControllerActivity.this, MainActivity.class);
                    startActivity(intent);
                    BaseApplication.getInstance().clearActivities();
                    break;
            }
        }
    };

    private String deviceAddress;

    /**
     * Cleared when the device confirms baud 0 or 7 via OK+Set: or already reports OK+Get:0;
     * resetView and the exit dialogs send a baud restore only while it is true.
     */
    private boolean isChangeBaud = true;

    //data receiver
    private boolean connect = true;
    /**
     * Handles the GATT actions registered in makeGattUpdateIntentFilter; reconnects and chooses
     * the next AT command from the shared flags.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // nothing to do until services are discovered
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A drop mid-write fails the update; a drop after reset with the write accepted
                // reconnects after 3000 ms; any other drop reconnects at once.
                connect = false;
                // The isFail check stops a second disconnect from posting
                // BLUETOOTH_DISCONNECT_RETRY again.
                if (!isFail && isStartWrite && !isWriteOK) {
                    isFail = true;
                    handler.sendEmptyMessage(BLUETOOTH_DISCONNECT_RETRY);
                } else if (reset_ok && isWriteOK) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MonitorActivity.mBluetoothLeService.connect(deviceAddress);
                        }
                    }, 3000);
                } else {
                    // Any exception from connect, including one from a null static service, ends
                    // in the disconnect-retry message.
                    try {
                        MonitorActivity.mBluetoothLeService.connect(deviceAddress);
                    } catch (Exception e) {
                        handler.sendEmptyMessage(BLUETOOTH_DISCONNECT_RETRY);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Branch order matters: after a reset but before writing, or after a failure,
                // PIO21 is sent; a finished write reports completion; with nothing started, PIO20
                // restarts the handshake.
                connect = true;
                if (reset_ok && !isStartWrite) {
                    sendBLEMessage("AT+PIO21".getBytes());
                } else if (isFail) {
                    sendBLEMessage("AT+PIO21".getBytes());
                } else if (isWriteOK) {
                    handler.sendEmptyMessage(UPDATE_COMPLETE);
                } else if (!isStartWrite) {
                    sendBLEMessage("AT+PIO20".getBytes());
                } else {
                    sendBLEMessage("AT+PIO21".getBytes());
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Raw notification bytes from the device; doWithReceiveData parses both AT-style
                // text and binary frames.
                byte[] resData = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                doWithReceiveData(resData);
            }
        }
    };


    /**
     * Once set, it stops the sendFirmware loop, makes CK+ replies be ignored and blocks
     * sendStartM0; only resetData clears it.
     */
    private volatile boolean isFail = false;

    /**
     * Matches a reply first as text, then as a hex prefix for .bin frames. The exact "OK+RESET"
     * test must stay ahead of the contains("ET") test, because "OK+RESET" contains "ET".
     */
    private void doWithReceiveData(byte[] resData) {
        String result = CustomUtil.bytetoString(resData);
        Log.e(TAG, result);
        if (result.startsWith("CK+")) {
            // The fourth reply byte is the device's checksum of the last line; the reply must be
            // at least four bytes long.
            byte b = resData[3];
            // A zero checksum before writing starts, and anything after the write is accepted, are
            // ignored.
            if ((!isStartWrite && b == 0x00) || isWriteOK) {
                return;
            }
            if (isFail) {
                return;
            }

            // With no line sent yet or a checksum mismatch, the current line is sent again;
            // sendLine counts these resends and fails once repeat passes 6.
            if (lastSendBytes == null || checkNum(lastSendBytes) != b || !isStartWrite || isWriteOK) {
                sendLine();
                return;
            }
            getCK = true;
            // A match resets the resend count, so the next sendLine brings repeat to 0 for the new
            // line.
            repeat = -1;
            // Maps lines to 3..98 percent, for example lastIndex 50 of 100 lines gives 3 +
            // 4800/100 = 51.
            sendUpdateProgressMessage(3 + lastIndex * 96 / strArr.length);
            if (lastIndex < totalLength - 1) {
                lastIndex++;
                sendLine();
            } else {
                // After the last line, twenty 0x55 bytes end the stream; a second later isWriteOK,
                // set by an "OK" reply, decides between restart and failure.
                byte[] lastData = new byte[20];
                for (int i = 0; i < lastData.length; i++) {
                    lastData[i] = (byte) 0x55;
                }
                sendBLEMessage(lastData);
                lastSendBytes = null;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isWriteOK) {
                            updateProgressTextView.setText(R.string.doing_restart);
                            // Protocol type 4 is restored with BAUD7, every other type with BAUD0;
                            // the OK+Set: reply then triggers AT+RESET.
                            if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
                                sendBLEMessage("AT+BAUD7".getBytes());
                            } else {
                                sendBLEMessage("AT+BAUD0".getBytes());
                            }
                        } else {
                            handler.sendEmptyMessage(UPDATE_FAIL);
                        }
                    }
                }, 1000);
            }
        } else if (result.equals("OK+RESET")) {
            reset_ok = true;
        } else if (result.contains("ER") || result.contains("ET")) {
            if (isStartWrite) {
                isBreak = true;
                errorTime++;
                repeatTime = getERNum(result);
            } else {
                isSend44Fail = true;
            }
        } else if (result.startsWith("OK+Get:")) {
            // OK+Get:0 means the baud is already 0, so reset_ok is set without a reset; any other
            // value sends BAUD0.
            if (result.equals("OK+Get:0")) {
                isChangeBaud = false;
                reset_ok = true;
            } else {
                sendBLEMessage("AT+BAUD0".getBytes());
            }
        } else if (result.contains("OK+Set:")) {
            // Replies to 0 or 7, the restore values, clear isChangeBaud; any other value, such as
            // the 2 or 3 set for writing, sets it. Every OK+Set: reply then resets the device.
            if (result.equals("OK+Set:0") || result.equals("OK+Set:7")) {
                isChangeBaud = false;
            } else {
                isChangeBaud = true;
            }
            MonitorActivity.mBluetoothLeService.WriteValue("AT+RESET".getBytes(), false);
        } else if (result.equals("OK+PIO2:0")) {
            // The file is loaded into memory here, and the baud goes to 2 for .lsh or 3 for .bin;
            // fileLen comes from the .bin length.
            if (fileType == 1) {
                resDataString = FileUtil.readFileStringData(getApplicationContext(), fileName, isLocal);
                sendBLEMessage("AT+BAUD2".getBytes());
            } else {
                resDataArray = FileUtil.readFileByteData(getApplicationContext(), fileName, isLocal);
                fileLen = resDataArray.length;
                sendBLEMessage("AT+BAUD3".getBytes());
            }
        } else if (result.equals("OK+PIO2:1")) {
            // After a failure, or while a write is running, this reply only closes the progress
            // dialog, such as the one resetView shows during a baud restore.
            if (isFail || (isStartWrite && !isWriteOK)) {
                stopProgressDialog();
                return;
            }
            if (fileType == 2 && !isWriteOK) {
                sendStartM0();
            } else if (fileType == 1) {
                // For .lsh the device must send MPC; if reset_ok holds and neither MPC nor a
                // failure arrived within 2000 ms, the controller is reported as unsupported.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!reset_ok || getMPC || isFail) {
                            return;
                        }
                        isFail = true;
                        isStartWrite = false;
                        hasPromptMPC = true;
                        ToastUtils.ShortTextToast(getApplicationContext(), getString(R.string.controller_not_support_update));
                        updateProgressTextView.setText("");
                        resetView();
                    }
                }, 2000);
            }
        } else if (result.equals("MPC")) {
            // MPC starts the .lsh write on the worker thread; device names containing "-MD-" use
            // the per-line checksum protocol. hasPromptMPC keeps a late MPC from starting a write
            // that was already declared unsupported.
            getMPC = true;
            if (!hasPromptMPC && !isFail) {
                updateProgressTextView.setText(R.string.doing_update);
                singleTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Device device = BaseApplication.getInstance().getmDevice();
                        try {
                            if (device.getName().contains("-MD-")) {
                                sendFirmwareMD();
                            } else {
                                sendFirmware();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            handler.sendEmptyMessage(UPDATE_FAIL);
                        }
                    }
                });
            }
        } else if (result.equals("OK")) {
            isWriteOK = true;
        } else {
            // Binary replies are matched by their hex prefix: 01, the echoed command code, then a
            // status byte where 00 means success.
            String str = CustomUtil.byte2hex(resData);
            // 01f101 answers sendStartM0 and confirms a boot loader; the reply is 01 03 00 with
            // its CRC appended as hex text.
            if (str.startsWith("01f101")) {
                isSupportBootLoad = true;
                byte[] cmd = new byte[]{0x01, 0x03, 0x00};
                sendBLEMessage(CustomUtil.HexString2Bytes(CustomUtil.byte2hex(cmd) + M0UpdateUtil.CRC_16(cmd, cmd.length, 1)));
                sendUpdateProgressMessage(3);
            } else if (str.startsWith("010300")) {
                //BufferHead
                sendBufferHead();
            } else if (str.startsWith("0105")) {
                // A successful buffer-head acknowledgement opens an empty 1024-byte buffer, and
                // the first chunk is 11 bytes or what is left of the file; a failed one resends
                // the head.
                if (resData[2] == 0x00) {
                    bufferWriteLen = 0;
                    if (fileLen - writedDataLen > onceDataLen) {
                        actualOnceDataLen = onceDataLen;
                    } else {
                        actualOnceDataLen = fileLen - writedDataLen;
                    }
                    sendBuffer(actualOnceDataLen);
                } else {
                    sendBufferHead();
                }
            } else if (str.startsWith("0107")) {
                // data
                if (resData[2] == 0x00) {
                    // Counters advance only on acknowledgement, so a failed chunk is resent from
                    // the same fileOffset.
                    writedDataLen += actualOnceDataLen;
                    bufferWriteLen += actualOnceDataLen;
                    fileOffset = writedDataLen;
                    // For example with fileLen 3000 and writedDataLen 1500, progress is 3 +
                    // 144000/3000 = 51.
                    sendUpdateProgressMessage(3 + writedDataLen * 96 / fileLen);
                    // The buffer is saved once it holds 1024 bytes or the file is done. With
                    // 11-byte chunks, 93 of them fill 1023 bytes and the next chunk is cut to 1
                    // byte so the buffer ends at exactly 1024.
                    if (bufferWriteLen == 1024 || writedDataLen == fileLen) {
                        saveBufferToFlash();
                    } else {
                        if (writedDataLen + onceDataLen > fileLen) {
                            actualOnceDataLen = fileLen - writedDataLen;
                        } else if (bufferWriteLen + onceDataLen > 1024) {
                            actualOnceDataLen = 1024 - bufferWriteLen;
                        } else {
                            actualOnceDataLen = onceDataLen;
                        }
                        sendBuffer(actualOnceDataLen);
                    }
                } else {
                    sendBuffer(actualOnceDataLen);
                }
            } else if (str.startsWith("0109")) {
                //response
                if (resData[2] == 0x00) {
                    // A successful save either finishes the write and restores the baud, or opens
                    // the next buffer; a failed save is sent again.
                    if (writedDataLen == fileLen) {
                        isWriteOK = true;
                        updateProgressTextView.setText(R.string.doing_restart);
                        if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
                            sendBLEMessage("AT+BAUD7".getBytes());
                        } else {
                            sendBLEMessage("AT+BAUD0".getBytes());
                        }
                    } else {
                        sendBufferHead();
                    }
                } else {
                    saveBufferToFlash();
                }
            }
        }
    }

    /**
     * Counts non-overlapping "ER" and "ET" occurrences separately and adds them, for example
     * "ERET" gives 2 and "ERER" gives 2.
     */
    private int getERNum(String str) {
        int i = 0;
        int index = 0, index2 = 0;
        while (true) {
            if ((index = str.indexOf("ER", index)) == -1) {
                break;
            }
            index += "ER".length();
            i++;
        }
        while (true) {
            if ((index2 = str.indexOf("ET", index2)) == -1) {
                break;
            }
            index2 += "ET".length();
            i++;
        }
        return i;
    }

    /**
     * Counts ER/ET replies received while writing; above 5, both .lsh paths stop with
     * UPDATE_FAIL_RETRY.
     */
    private volatile int errorTime = 0;

    /**
     * Runs on the worker thread. Five 20-byte 0x44 preambles go out 50 ms apart, and isSend44Fail
     * is cleared before each one, so only an error reply arriving after the last clear aborts.
     * Lines then follow with a 50 ms pause on every 64th line and 25 ms otherwise; after an error
     * reply, the next line is preceded by a 70 ms wait and a resend of earlier lines. A 0x55
     * terminator is sent only if the loop did not abort.
     */
    private void sendFirmware() throws InterruptedException {
        byte[] first = new byte[20];
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) 0x44;
        }
        for (int i = 0; i < 5; i++) {
            isSend44Fail = false;
            Thread.sleep(50);
            sendBLEMessage(first);
        }
        sendUpdateProgressMessage(3);
        if (isSend44Fail) {
            handler.sendEmptyMessage(UPDATE_FAIL);
            return;
        }

        Thread.sleep(100);
        String[] arr = resDataString.split("\n");
        // isFail is set by the handler on another thread, so the loop stops at the next line after
        // a failure is posted.
        for (int i = 0, len = arr.length; i < len && !isFail; i++) {
            isStartWrite = true;
            if (errorTime > 5) {
                handler.sendEmptyMessage(UPDATE_FAIL_RETRY);
                break;
            }
            if (isBreak) {
                // delay
                Thread.sleep(70);
                repeatSendData(i, arr);
                sendBLEMessage(CustomUtil.HexString2Bytes(arr[i]));
                if (i % 64 == 0) {
                    Thread.sleep(50);
                } else {
                    Thread.sleep(10);
                }
                isBreak = false;
            } else {
                // delay
                sendBLEMessage(CustomUtil.HexString2Bytes(arr[i]));
                if (i % 64 == 0) {
                    Thread.sleep(50);
                } else {
                    Thread.sleep(25);
                }
            }
            sendUpdateProgressMessage(3 + i * 96 / arr.length);
        }
        // errorTime is rechecked because the loop's own break posts UPDATE_FAIL_RETRY without
        // waiting for the handler to set isFail.
        if (errorTime <= 5 && !isFail) {
            byte[] last = new byte[20];
            for (int i = 0; i < last.length; i++) {
                last[i] = (byte) 0x55;
            }
            sendBLEMessage(last);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isWriteOK) {
                        updateProgressTextView.setText(R.string.doing_restart);
                        if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
                            sendBLEMessage("AT+BAUD7".getBytes());
                        } else {
                            sendBLEMessage("AT+BAUD0".getBytes());
                        }
                    } else {
                        handler.sendEmptyMessage(UPDATE_FAIL);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Sends the same preamble, then 500 ms later on the handler thread either fails on a rejected
     * preamble or sends the first line; each later line is sent from the CK+ branch of
     * doWithReceiveData.
     */
    private void sendFirmwareMD() throws InterruptedException {
        byte[] first = new byte[20];
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) 0x44;
        }
        for (int i = 0; i < 5; i++) {
            isSend44Fail = false;
            Thread.sleep(50);
            sendBLEMessage(first);
        }
        sendUpdateProgressMessage(3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isSend44Fail) {
                    isStartWrite = true;
                    strArr = resDataString.split("\n");
                    totalLength = strArr.length;
                    lastIndex = 0;
                    sendLine();
                } else {
                    handler.sendEmptyMessage(UPDATE_FAIL);
                }
            }
        }, 500);
    }

    /**
     * Sends strArr[lastIndex] and keeps its bytes for checksum matching; a null strArr means the
     * MD path has not started, so nothing is sent. The line is still sent before the retry limit
     * is checked.
     */
    private void sendLine() {
        if (strArr == null) return;
        lastSendBytes = CustomUtil.HexString2Bytes(strArr[lastIndex]);
        sendBLEMessage(lastSendBytes);
        repeat++;
        if (errorTime > 5 || repeat > 6) {
            handler.sendEmptyMessage(UPDATE_FAIL_RETRY);
        }
    }

    /**
     * XOR of all bytes, sign-extended to int, for example {0x01, 0x02, 0x04} gives 0x07. The reply
     * byte is promoted the same way, so negative values still compare equal.
     */
    private int checkNum(byte[] data) {
        int check = 0;
        for (int i = 0; i < data.length; i++) {
            check = check ^ data[i];
        }
        return check;
    }

    /**
     * Sends 01 F1 A7 with its CRC; if no 01f101 reply has set isSupportBootLoad within 2000 ms,
     * the controller is reported as unsupported.
     */
    private void sendStartM0() {
        if (isFail) return;
        updateProgressTextView.setText(R.string.doing_update);
        isStartWrite = true;
        byte[] cmd = new byte[]{0x01, (byte) 0xF1, (byte) 0xA7};
        sendBLEMessage(CustomUtil.HexString2Bytes(CustomUtil.byte2hex(cmd) + M0UpdateUtil.CRC_16(cmd, cmd.length, 1)));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isSupportBootLoad) {
                    isFail = true;
                    isStartWrite = false;
                    ToastUtils.ShortTextToast(getApplicationContext(), getString(R.string.controller_not_support_update));
                    resetView();
                    updateProgressTextView.setText("");
                }
            }
        }, 2000);
    }

    /**
     * fileLen is the .bin length; offset is the flash base address, and 0x2000 equals eight
     * 1024-byte pages, matching the +8 in the page number; onceDataLen is the most data bytes sent
     * in one 0107 frame.
     */
    private int fileLen = 0;
    private int offset = 0x08002000;
    private int onceDataLen = 11;

    private int actualOnceDataLen = 0;//length of actual
    private int writedDataLen = 0;  //data length of total sent from frame stored
    /**
     * Page number sent with head and save frames, writedDataLen / 1024 + 8, for example 2048 bytes
     * gives page 10.
     */
    private int currentFlashPage = 0;
    private int bufferWriteLen = 0;  // bytes written into the current 1024-byte buffer

    /**
     * Index in resDataArray where the next chunk starts; it equals writedDataLen after each
     * acknowledged chunk.
     */
    private int fileOffset = 0;

    /**
     * Frame 01 05 00, then the 4-byte write offset and 1-byte page, with the CRC taken over those
     * 8 bytes; for example writedDataLen 2048 gives offset 0x08002800 and page 10.
     */
    private void sendBufferHead() {
        int writeOffset = offset + writedDataLen;
        currentFlashPage = writedDataLen / 1024 + 8;
        String header = "010500";
        header += M0UpdateUtil.convert16HL4(writeOffset);
        header += CustomUtil.byteToString(currentFlashPage);
        String crc = M0UpdateUtil.CRC_16(CustomUtil.HexString2Bytes(header), 8, 1);
        header += crc;
        sendBLEMessage(CustomUtil.HexString2Bytes(header));
    }

    // data
    private void sendBuffer(int length) {
        int off = bufferWriteLen;
        String offHex = M0UpdateUtil.convert16HL2(off);
        String lengthHex = M0UpdateUtil.convert16HL2(length);
        String dataHex = "";
        for (int i = fileOffset; i < fileOffset + length; i++) {
            dataHex += CustomUtil.byteToString(resDataArray[i]);
        }
        String cmd = "010700" + offHex + lengthHex + dataHex;
        String crc = M0UpdateUtil.CRC_16(CustomUtil.HexString2Bytes(cmd), length + 7, 1);
        cmd += crc;
        sendBLEMessage(CustomUtil.HexString2Bytes(cmd));
    }

    /**
     * Lets worker threads report progress while the bar itself is updated on the handler's thread.
     */
    private void sendUpdateProgressMessage(int progress) {
        Message message = new Message();
        message.what = UPDATE_PROGRESS;
        message.arg1 = progress;
        handler.sendMessage(message);
    }


    /**
     * Same layout and 8-byte CRC as the buffer head, but with command 09, and the third byte
     * becomes 0xA7 for the final save. writedDataLen already counts the buffer just filled, so
     * after the first full buffer 1024 gives page 9.
     */
    private void saveBufferToFlash() {
        byte[] command = new byte[]{0x01, 0x09, 0x00};
        if (writedDataLen == fileLen) {
            command[2] = (byte) 0xA7;
        }

        int writeOffset = offset + writedDataLen;
        currentFlashPage = writedDataLen / 1024 + 8;
        String offsetHex = M0UpdateUtil.convert16HL4(writeOffset);
        String head = CustomUtil.byte2hex(command) + offsetHex + CustomUtil.byteToString(currentFlashPage);
        String crc = M0UpdateUtil.CRC_16(CustomUtil.HexString2Bytes(head), 8, 1);
        head += crc;
        sendBLEMessage(CustomUtil.HexString2Bytes(head));
    }

    /**
     * Drops the bytes when the static service on MonitorActivity is null.
     */
    private void sendBLEMessage(byte[] bytes) {
        if (MonitorActivity.mBluetoothLeService != null) {
            MonitorActivity.mBluetoothLeService.WriteValue(bytes, false);
        }
    }

    /**
     * Undoes the receiver registration and the in-update flag set when the update started.
     */
    @Override
    protected void onDestroy() {
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }
        BaseApplication.getInstance().setInUpdate(false);
        super.onDestroy();
    }

    /**
     * Clears the per-run flags and .bin counters before each start; isChangeBaud, fileLen,
     * lastIndex and strArr are left as they are.
     */
    private void resetData() {
        isBreak = false;
        isSend44Fail = false;
        reset_ok = false;
        isStartWrite = false;
        isWriteOK = false;
        getMPC = false;
        hasPromptMPC = false;
        isSupportBootLoad = false;
        repeat = -1;
        errorTime = 0;

        actualOnceDataLen = 0;
        writedDataLen = 0;
        currentFlashPage = 0;
        bufferWriteLen = 0;

        fileOffset = 0;

        isFail = false;
    }

    /**
     * Re-enables the controls and zeroes progress. After a failure with a changed baud, it shows a
     * dialog and restores the baud; the device's later OK+PIO2:1 reply closes that dialog.
     */
    private void resetView() {
        startTextView.setText("Start");
        sendUpdateProgressMessage(0);
        loadingLayout.setVisibility(View.INVISIBLE);
        startTextView.setEnabled(true);
        selectTextView.setEnabled(true);
        fileNameEditText.setEnabled(true);
        if (isFail && isChangeBaud) {
            startProgressDialog("Reseting...");
            if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
                sendBLEMessage("AT+BAUD7".getBytes());
            } else {
                sendBLEMessage("AT+BAUD0".getBytes());
            }
        }
    }

    /**
     * The actions handled in mGattUpdateReceiver, plus the device UUID action.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("android.bluetooth.device.action.UUID");
        return intentFilter;
    }

    private void repeatSendData(int location, String[] arr) throws InterruptedException {
        int count = 3;
        if (repeatTime == 2) {
            count = 4;
        } else if (repeatTime >= 3) {
            count = 6;
        }
        while (count > 0) {
            int resendIndex = location - count;
            if (resendIndex >= 0) {
                sendBLEMessage(CustomUtil.HexString2Bytes(arr[resendIndex]));
                if (location % 64 == 0) {
                    Thread.sleep(50);
                } else {
                    Thread.sleep(10);
                }
            }
            count--;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * While a write is running and not yet accepted, exiting needs confirmation; confirming
     * restores the baud if it was changed, then finishes.
     */
    @Override
    public void onLeftMenuClick() {
        if (this.isStartWrite && !this.isWriteOK) {
            DialogUtil.showCustomAlertDialog(this, getString(R.string.exit_update_prompt), getString(R.string.prompt), new DialogUtil.DialogListener() {
                @Override
                public void onOk() {
                    if (isChangeBaud) {
                        if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
                            sendBLEMessage("AT+BAUD7".getBytes());
                        } else {
                            sendBLEMessage("AT+BAUD0".getBytes());
                        }
                    }
                    UpdateControllerActivity.this.finish();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            this.finish();
        }
    }

    /**
     * Same confirmation as onLeftMenuClick for the back key.
     */
    @Override
    public void onBackPressed() {
        if (this.isStartWrite && !this.isWriteOK) {
            DialogUtil.showCustomAlertDialog(this, getString(R.string.exit_update_prompt), getString(R.string.prompt), new DialogUtil.DialogListener() {
                @Override
                public void onOk() {
                    if (isChangeBaud) {
                        if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
                            sendBLEMessage("AT+BAUD7".getBytes());
                        } else {
                            sendBLEMessage("AT+BAUD0".getBytes());
                        }
                    }
                    UpdateControllerActivity.this.finish();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the search dialog and drops .bin files whose size is not in 10..31, for example 20 is
     * kept and 64 is removed, while .lsh files are all kept. It returns with a toast when nothing
     * is left, otherwise shows the list at 80% of the display size.
     */
    private void showFileDialog(final List<File> list) {
        stopProgressDialog();
        View v = View.inflate(this, R.layout.layout_listview, null);
        final ListView lv = (ListView) v.findViewById(R.id.lv);
        List<File> removes = new ArrayList<>();
        for (File file : list) {
            long length = FileUtil.getFileSize(file);
            if (file.getName().endsWith(".bin") && !(10 <= length && length < 32)) {
                removes.add(file);
            }
        }
        list.removeAll(removes);
        if (list.size() == 0) {
            ToastUtils.ShortTextToast(getApplicationContext(), getString(R.string.no_local_file));
            return;
        }
        lv.setAdapter(new FileListAdapter(this, list));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_file_search)
                .setTitle(getString(R.string.choose_file))
                .setView(v)
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
        Window window = dialog.getWindow();
        window.setLayout((int) (CustomUtil.getDisPlayWidth(this) * .8), (int) (CustomUtil.getDisplayHeight(this) * .8));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // Filling the path and clearing and disabling the name field makes the start
                // button take the local-file branch.
                filePathTextView.setText(list.get(position).getAbsolutePath());
                fileNameEditText.setText("");
                fileNameEditText.setEnabled(false);
            }
        });
    }

}
