/*
 * Settings screen that binds controls for brightness, dashboard style, language, distance unit,
 * vibration and controller protocol, loads their saved or current values and then reacts to
 * changes. Style, language, unit, brightness and vibration go to the
 * ForceRiderSharedPreferences_v1 preferences; unit and controller protocol are also written to the
 * shared BluetoothData.settingValue. A 500 ms timer re-checks the controller button from
 * BluetoothData.settingValue, and isAutoSet marks those checks so the listener ignores them.
 * Choosing a different language, or moving to or from protocol 4, opens another activity.
 * onDestroy stops the timer before the base class cleans up.
 */
package com.ixreno.forerider.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixreno.forerider.activity.MainActivity;
import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.helper.CommonUtil;
import com.ixreno.forerider.helper.SharePreferencesHelper;
import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.ToastUtils;
import com.ixreno.foreriderPro.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设置界面
 *
 */

public class SettingBrightnessActivity extends BaseAppActivity implements View.OnClickListener{
	/**亮度进度条*/
	private SeekBar mBrightnessSeekBar;
	
	/** 百分比文字 **/
	private TextView mPercentTextView;
	/** 金属表针按钮 **/
	private RadioButton mMetalPointerButton;
	/** 水晶液晶按钮 **/
	private RadioButton mCrystalLEDButton;
	/**粉色按钮*/
	private RadioButton mPinkButton;
	/**英文按钮*/
	private RadioButton mLanguageEnglishButton;
	
	/**当前的进度**/
	private int mNowProgress;
	/**当前的百分比**/
	private float mNowPercentFloat;
	/**语言选择*/
	private RadioGroup mLanguageRadioGroup;
	/**单位选择*/
	private RadioGroup mUnitRadioGroup;
	/**振动开关*/
	private ToggleButton mVibrationButton;
	/**判断是否是手动调节还是自动调节*/
	private boolean isAutoSet = false;
	
	/**
	 * Buttons are addressed by child position: protocols 0, 1 and 2 sit at children 0 to 2, and
	 * protocol 4 at child 3, both on load and in the polling timer.
	 */
	private RadioGroup mControllerRadioGroup;
	
	/**
	 * Created in bindViews and cancelled in onDestroy.
	 */
	private Timer changeTimer = null;
	
	/**
	 * Radio id of the language checked during initSharePreferences; later checks are compared with
	 * it to tell a real change from the starting choice.
	 */
	private int startLanguageId;
	@Override
	public void onClick(View v){
		// The style cases store 0 for metal, 1 for crystal and 2 for pink under setting_ui_style,
		// and uncheck the other two buttons by hand.
		switch (v.getId()) {
		case R.id.radioButton_metal:		//金属表针按钮
			if (mMetalPointerButton.isChecked()) {
				mMetalPointerButton.setChecked(true);
				mCrystalLEDButton.setChecked(false);
				mPinkButton.setChecked(false);
				SharePreferencesHelper.saveData(this, "ForceRiderSharedPreferences_v1" , "setting_ui_style" , 0);
			}
			break;
		case R.id.radioButton_crystal:		//水晶液晶按钮
			if (mCrystalLEDButton.isChecked()) {
				mCrystalLEDButton.setChecked(true);
				mMetalPointerButton.setChecked(false);
				mPinkButton.setChecked(false);
				SharePreferencesHelper.saveData(this, "ForceRiderSharedPreferences_v1" , "setting_ui_style" , 1);
			}
			break;
		case R.id.radioButton_pink:			//粉色按钮
			if (mPinkButton.isChecked()) {
				mPinkButton.setChecked(true);
				mCrystalLEDButton.setChecked(false);
				mMetalPointerButton.setChecked(false);
				SharePreferencesHelper.saveData(this, "ForceRiderSharedPreferences_v1" , "setting_ui_style" , 2);
			}
			break;
		
		case R.id.radioButton_english:		//英文按钮

			if (mLanguageEnglishButton.isChecked()) {
				mLanguageEnglishButton.setChecked(true);
			}else {
				SharePreferencesHelper.saveData(this, "ForceRiderSharedPreferences_v1" , "setting_language" , "en");
				mLanguageEnglishButton.setChecked(false);
				
			}
			break;	
		default:
			
			break;
		}
		
	}
	
