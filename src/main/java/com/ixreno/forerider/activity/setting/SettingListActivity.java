/*
 * Shows the settings menu for a connected device and sends each row to a sub-screen or an action.
 * onCreateEqually loads the device record again from the database by name, and bindViews then
 * wires up the list. Row 1 resets trip A or trip B in both the database and MonitorActivity's
 * static counters. The adapter's import control downloads a JSON settings file by name and checks
 * it. setValue then turns its ID/CData records into a new SettingValue that replaces the shared
 * BluetoothData.settingValue. A switch into or out of protocol type 4 restarts from MainActivity
 * and calls clearActivities.
 */
package com.ixreno.forerider.activity.setting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixreno.forerider.activity.MainActivity;
import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.adapter.SettingAdapter;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.bean.Device;
import com.ixreno.forerider.db.TableUtil;
import com.ixreno.forerider.helper.DialogHelper;
import com.ixreno.forerider.helper.OnCusDialogListener;
import com.ixreno.forerider.model.SettingValue;
import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.DataUtil;
import com.ixreno.forerider.util.FileUtil;
import com.ixreno.forerider.util.HttpTools;
import com.ixreno.forerider.util.MathUtil;
import com.ixreno.forerider.util.ToastUtils;
import com.ixreno.foreriderPro.R;
import com.j256.ormlite.dao.Dao;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills in BaseAppActivity's onCreateEqually and bindViews hooks. device and deviceDao must be set
 * before any list row is clicked.
 */
public class SettingListActivity extends BaseAppActivity {

    /**
     * Base address for imports. The typed name plus ".json" is appended, so entering foo fetches
     * foo.json under this base and saves it locally as foo.json.
     */
    private String SETTING_DATA_URL = "http://203.0.113.10/configUpload/";

    private ListView mSettingList;
    private SettingAdapter adapter;
    /**
     * Holds the row read back from deviceDao, not the copy in the intent, so the trip values shown
     * and reset match what is stored.
     */
    private Device device;
    private Dao<Device, Integer> deviceDao;
    /**
     * Read from the "mode" extra, 0 when absent, and only handed to SettingAdapter.
     */
    private int connectMode;

    @Override
    protected void onCreateEqually(Bundle savedInstanceState) throws Exception {

        setLeftMenu(getString(R.string.setting_back_title));

        setCustomContentView(R.layout.ui_setting_list);

        // The DAO is needed by the query below and is kept for the updates made when a trip is
        // reset.
        deviceDao = getHelper().getDao();
        device = (Device) getIntent().getSerializableExtra("device");

        // The Device from the intent is used only for its name; the stored record then replaces
        // it.
        device = TableUtil.query(deviceDao,device.getName());
        connectMode = getIntent().getIntExtra("mode",0);

        // Runs last because the adapter needs connectMode and the click handler uses device.
        bindViews();

    }

