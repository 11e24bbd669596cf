/*
 * Shows and edits battery and motor settings held in the shared BluetoothData.settingValue object:
 * capacity, full and empty voltage, current limit and startup acceleration. bindViews copies the
 * stored values into text rows and a radio group, and hides rows according to the controller
 * protocol type. Tapping a row opens SettingTuneWheelValueActivity with range, current value and
 * unit extras and a request code from 1 to 4. onActivityResult maps that code back to the matching
 * setter and label. Acceleration changes go straight from the radio listener into the settings
 * object.
 */
package com.ixreno.forerider.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.MathUtil;
import com.ixreno.foreriderPro.R;

public class SettingCurrentVoltageActivity extends BaseAppActivity implements View.OnClickListener {
    /**
     * Clickable rows that open the value picker; the matching value labels are declared on the
     * next line.
     */
    private LinearLayout mBatteryCapacity, mBatteryVoltage100, mBatteryVoltage0, mCurrentLimit;
    private TextView mBatteryCapacityValue, mBatteryVoltage100Value, mBatteryVoltage0Value, mCurrentLimitValue;
    private RadioGroup accelerationRadioGroup;

    @Override
    protected void onCreateEqually(Bundle savedInstanceState) throws Exception {
        setLeftMenu(getString(R.string.setting_back_title));
        setCustomContentView(R.layout.ui_setting_current_voltage);
        bindViews();
    }

    @Override
    protected void bindViews() {

        mBatteryCapacity = (LinearLayout) findViewById(R.id.ll_battery_capacity);
        mBatteryVoltage100 = (LinearLayout) findViewById(R.id.ll_battery_100_voltage);
        mBatteryVoltage0 = (LinearLayout) findViewById(R.id.ll_battery_0_voltage);
        mCurrentLimit = (LinearLayout) findViewById(R.id.ll_current_limit);

        mBatteryCapacityValue = (TextView) findViewById(R.id.setting_battery_capacity);
        mBatteryVoltage100Value = (TextView) findViewById(R.id.setting_battery_100_voltage);
        mBatteryVoltage0Value = (TextView) findViewById(R.id.setting_battery_0_voltage);
        mCurrentLimitValue = (TextView) findViewById(R.id.setting_current_limit);

        // Every label is MathUtil.formatDouble output plus a unit, the same format
        // onActivityResult uses, so a label looks the same before and after an edit.
        mBatteryCapacityValue.setText(MathUtil.formatDouble(BluetoothData.settingValue.getBatteryCapacity()) + " Ah");
        mBatteryVoltage100Value.setText(MathUtil.formatDouble(BluetoothData.settingValue.getBatteryVoltage100()) + " V");
        mBatteryVoltage0Value.setText(MathUtil.formatDouble(BluetoothData.settingValue.getBatteryVoltage0()) + " V");
        mCurrentLimitValue.setText(MathUtil.formatDouble(BluetoothData.settingValue.getCurrentLimit()) + " A");

        accelerationRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_acceleration);

        mBatteryCapacity.setOnClickListener(this);
        mBatteryVoltage100.setOnClickListener(this);
        mBatteryVoltage0.setOnClickListener(this);
        mCurrentLimit.setOnClickListener(this);

        int accelerationValue = BluetoothData.settingValue.getStartupAcceleration();

        // Radio buttons are laid out in reverse order of the acceleration value
        RadioButton accRadioButton = (RadioButton) accelerationRadioGroup.getChildAt(3 - accelerationValue);
        // Assumes the stored acceleration is 0 to 3, giving child index 3 to 0: a value of 0
        // checks child 3 and a value of 3 checks child 0.
        accRadioButton.setChecked(true);

