/*
 * Edits two throttle flags held in BluetoothData.settingValue, a max speed flag and a
 * limited-by-PAS-levels flag. Each flag is shown as a toggle that is checked whenever its stored
 * value is nonzero. bindViews sets both toggles from the stored values before registering the
 * activity as their shared listener, so startup writes nothing back. onCheckedChanged stores 1 or
 * 0 for whichever toggle changed, and the controller protocol type decides which rows stay
 * visible.
 */
package com.ixreno.forerider.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.foreriderPro.R;

public class SettingThrottleActivity extends BaseAppActivity implements
		CompoundButton.OnCheckedChangeListener {

	private ToggleButton mThrottleMAX;
	private ToggleButton mThrottleLimite;

	@Override
	protected void onCreateEqually(Bundle savedInstanceState) throws Exception {
		setLeftMenu(getString(R.string.setting_back_title));
		setCustomContentView(R.layout.ui_setting_throttle_list);
		bindViews();
	}

	@Override
	protected void bindViews() {
		this.mThrottleMAX = (ToggleButton) this
				.findViewById(R.id.toggle_max_button);
		this.mThrottleLimite = (ToggleButton) this
				.findViewById(R.id.toggle_limite_button);

		// A nonzero value, such as 1 or 2, shows as checked. The listeners are only attached
		// afterwards, so these setChecked calls do not trigger writes.
		if (BluetoothData.settingValue.getThrottleMaxSpeed() == 0) {
			this.mThrottleMAX.setChecked(false);
		} else {
			this.mThrottleMAX.setChecked(true);
		}

		if (BluetoothData.settingValue.getThrottleLimitedByPASLevels() == 0) {
			this.mThrottleLimite.setChecked(false);
		} else {
			this.mThrottleLimite.setChecked(true);
		}

		this.mThrottleMAX.setOnCheckedChangeListener(this);
		this.mThrottleLimite.setOnCheckedChangeListener(this);

		RelativeLayout rl_limit_by_paslevel = (RelativeLayout) this
				.findViewById(R.id.rl_limit_by_paslevel);
		RelativeLayout rl_throllte_max = (RelativeLayout) this
				.findViewById(R.id.rl_throllte_max);
		TextView tv_not_support = (TextView) this
				.findViewById(R.id.tv_not_support);
		// Types 1 and 2 hide only the PAS-level row. Type 4 hides both rows and shows the
		// not-supported notice. Any other value leaves both rows shown.
		switch (BluetoothData.settingValue.getContorllerProtocolType()) {
		case 0:
			
			
			break;
		case 1:
			rl_limit_by_paslevel.setVisibility(View.GONE);	
			break;
		case 2:
			rl_limit_by_paslevel.setVisibility(View.GONE);				
			break;
		case 4:
			rl_throllte_max.setVisibility(View.GONE);	
			rl_limit_by_paslevel.setVisibility(View.GONE);	
			
			tv_not_support.setVisibility(View.VISIBLE);
			break;

		default:
			break;

		}

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			// Any toggle other than the max button is taken as the PAS-level toggle, since only
			// these two are registered with this listener.
			if (buttonView.getId() == R.id.toggle_max_button) {
				// 打开
				BluetoothData.settingValue
						.setThrottleMaxSpeed(1);
			} else {
				BluetoothData.settingValue
						.setThrottleLimitedByPASLevels(1);
			}
		} else {
			if (buttonView.getId() == R.id.toggle_max_button) {
				// 关闭
				BluetoothData.settingValue
						.setThrottleMaxSpeed(0);
			} else {
				BluetoothData.settingValue
						.setThrottleLimitedByPASLevels(0);
			}
		}
	}

}