	@Override
	protected void onCreateEqually(Bundle savedInstanceState) throws Exception
	{
		// The title bar already exists from the base onCreate, so the back text can be set before
		// the content is inflated.
		setLeftMenu(getString(R.string.setting_back_title));
		
		setCustomContentView(R.layout.ui_setting_brightness);
		bindViews();
		
	}
	
	@Override
	protected void bindViews() 
	{
		LinearLayout llControllerType = (LinearLayout) findViewById(R.id.ll_controller_type);
		boolean isGPSmode = BaseApplication.getInstance().isGPSmode();
		// In GPS mode the controller type row is hidden, but its listener and the polling timer
		// are still set up below.
		if(isGPSmode){
			llControllerType.setVisibility(View.GONE);
		} else {
			llControllerType.setVisibility(View.VISIBLE);
		}
		
		//初始化亮度进度条
		mBrightnessSeekBar = (SeekBar) findViewById(R.id.seekBar);
		 
		mControllerRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		
		// When MonitorActivity.isMD is set, only the first controller button stays visible;
		// INVISIBLE keeps the hidden buttons' space in the layout.
		if(MonitorActivity.isMD){
			findViewById(R.id.radioButton2).setVisibility(View.INVISIBLE);
			findViewById(R.id.radioButton3).setVisibility(View.INVISIBLE);
			findViewById(R.id.radioButton4).setVisibility(View.INVISIBLE);
		}
		
		mLanguageRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_language);
		mUnitRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_unit);
		
		mPercentTextView = (TextView) findViewById(R.id.tv_brightness_percent);
		mMetalPointerButton = (RadioButton) findViewById(R.id.radioButton_metal);
		mCrystalLEDButton = (RadioButton) findViewById(R.id.radioButton_crystal);
		
		mPinkButton = (RadioButton) findViewById(R.id.radioButton_pink);
		mLanguageEnglishButton = (RadioButton) findViewById(R.id.radioButton_english);
		
		mVibrationButton = (ToggleButton) findViewById(R.id.toggle_button_vibration);
		
		//设置监听
		mMetalPointerButton.setOnClickListener(this);
		mCrystalLEDButton.setOnClickListener(this);
		mPinkButton.setOnClickListener(this);
		mLanguageEnglishButton.setOnClickListener(this);

		/**初始化已保存的设置**/
		initSharePreferences();
		
		// 255 matches the range of Settings.System.SCREEN_BRIGHTNESS, so the progress value equals
		// the system value.
		mBrightnessSeekBar.setMax(255);  
		/**获取当前亮度*/
        mNowProgress = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,255);
        mBrightnessSeekBar.setProgress(mNowProgress);
        // Example: a system brightness of 128 gives 128 / 255 ≈ 0.502, which getPercentValue turns
        // into the label.
        mNowPercentFloat = (float)mNowProgress / 255f; 
        
        mPercentTextView.setText(CommonUtil.getPercentValue(mNowPercentFloat));
		
        
        mControllerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Read before any change so the previous type can be compared afterwards.
				int controllerProtocolType = BluetoothData.settingValue.getContorllerProtocolType();
				// Skipped while the polling timer sets the button, so only user picks change the
				// protocol.
				if (!isAutoSet) {
					if (checkedId == R.id.radioButton1) {
						BluetoothData.settingValue.setContorllerProtocolType(0);
					} else if (checkedId == R.id.radioButton2) {
						BluetoothData.settingValue.setContorllerProtocolType(1);
					} else if (checkedId == R.id.radioButton3) {
						BluetoothData.settingValue.setContorllerProtocolType(2);
					} else if (checkedId == R.id.radioButton4) {
						// Choosing protocol 4 opens MainActivity and clears the stored activity
						// stack.
						BluetoothData.settingValue.setContorllerProtocolType(4);
						Intent intent = new Intent(SettingBrightnessActivity.this, MainActivity.class);
						startActivity(intent);
						BaseApplication.getInstance().clearActivities();
					}
					
					// Leaving protocol 4 for another type also restarts at MainActivity.
					if (controllerProtocolType == 4) {
						Intent intent = new Intent(SettingBrightnessActivity.this, MainActivity.class);
						startActivity(intent);
						BaseApplication.getInstance().clearActivities();
					}
					// Reset on every user pick, whether or not the type changed.
					MonitorActivity.receiveTime = 0;
				}
				
			}
        });
        
        /**选择语言切换*/
        mLanguageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Stores the same codes that initSharePreferences reads back: en, de, cn and tw.
				if (checkedId == R.id.radioButton_english) {	//英文
					SharePreferencesHelper.saveData(SettingBrightnessActivity.this, "ForceRiderSharedPreferences_v1",
							"setting_language", "en");
				} else if (checkedId == R.id.radioButton_deutsch) {	//德语
					SharePreferencesHelper.saveData(SettingBrightnessActivity.this, "ForceRiderSharedPreferences_v1",
							"setting_language", "de");
				} else if (checkedId == R.id.radioButton_simple_chinese) {	//简体中文
					SharePreferencesHelper.saveData(SettingBrightnessActivity.this, "ForceRiderSharedPreferences_v1",
							"setting_language", "cn");
				} else if (checkedId == R.id.radioButton_tw_chinese) {	//繁体中文
					SharePreferencesHelper.saveData(SettingBrightnessActivity.this, "ForceRiderSharedPreferences_v1",
							"setting_language", "tw");
				}
				
				// startLanguageId holds the language loaded at startup. Only a different choice
				// restarts at MonitorActivity and applies the locale.
				if (startLanguageId != checkedId) {
					Intent intent = new Intent(getApplicationContext(), MonitorActivity.class);
					startActivity(intent);
					finish();
					CustomUtil.switchLanguage(SettingBrightnessActivity.this);
					ToastUtils.TextToast(getApplicationContext(),getString(R.string.language_success));
				}
				
			}
		});
        
        /**单位选择 */
        mUnitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Unit 0 is metric and 1 imperial; the same number selects the unit button by
				// child index in initSharePreferences, so the kilometre button must come before
				// the mile button.
				if (checkedId == R.id.radioButton_killometer) {	//公制
					BluetoothData.settingValue.setUnit(0);
					SharePreferencesHelper.saveData(getApplicationContext(), "ForceRiderSharedPreferences_v1",
							"setting_unit", 0);
				} else if (checkedId == R.id.radioButton_mille) {	//英制
					BluetoothData.settingValue.setUnit(1);
					SharePreferencesHelper.saveData(getApplicationContext(), "ForceRiderSharedPreferences_v1",
							"setting_unit", 1);
				}
			}
		});
        
        /**调节亮度 */
        mBrightnessSeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The system setting is written only on release, with the last dragged value, then
				// read back; -1 is the fallback if the setting is missing.
				Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, mNowProgress);
				mNowProgress = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,-1);
				// The 0 to 1 fraction is saved, not the 0 to 255 value.
				SharePreferencesHelper.saveData(getApplicationContext(), "ForceRiderSharedPreferences_v1",
						"setting_brightness", mNowPercentFloat);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Example: progress 64 gives 64 / 255 ≈ 0.251, applied to this window at once;
				// progress 0 gives 0, which skips setScreenBrightness while the label still
				// updates to the new value.
				mNowProgress = progress;
				mNowPercentFloat = (float)seekBar.getProgress() / 255f;
				if(mNowPercentFloat > 0 && mNowPercentFloat <= 1)
					CustomUtil.setScreenBrightness(SettingBrightnessActivity.this, mNowPercentFloat);
				
				mPercentTextView.setText(CommonUtil.getPercentValue(mNowPercentFloat));

			}
		});

        mVibrationButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharePreferencesHelper.saveData(SettingBrightnessActivity.this, "ForceRiderSharedPreferences_v1",
						"setting_vibration", isChecked);
			}
		});
        
        /**定时同步控制器类型的选中状态*/
        changeTimer = new Timer();
		TimerTask refreshTask = new TimerTask() {
						
			@Override
			public void run() {
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Protocol 4 is mapped to child 3 here as well, matching
						// initSharePreferences.
						int controllerProtocolType = BluetoothData.settingValue.getContorllerProtocolType();
						if (controllerProtocolType == 4) {
							controllerProtocolType = 3;
						}
						RadioButton radioButton = (RadioButton) mControllerRadioGroup.getChildAt(controllerProtocolType);
						// The group listener runs inside setChecked, so the flag can be cleared
						// right after the call returns.
						isAutoSet = true;
						radioButton.setChecked(true);
						isAutoSet = false;
						
					}
				});
				
			}
		};
		// Polls every 500 ms, so changes made elsewhere appear here. isAutoSet keeps the controller
		// listener from taking such a change for the user's pick.
		changeTimer.schedule(refreshTask, 0, 500);
        
	}
	
	/**初始化sharePreference设置*/
	private void initSharePreferences() {
		/**初始化界面样式*/
		int setting_ui_style = SharePreferencesHelper.getDataInt(this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 0);
		// Any stored value other than 0 or 1 falls through to pink.
		if (setting_ui_style == 0) {
			mMetalPointerButton.setChecked(true);
			mCrystalLEDButton.setChecked(false);
			mPinkButton.setChecked(false);
			
		} else if (setting_ui_style == 1) {
			mCrystalLEDButton.setChecked(true);
			mMetalPointerButton.setChecked(false);
			mPinkButton.setChecked(false);
			
		} else {
			mPinkButton.setChecked(true);
			mCrystalLEDButton.setChecked(false);
			mMetalPointerButton.setChecked(false);
		}
		
		
		/**初始化语言样式*/
		//获取系统的语言
		Locale locale = getResources().getConfiguration().locale;
		String systemLanguage = "en";
		// Locale.CHINA and Locale.TAIWAN must match both language and country; a German language
		// code matches regardless of country, and anything else becomes English.
		if(locale.equals(Locale.CHINA))
		{
			systemLanguage = "cn";
		}
		else if(locale.equals(Locale.TAIWAN))
		{
			systemLanguage = "tw";
		}

		else if(locale.getLanguage().contains("de"))
		{
			systemLanguage = "de";
		}
		else
		{
			systemLanguage = "en";
		}
			
		// A saved choice wins, and the system language is only the default. An unrecognised stored
		// value leaves no button checked and startLanguageId at 0.
		String language = SharePreferencesHelper.getDataString(this, "ForceRiderSharedPreferences_v1", "setting_language", systemLanguage) ;
			
		if (language.equals("en")) {
			startLanguageId = R.id.radioButton_english;
			mLanguageRadioGroup.check(R.id.radioButton_english);
			
		} else if(language.equals("de")) {
			startLanguageId = R.id.radioButton_deutsch;
			mLanguageRadioGroup.check(R.id.radioButton_deutsch);
		
		} else if(language.equals("cn")) {
			startLanguageId = R.id.radioButton_simple_chinese;
			mLanguageRadioGroup.check(R.id.radioButton_simple_chinese);
			
		} else if(language.equals("tw")) {
			startLanguageId = R.id.radioButton_tw_chinese;
			mLanguageRadioGroup.check(R.id.radioButton_tw_chinese);
		}	
		
		// The protocol comes from BluetoothData.settingValue rather than from the preferences.
		int controllerProtocolType = BluetoothData.settingValue.getContorllerProtocolType();
		if (controllerProtocolType == 4) {
			controllerProtocolType = 3;
		}
		RadioButton radioButton = (RadioButton) mControllerRadioGroup.getChildAt(controllerProtocolType);
		radioButton.setChecked(true);
		
		
		// The unit is used as a child index into mUnitRadioGroup and is taken from BluetoothData
		// rather than from the saved setting_unit.
		int unit = BluetoothData.settingValue.getUnit();
		RadioButton unitRadioButton = (RadioButton) mUnitRadioGroup.getChildAt(unit);
		unitRadioButton.setChecked(true);
		
		/**初始化振动开关状态*/
		boolean isVibration = SharePreferencesHelper.getDataBoolean(this, "ForceRiderSharedPreferences_v1"
				, "setting_vibration", true);
		// Defaults to on when nothing has been saved; its listener is not attached yet, so nothing
		// is written back here.
		mVibrationButton.setChecked(isVibration);
		
		
	}
	
	@Override
	protected void onDestroy() {
		// Stops further polling before the base class cancels its own timer and releases the
		// database helper.
		if (changeTimer != null) {
			changeTimer.cancel();
			changeTimer = null;
		}
		super.onDestroy();
	}
}
