/*
 * Lets the user view and edit three pedal sensor settings held in the shared
 * BluetoothData.settingValue object: the pedal sensor magnet count, the pulse count before start,
 * and a pulse duty cycle on/off flag. bindViews fills the rows from the stored values and wires
 * the listeners. The duty cycle toggle writes 1 or 0 straight back. The two count rows open
 * SettingTuneWheelValueActivity with a range and the current value. onActivityResult routes the
 * picked number by request code (1 for magnets, 2 for start-after), stores it as an int and
 * refreshes the matching label, while the controller protocol type decides which rows are shown.
 */
package com.ixreno.forerider.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.foreriderPro.R;

/**
 * 脉冲传感器信号
 */
public class SettingPedalSensorActivity extends BaseAppActivity implements
		View.OnClickListener {

	/**
	 * Clickable rows that open the value picker; the two TextViews below show the numbers those
	 * rows edit.
	 */
	private LinearLayout mPedalSensorMagnets;
	private LinearLayout mStartAfterMagnets;
	private TextView mStartAfterMagnetsValue;
	private TextView mPedalSensorMagnetsValue;
	/**
	 * Checked stands for a stored duty cycle of 1, unchecked for 0.
	 */
	private ToggleButton duty_cycleToggleButton;

	@Override
	protected void onCreateEqually(Bundle savedInstanceState) throws Exception {// 第一次进入的时候做的事情
		// The content layout must be set before bindViews, because bindViews looks up every view
		// inside it.
		setLeftMenu(getString(R.string.setting_back_title));
		setCustomContentView(R.layout.ui_setting_pedal_sensor);
		bindViews();
	}

	@Override
	protected void bindViews() {
		this.mPedalSensorMagnets = (LinearLayout) this
				.findViewById(R.id.ll_pedal_sensor_magnets);
		this.mStartAfterMagnets = (LinearLayout) this
				.findViewById(R.id.ll_start_after_magnets);
		this.mStartAfterMagnetsValue = (TextView) this
				.findViewById(R.id.setting_start_after_magnets);
		this.mPedalSensorMagnetsValue = (TextView) this
				.findViewById(R.id.setting_pedal_sensor_magnets);
		this.duty_cycleToggleButton = (ToggleButton) this
				.findViewById(R.id.toggle_button_duty_cycle);
		
		// Any nonzero stored value shows as checked and only 0 leaves it off. This runs before the
		// listener is attached below, so setting the initial state writes nothing back to the
		// settings.
		if (BluetoothData.settingValue.getPedalPulseDutyCycle() == 0) {
			this.duty_cycleToggleButton.setChecked(false);
		} else {
			this.duty_cycleToggleButton.setChecked(true);
		}
		// Appending "" turns the int count into display text, so a stored 8 shows as "8".
		this.mPedalSensorMagnetsValue.setText(BluetoothData.settingValue
				.getPedalSensorMagnets() + "");
		this.mStartAfterMagnetsValue.setText(BluetoothData.settingValue
				.getStartAfterMagnets() + "");
		// 设置监听
		this.mPedalSensorMagnets.setOnClickListener(this);
		this.mStartAfterMagnets.setOnClickListener(this);
		this.duty_cycleToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each flip writes straight into the shared settings object, with no
						// separate save step.
						if (isChecked) {
							// 开启
							BluetoothData.settingValue
									.setPedalPulseDutyCycle(1);
						} else {
							// 关闭
							BluetoothData.settingValue
									.setPedalPulseDutyCycle(0);
						}
					}
				});
		RelativeLayout rl_pedal_sensoe_magnets = (RelativeLayout) this
				.findViewById(R.id.rl_pedal_sensoe_magnets);
		RelativeLayout rl_duty_cycle = (RelativeLayout) this
				.findViewById(R.id.rl_duty_cycle);
		RelativeLayout rl_start_after = (RelativeLayout) this
				.findViewById(R.id.rl_start_after);
		TextView tv_not_support = (TextView) this
				.findViewById(R.id.tv_not_support);
		// Types 0, 3 and any unlisted value keep every row visible. Type 2 hides the duty cycle
		// and start-after rows. Types 1 and 4 hide all three rows and show the not-supported
		// notice instead; the values are still loaded into the hidden views.
		switch (BluetoothData.settingValue.getContorllerProtocolType()) {
		case 0:
			
			
			break;
		case 1:
			
			tv_not_support.setVisibility(View.VISIBLE);
			rl_pedal_sensoe_magnets.setVisibility(View.GONE);
			rl_duty_cycle.setVisibility(View.GONE);
			rl_start_after.setVisibility(View.GONE);
			break;
		case 2:
			rl_duty_cycle.setVisibility(View.GONE);
			rl_start_after.setVisibility(View.GONE);
			break;
		case 4:
			tv_not_support.setVisibility(View.VISIBLE);
			rl_pedal_sensoe_magnets.setVisibility(View.GONE);
			rl_duty_cycle.setVisibility(View.GONE);
			rl_start_after.setVisibility(View.GONE);
			break;

		default:
			break;

		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ll_pedal_sensor_magnets:
			// Request code 1 marks the magnet count so onActivityResult can route the answer. The
			// picker gets a whole-number range of 4 to 48 and the stored count as a double.
			Intent i = new Intent(SettingPedalSensorActivity.this,
					SettingTuneWheelValueActivity.class);
			i.putExtra("hasDecimal", false); // 是否有小数点
			i.putExtra("maxValue", 48.0); // 最大值
			i.putExtra("minValue", 4.0); // 最小值
			i.putExtra("nowValue",
					(double) BluetoothData.settingValue.getPedalSensorMagnets());// 当前值
			i.putExtra("unit", ""); // 单位
			startActivityForResult(i, 1);
			break;
		case R.id.ll_start_after_magnets:
			// 开始测速前的脉冲数
			Intent intent_start_after = new Intent(
					SettingPedalSensorActivity.this,
					SettingTuneWheelValueActivity.class);
			// Request code 2 is used here, with a whole-number range of 2 to 63 for the
			// start-after count.
			intent_start_after.putExtra("hasDecimal", false); // 是否有小数点
			intent_start_after.putExtra("maxValue", 63.0); // 最大值
			intent_start_after.putExtra("minValue", 2.0); // 最小值
			intent_start_after.putExtra("nowValue",
					(double) BluetoothData.settingValue.getStartAfterMagnets());// 当前值
			intent_start_after.putExtra("unit", ""); // 单位
			startActivityForResult(intent_start_after, 2);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result is applied; a cancelled picker leaves both the stored value and the
		// label unchanged. A missing "value" extra reads as 0.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			double resultValue = data.getDoubleExtra("value", 0); // 获取到的值
			resultValue = CustomUtil.formatDouble(resultValue);

			// The cast truncates toward zero, so 12.0 becomes 12, and the label shows the same int
			// that was stored.
			BluetoothData.settingValue.setPedalSensorMagnets((int) resultValue);
			this.mPedalSensorMagnetsValue.setText((int) resultValue + "");// 设置脉冲数
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			double startAfterValue = data.getDoubleExtra("value", 0); // 获取到的值
			startAfterValue = CustomUtil.formatDouble(startAfterValue);

			BluetoothData.settingValue
					.setStartAfterMagnets((int) startAfterValue);
			this.mStartAfterMagnetsValue.setText((int) startAfterValue + "");// 设置脉冲数
		}
	}

}
