/*
 * Shows and edits speed settings kept in BluetoothData.settingValue: wheel diameter and speed
 * sensor magnet count, both chosen from spinners, and the speed limit itself, picked in
 * SettingTuneWheelValueActivity. Both spinner listeners store the selected position index rather
 * than the item text, so each saved setting is an index into its resource array. The speed limit
 * row starts the picker with request code 1. onActivityResult stores the returned value and
 * redraws the label in km/h, with a converted mph figure, through getShowName. The magnet spinner
 * row is hidden for protocol types 1 and 4.
 */
package com.ixreno.forerider.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixreno.forerider.adapter.SettingLimitSpeedSpinAdapter;
import com.ixreno.forerider.helper.CommonUtil;
import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.MathUtil;
import com.ixreno.foreriderPro.R;

import java.text.DecimalFormat;

public class SettingSpeedLimitActivity extends BaseAppActivity {

	private Spinner mSpeedLimitWheelSpinner;
	private Spinner mSpeedLimitMagnetSpinner;
	private LinearLayout mSpeedLimitSetting;
	private TextView mSpeedLimitValue;

	@Override
	protected void onCreateEqually(Bundle savedInstanceState) throws Exception {
		setLeftMenu(getString(R.string.setting_back_title));
		setCustomContentView(R.layout.ui_setting_speed_limit);
		bindViews();
	}

	@Override
	protected void bindViews() {
		this.mSpeedLimitWheelSpinner = (Spinner) this
				.findViewById(R.id.spinner_speed_limit_wheel);
		this.mSpeedLimitMagnetSpinner = (Spinner) this
				.findViewById(R.id.spinner_speed_limit_magnets);
		this.mSpeedLimitSetting = (LinearLayout) findViewById(R.id.ll_speed_limit);
		this.mSpeedLimitValue = (TextView) findViewById(R.id.setting_speed_limit_value);

		RelativeLayout rl_speed_magnets = (RelativeLayout) this
				.findViewById(R.id.rl_speed_magnets);
		// Only the magnet row depends on protocol type. Types 1 and 4 hide it, and every other
		// value leaves it shown.
		switch (BluetoothData.settingValue.getContorllerProtocolType()) {
		case 0:
			
			
			break;
		case 1:
			
			rl_speed_magnets.setVisibility(View.GONE);	
			break;
		case 2:
			break;
		case 4:
			rl_speed_magnets.setVisibility(View.GONE);	
			break;

		default:
			break;

		}

		// 轮轴直径下拉框
		String[] measureList = this.getResources().getStringArray(
				R.array.wheel_diameter);
		ArrayAdapter<String> wheelDiameterAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, measureList);
		this.mSpeedLimitWheelSpinner.setAdapter(wheelDiameterAdapter);
		// Selection 0 is set before any listener is attached. The saved index is applied only
		// after the listener is in place, in the setSelection call further down.
		this.mSpeedLimitWheelSpinner.setSelection(0);
		this.mSpeedLimitWheelSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Stores the list position, not the label: picking the third entry of
						// R.array.wheel_diameter saves 2.
						BluetoothData.settingValue.setWheelDiameter(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		this.mSpeedLimitWheelSpinner.setSelection(BluetoothData.settingValue
				.getWheelDiameter());

		// 初始化限速的显示
		int speedlimit = BluetoothData.settingValue.getSpeedLimit();
		// The stored limit is an int that is shown in km/h. It is widened to double for
		// formatting, and the bracketed mph figure comes from CustomUtil.km2mi.
		double speedlimitKm = (double) speedlimit;
		mSpeedLimitValue.setText(this.getShowName(speedlimitKm, 0) + " ("
				+ this.getShowName(CustomUtil.km2mi(speedlimitKm), 1) + ")");
		// 速度传感器磁钢数下拉框
		int[] magnetsLimitList = this.getResources().getIntArray(
				R.array.speed_sensor_magnets_int);
		// The int array is turned into a list for the custom adapter. As with the diameter, the
		// stored magnet setting is the chosen position, not the array entry.
		SettingLimitSpeedSpinAdapter mSpeedLimitMagnetsAdapter = new SettingLimitSpeedSpinAdapter(
				this, CommonUtil.array2List(magnetsLimitList));
		this.mSpeedLimitMagnetSpinner.setAdapter(mSpeedLimitMagnetsAdapter);
		this.mSpeedLimitMagnetSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						BluetoothData.settingValue
								.setSpeedSensorMagnets(position);
						// 设置速度脉冲数
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		this.mSpeedLimitMagnetSpinner
				.setSelection(BluetoothData.settingValue.getSpeedSensorMagnets());
		
		// 限速弹出框选择
		this.mSpeedLimitSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(SettingSpeedLimitActivity.this,
						SettingTuneWheelValueActivity.class);
				i.putExtra("hasDecimal", false); // 是否有小数点
				i.putExtra("unit", SettingSpeedLimitActivity.this
						.getResources().getString(R.string.kmh)); // 单位
				// The limit is picked as a whole number from 10 to 41 km/h, starting at the stored
				// limit.
				i.putExtra("maxValue", 41.0); // 最大值
				i.putExtra("minValue", 10.0); // 最小值
				i.putExtra("nowValue",
						(double) BluetoothData.settingValue.getSpeedLimit());// 当前值
				startActivityForResult(i, 1);

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 1 is applied. A missing "value" extra reads as 0.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			double resultValue = data.getDoubleExtra("value", 0);
			// The stored int goes through MathUtil.Double2Int, while the label is drawn from the
			// unconverted double.
			BluetoothData.settingValue.setSpeedLimit(MathUtil.Double2Int(resultValue));
			mSpeedLimitValue.setText(this.getShowName(resultValue, 0) + " ("
					+ this.getShowName(CustomUtil.km2mi(resultValue), 1) + ")");
		}
	}

	/**
	 * @param unit
	 *            0为km/h 1为mph
	 */
	private String getShowName(double speed, int unit) {
		// The pattern prints no fractional digits and at least one integer digit, so 25.0 gives
		// "25" and 0.4 gives "0". DecimalFormat's default half-even rounding applies to any
		// fraction, such as a converted mph value.
		DecimalFormat df = new DecimalFormat("#####0");
		String endStr = "";
		// Any unit other than 0 gets the mph label.
		if (unit == 0) {
			endStr = this.getResources().getString(R.string.kmh);
			return df.format(speed) + " " + endStr;
		} else {
			endStr = this.getResources().getString(R.string.mph);
			return df.format(speed) + " " + endStr;
		}
	}
}