        // Registered after the initial setChecked, so checking the stored value on open does not
        // call the setter.
        accelerationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Button ids map to acceleration values 3, 2, 1 and 0 in this order. This mapping
                // must agree with the 3 - value child index used when the screen opens.
                if (checkedId == R.id.radioButton_20) {
                    BluetoothData.settingValue.setStartupAcceleration(3);
                } else if (checkedId == R.id.radioButton_40) {
                    BluetoothData.settingValue.setStartupAcceleration(2);
                } else if (checkedId == R.id.radioButton_70) {
                    BluetoothData.settingValue.setStartupAcceleration(1);
                } else if (checkedId == R.id.radioButton_100) {
                    BluetoothData.settingValue.setStartupAcceleration(0);
                }
            }
        });

        RelativeLayout currentLimitLayout = (RelativeLayout) findViewById(R.id.rl_current_limit);
        RelativeLayout startAccLayout = (RelativeLayout) findViewById(R.id.rl_start_acc);
        // Protocol 1 hides both the current-limit and acceleration rows, and protocols 2 and 4
        // hide only acceleration. Any other value, such as 3, leaves both rows visible.
        int protocol = BluetoothData.settingValue.getContorllerProtocolType();
        switch (protocol) {
            case 1:
                currentLimitLayout.setVisibility(View.GONE);
                startAccLayout.setVisibility(View.GONE);
                break;
            case 2:
                startAccLayout.setVisibility(View.GONE);
                break;
            case 4:
                startAccLayout.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Every case starts the same picker, and the request code (1 capacity, 2 full voltage, 3
        // empty voltage, 4 current limit) tells onActivityResult which setting the returned value
        // belongs to.
        switch (v.getId()) {

            case R.id.ll_battery_capacity:
                Intent battery_capacity = new Intent(SettingCurrentVoltageActivity.this, SettingTuneWheelValueActivity.class);
                battery_capacity.putExtra("hasDecimal", true);
                // Capacity can be picked from 0 to 50 Ah, with decimals.
                battery_capacity.putExtra("maxValue", 50.0);
                battery_capacity.putExtra("minValue", 0.0);
                battery_capacity.putExtra("nowValue", BluetoothData.settingValue.getBatteryCapacity());
                battery_capacity.putExtra("unit", "Ah");
                startActivityForResult(battery_capacity, 1);
                break;

            case R.id.ll_battery_100_voltage:
                Intent battery_100_voltage = new Intent(SettingCurrentVoltageActivity.this, SettingTuneWheelValueActivity.class);
                battery_100_voltage.putExtra("hasDecimal", true);
                // Full-charge voltage can be picked from 15 to 63 V.
                battery_100_voltage.putExtra("maxValue", 63.0);
                battery_100_voltage.putExtra("minValue", 15.0);
                battery_100_voltage.putExtra("nowValue", BluetoothData.settingValue.getBatteryVoltage100());
                battery_100_voltage.putExtra("unit", "V");
                startActivityForResult(battery_100_voltage, 2);
                break;

            case R.id.ll_battery_0_voltage:
                Intent battery_0_voltage = new Intent(SettingCurrentVoltageActivity.this, SettingTuneWheelValueActivity.class);
                battery_0_voltage.putExtra("hasDecimal", true);

                // The upper bound for the empty voltage is 0.1 V below the current full voltage,
                // capped at 54. A full voltage of 58.8 gives 58.7, which is capped to 54, and 48
                // gives 47.9. The ternary is promoted to double, so this extra stays a double like
                // the others.
                double max = BluetoothData.settingValue.getBatteryVoltage100() - 0.1;
                battery_0_voltage.putExtra("maxValue", max > 54 ? 54 : max);
                battery_0_voltage.putExtra("minValue", 15.0);
                battery_0_voltage.putExtra("nowValue", BluetoothData.settingValue.getBatteryVoltage0());
                battery_0_voltage.putExtra("unit", "V");
                startActivityForResult(battery_0_voltage, 3);
                break;

            case R.id.ll_current_limit:
                Intent current_limit = new Intent(SettingCurrentVoltageActivity.this, SettingTuneWheelValueActivity.class);
                current_limit.putExtra("hasDecimal", true);
                // Current limit can be picked from 1 to 25 A.
                current_limit.putExtra("maxValue", 25.0);
                current_limit.putExtra("minValue", 1.0);
                current_limit.putExtra("nowValue", BluetoothData.settingValue.getCurrentLimit());
                current_limit.putExtra("unit", "A");
                startActivityForResult(current_limit, 4);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch requires RESULT_OK, so a cancelled picker leaves the setting unchanged. A
        // missing "value" extra reads as 0.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            double d = data.getDoubleExtra("value", 0);
            // The value is passed through CustomUtil.formatDouble before it is stored, so the
            // stored value and the label come from the same number.
            d = CustomUtil.formatDouble(d);
            BluetoothData.settingValue.setBatteryCapacity(d);
            mBatteryCapacityValue.setText(MathUtil.formatDouble(d) + " Ah");
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            double d = data.getDoubleExtra("value", 0);
            d = CustomUtil.formatDouble(d);
            BluetoothData.settingValue.setBatteryVoltage100(d);
            mBatteryVoltage100Value.setText(MathUtil.formatDouble(d) + " V");
            // Lowering the full voltage to or below the stored empty voltage pulls the empty
            // voltage to 0.1 V under it. For example, an empty voltage of 36 with a new full
            // voltage of 35 becomes 34.9.
            if (d <= BluetoothData.settingValue.getBatteryVoltage0()) {
                double v = d - 0.1;
                BluetoothData.settingValue.setBatteryVoltage0(v);
                mBatteryVoltage0Value.setText(MathUtil.formatDouble(v) + " V");
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            double d = data.getDoubleExtra("value", 0);
            d = CustomUtil.formatDouble(d);
            // Only the maxValue sent in onClick bounds the empty voltage against the full voltage;
            // this branch stores the returned value as it is.
            BluetoothData.settingValue.setBatteryVoltage0(d);
            mBatteryVoltage0Value.setText(MathUtil.formatDouble(d) + " V");
        } else if (requestCode == 4 && resultCode == RESULT_OK) {
            double d = data.getDoubleExtra("value", 0);
            d = CustomUtil.formatDouble(d);
            // The current limit is stored and shown with no link to the other settings.
            BluetoothData.settingValue.setCurrentLimit(d);
            mCurrentLimitValue.setText(MathUtil.formatDouble(d) + " A");
        }
    }

}