    @Override
    protected void bindViews() {
        mSettingList = (ListView)findViewById(R.id.setting_list);
        // The listener lets the adapter's import control open the import dialog owned by this
        // activity.
        adapter = new SettingAdapter(this,connectMode, new SettingAdapter.ItemListener() {
            @Override
            public void importFile() {
                showImportDialog();
            }
        });
        mSettingList.setAdapter(adapter);
        mSettingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // Positions follow the row order that SettingAdapter builds, so adding or moving a
                // row there needs the matching case changed here.
                switch (index){
                    case 0:
                        Intent settingBrightness = new Intent(SettingListActivity.this,SettingBrightnessActivity.class);
                        startActivity(settingBrightness);
                        break;
                    case 1:
                        // Trip values are stored as strings and parsed here before any unit
                        // conversion.
                        double tripA = CustomUtil.formatDouble(Double.valueOf(device.getTripA()));
                        double tripB = CustomUtil.formatDouble(Double.valueOf(device.getTripB()));
                        String unit = "";
                        // Unit 1 converts both trips to miles. Unit 0 keeps kilometres, and any
                        // other value also keeps kilometres but leaves the unit label empty.
                        switch (BluetoothData.settingValue.getUnit()){
                            case 0:
                                unit = getString(R.string.km);
                                break;
                            case 1:
                                unit = getString(R.string.mi);
                                tripA = CustomUtil.km2mi(tripA);
                                tripB = CustomUtil.km2mi(tripB);
                                break;
                        }
                        // Order matters: dialog item 0 must be trip A and item 1 trip B, to match
                        // the positions checked in onContentListItemClick.
                        String[] tripDistances = new String[]{
                                getString(R.string.trip_a)+" "+MathUtil.formatDouble(tripA)+" "+unit,
                                getString(R.string.trip_b)+" "+MathUtil.formatDouble(tripB)+" "+unit};
                        DialogHelper.showTripClearDialog(
                                SettingListActivity.this,
                                true,
                                getResources().getString(R.string.setting_clear_trip_distance_dialog_title),
                                tripDistances,
                                getResources().getString(R.string.setting_clear_trip_distance_dialog_cancle),
                                new OnCusDialogListener() {
                                    @Override
                                    public void onContentListItemClick(int itemPosition) {
                                        // Clears both the stored device field and
                                        // MonitorActivity's static counter, so the monitor screen
                                        // does not keep the old total.
                                        if (itemPosition==0){
                                            device.setTripA("0");
                                            MonitorActivity.tripA = 0;
                                        }else if (itemPosition==1){
                                            device.setTripB("0");
                                            MonitorActivity.tripB = 0;
                                        }
                                        // Saves the device for every position, so a position other
                                        // than 0 or 1 rewrites an unchanged row.
                                        TableUtil.update(deviceDao,device);
                                    }

                                    @Override
                                    public void onCancelClick() {

                                    }
                                });
                        break;
                    case 2:
                        // Starts MainActivity first and only then calls clearActivities on the
                        // application.
                        SettingListActivity.this.startActivity(new Intent(SettingListActivity.this, MainActivity.class));
                        BaseApplication.getInstance().clearActivities();
                        break;
                    case 3:
                        // Flips the adapter's selected flag; notifyDataSetChanged then redraws the
                        // rows so the new state shows.
                        if (adapter.isSelected()){
                            adapter.setSelected(false);
                        }else {
                            adapter.setSelected(true);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case 4:
                        Intent intent = new Intent(SettingListActivity.this,BMSActivity.class);
                        startActivity(intent);
                        break;
                    case 5:
                        Intent diagnosis = new Intent(SettingListActivity.this, SettingDiagnosisActivity.class);
                        startActivity(diagnosis);
                        break;
                    case 6:
                        Intent update = new Intent(SettingListActivity.this, UpdateControllerActivity.class);
                        startActivity(update);
                        break;
                }
            }
        });
    }

    /**
     * Builds the import dialog from import_file_dialog. The close icon dismisses it, and the
     * import text starts a download of the entered name; setValue dismisses it after a successful
     * import.
     */
    private void showImportDialog() {
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.import_file_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        final ImageView clImageView = (ImageView) dialogView.findViewById(R.id.iv_close);
        final EditText etEditText = (EditText) dialogView.findViewById(R.id.et_name);
        TextView tvTextView = (TextView) dialogView.findViewById(R.id.tv_import);

        clImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        tvTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so "  foo " imports foo.json, and an entry of only spaces counts as
                // empty.
                final String content = etEditText.getText().toString().trim();

                if (content.length() == 0) {
                    ToastUtils.TextToast(getApplicationContext(), getString(R.string.input_file_name));
                } else if (content.indexOf('/') >= 0 || content.indexOf('\\') >= 0) {
                    ToastUtils.TextToast(getApplicationContext(), getString(R.string.file_not_exist));
                } else {
                    // Each of the four callbacks below stops this progress dialog before showing
                    // its result.
                    startProgressDialog(getString(R.string.loading));

                    DataUtil.loadFile(getApplicationContext(), SETTING_DATA_URL + content + ".json", content + ".json", new HttpTools.onExceptionListener() {
                        @Override
                        public void onTimeOutException() {
                            stopProgressDialog();
                            ToastUtils.TextToast(getApplicationContext(), getString(R.string.download_fail));
                        }

                        @Override
                        public void onNotFoundException() {
                            stopProgressDialog();
                            ToastUtils.TextToast(getApplicationContext(), getString(R.string.file_not_exist));
                        }

                        @Override
                        public void onException() {
                            stopProgressDialog();
                            ToastUtils.TextToast(getApplicationContext(), getString(R.string.download_fail));
                        }

                        @Override
                        public void onComplete() {
                            stopProgressDialog();
                            // Reads back the file that loadFile saved under the same name.
                            String string = FileUtil.readFileStringData(getApplicationContext(), content + ".json", false);
                            try {
                                JSONObject jsonObject = new JSONObject(string);
                                // The file is accepted only if its ResultCode equals the entered
                                // name; importing bike1, for example, needs "ResultCode":"bike1".
                                // A mismatch leaves the current settings untouched.
                                if (!jsonObject.getString("ResultCode").equals(content)) {
                                    ToastUtils.TextToast(getApplicationContext(), getString(R.string.import_fail));
                                } else {
                                    JSONArray objects = jsonObject.getJSONArray("Record");
                                    setValue(objects, dialog);
                                }
                            } catch (Exception e) {
                                // Catches JSON errors and number-parse errors thrown out of
                                // setValue. setValue assigns the shared settings only after its
                                // whole loop, so a failure here leaves them unchanged.
                                ToastUtils.TextToast(getApplicationContext(), getString(R.string.import_fail));
                            }
                        }
                    });
                }

            }
        });

        // The window is sized after show() to 80% of the display width and 70% of its height, for
        // example 864 by 1344 pixels on a 1080 by 1920 display.
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = (int) (CustomUtil.getDisPlayWidth(this) * 0.8);
        layoutParams.height = (int) (CustomUtil.getDisplayHeight(this) * 0.7);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setContentView(dialogView);
    }

    /**
     * Throws JSONException on a malformed record, and Integer.valueOf throws NumberFormatException
     * on a non-numeric CData or ID. The caller's catch turns both into the import-failed toast.
     */
    private void setValue(JSONArray objects, Dialog dialog) throws JSONException {
        // A new object is built, so settings that no ID below fills, such as pasType, are not
        // carried over from the current BluetoothData.settingValue.
        SettingValue tmpValue = new SettingValue();
        LinkedHashMap<Integer, Integer> tmpHash = new LinkedHashMap<>();
        // Stays 0 when no record has ID 0.
        int contorllerProtocolType = 0;
        // Read before the swap below, so a change into or out of type 4 can be detected.
        int oldContorllerProtocolType = BluetoothData.settingValue.getContorllerProtocolType();

        // Records may come in any order. If an ID repeats, the later record wins, and IDs with no
        // case, such as 26 to 32, are ignored.
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            int value = Integer.valueOf(object.getString("CData"));
            int id = Integer.valueOf(object.getString("ID"));

            // IDs 12 to 20 hold the limits of PAS levels 1 to 9
            switch (id) {
                case 0:
                    contorllerProtocolType = value;
                    tmpValue.setContorllerProtocolType(value);
                    break;
                case 1:
                    tmpValue.setPasLevels(value);
                    break;
                case 2:
                    tmpValue.setLightStatus(value);
                    break;
                case 3:
                    tmpValue.setWalkMode(value);
                    break;
                case 4:
                    tmpValue.setUnit(value);
                    break;
                case 5:
                    tmpValue.setWheelDiameter(value);
                    break;
                case 6:
                    tmpValue.setSpeedLimit(value);
                    break;
                case 7:
                    tmpValue.setSpeedSensorMagnets(value);
                    break;
                case 8:
                    // Values arrive as whole numbers in tenths, so a CData of 150 gives a current
                    // limit of 15.0.
                    tmpValue.setCurrentLimit(value/10.0);
                    break;
                case 9:
                    tmpValue.setStartupAcceleration(value);
                    break;
                case 10:
                    // Also in tenths: 420 becomes 42.0.
                    tmpValue.setBatteryVoltage100((double) value / 10);
                    break;
                case 11:
                    tmpValue.setBatteryVoltage0((double) value / 10);
                    break;
                case 12:
                    tmpHash.put(1, value);
                    break;
                case 13:
                    tmpHash.put(2, value);
                    break;
                case 14:
                    tmpHash.put(3, value);
                    break;
                case 15:
                    tmpHash.put(4, value);
                    break;
                case 16:
                    tmpHash.put(5, value);
                    break;
                case 17:
                    tmpHash.put(6, value);
                    break;
                case 18:
                    tmpHash.put(7, value);
                    break;
                case 19:
                    tmpHash.put(8, value);
                    break;
                case 20:
                    tmpHash.put(9, value);
                    break;
                case 21:
                    tmpValue.setPedalSensorMagnets(value);
                    break;
                case 22:
                    tmpValue.setPedalPulseDutyCycle(value);
                    break;
                case 23:
                    tmpValue.setStartAfterMagnets(value);
                    break;
                case 24:
                    tmpValue.setThrottleLimitedByPASLevels(value);
                    break;
                case 25:
                    tmpValue.setThrottleMaxSpeed(value);
                    break;
                case 33:
                    // Tenths again: 105 becomes 10.5.
                    tmpValue.setBatteryCapacity(value/10.0);
                    break;
                case 34:
                    tmpValue.setTotalPasLevels(value);
                    break;
            }
        }

        // Only the levels present in the file get an entry in the map; levels missing from the
        // file have none.
        tmpValue.setLevelLimitHashMap(tmpHash);
        // Replaces the shared settings object in a single assignment, after every record has been
        // read.
        BluetoothData.settingValue = tmpValue;
        ToastUtils.TextToast(getApplicationContext(), getString(R.string.import_success));
        dialog.dismiss();

        // Restarts from MainActivity when either the old or the new protocol type is 4, as in 4 to
        // 2 or 0 to 4, but not for 2 to 3.
        if (oldContorllerProtocolType == 4 || contorllerProtocolType == 4) {
            startActivity(new Intent(SettingListActivity.this, MainActivity.class));
            BaseApplication.getInstance().clearActivities();
        }
    }


    /**
     * Adds nothing to the base class teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
