/*
 * Edits the number of PAS levels, the percent value of each level and the PAS type, all against
 * the shared BluetoothData.settingValue. bindViews highlights the current level count and shows
 * one seek bar per level. Each bar is found by the tags rl, tv and sb followed by the level
 * number. Dragging a bar keeps each level no higher than the one above it, and choosing another
 * count replaces the values with that count's defaults from resources. onPause writes the count
 * and values back and, when MonitorActivity.isMD is set, sends the count to the controller.
 */
package com.ixreno.forerider.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.helper.CommonUtil;
import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.foreriderPro.R;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Serves as the click listener for the nine level-count labels tv1 to tv9, whose tags hold their
 * counts.
 */
public class SettingPASLevelsActivity extends BaseAppActivity implements View.OnClickListener {

    private LinearLayout mPasLinearLayout;
    private LinearLayout mSeekbarsLayout;

    private TextView mLevelView1;
    private TextView mLevelView2;
    private TextView mLevelView3;
    private TextView mLevelView4;
    private TextView mLevelView5;
    private TextView mLevelView6;
    private TextView mLevelView7;
    private TextView mLevelView8;
    private TextView mLevelView9;

    //mLevels is the total levels of pas, defaults to 5
    private int mLevels;

    //mPasLevelValueMap is pas level value of each level
    private LinkedHashMap<Integer, Integer> mPasLevelValueMap;

    /**
     * Per-level percent labels and seek bars, keyed by level number. Each showViews call rebuilds
     * them so a bar's listener can reach its neighbours.
     */
    private HashMap<Integer, TextView> percentHashMap;
    private HashMap<Integer, SeekBar> seekHashMap;

    @Override
    protected void onCreateEqually(Bundle savedInstanceState) throws Exception {

        setLeftMenu(getString(R.string.setting_back_title));

        setCustomContentView(R.layout.ui_setting_pas_levels);

        bindViews();

    }

    @Override
    protected void bindViews() {
        // The listener is attached before the initial check below, so that check also fires it and
        // writes the current pasType back unchanged.
        RadioGroup group = (RadioGroup) findViewById(R.id.rg_pas_type);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than rb_limit_speed counts as type 1.
                if (checkedId == R.id.rb_limit_speed){
                    BluetoothData.settingValue.setPasType(0);
                }else {
                    BluetoothData.settingValue.setPasType(1);
                }
            }
        });
        if (BluetoothData.settingValue.getPasType() == 0){
            group.check(R.id.rb_limit_speed);
        }else {
            group.check(R.id.rb_limit_current);
        }

        mPasLinearLayout = (LinearLayout) findViewById(R.id.ll_pas_layout);
        mSeekbarsLayout = (LinearLayout) findViewById(R.id.ll_seekbars);

        mLevelView1 = (TextView) findViewById(R.id.tv1);
        mLevelView2 = (TextView) findViewById(R.id.tv2);
        mLevelView3 = (TextView) findViewById(R.id.tv3);
        mLevelView4 = (TextView) findViewById(R.id.tv4);
        mLevelView5 = (TextView) findViewById(R.id.tv5);
        mLevelView6 = (TextView) findViewById(R.id.tv6);
        mLevelView7 = (TextView) findViewById(R.id.tv7);
        mLevelView8 = (TextView) findViewById(R.id.tv8);
        mLevelView9 = (TextView) findViewById(R.id.tv9);

        mLevelView1.setOnClickListener(this);
        mLevelView2.setOnClickListener(this);
        mLevelView3.setOnClickListener(this);
        mLevelView4.setOnClickListener(this);
        mLevelView5.setOnClickListener(this);
        mLevelView6.setOnClickListener(this);
        mLevelView7.setOnClickListener(this);
        mLevelView8.setOnClickListener(this);
        mLevelView9.setOnClickListener(this);

        mLevels = BluetoothData.settingValue.getTotalPasLevels();
        if (mLevels==0){
            mLevels = 5;
        }
        // Labels are found by tag, so for five levels the label tagged "5" gets the selected
        // colours.
        TextView levelView = (TextView) mPasLinearLayout.findViewWithTag("" + mLevels);
        levelView.setTextColor(getResources().getColor(R.color.white));
        levelView.setBackgroundColor(getResources().getColor(R.color.text_blue));

        setPasLevelsValue();

        // Controller types 1, 2 and 4 hide every per-level seek bar, but the level count can still
        // be changed.
        int contorllerType = BluetoothData.settingValue.getContorllerProtocolType();
        if (contorllerType != 0){
            switch (contorllerType){
                case 1:
                case 2:
                case 4:
                    mSeekbarsLayout.setVisibility(View.GONE);
                    break;
            }
        }

    }

    /**
     * set the pas levels value from BluetoothData.settingValue
     */
    private void setPasLevelsValue() {

        // The map must hold a value for every level from 1 to mLevels, because showViews unboxes
        // each of them.
        mPasLevelValueMap = BluetoothData.settingValue.getLevelLimitHashMap();
        showViews();
    }

    /**
     * pas levels value alter with the pas level
     */
    private void showViews() {

        // Fresh maps are built on each call, so bars hidden by a smaller count drop out of the
        // clamping below.
        percentHashMap = new HashMap<>();
        seekHashMap = new HashMap<>();

        // Levels start at 1: for mLevels 3 this shows rl1 to rl3, and the loop after it hides rl4
        // to rl9.
        for (int i = 1; i < this.mLevels + 1; i++) {
            //show the relative layout
            RelativeLayout relativeLayout = (RelativeLayout) mSeekbarsLayout.findViewWithTag("rl" + i);
            relativeLayout.setVisibility(View.VISIBLE);
            //get the widget
            TextView percentView = (TextView) relativeLayout.findViewWithTag("tv" + i);
            SeekBar seekBar = (SeekBar) relativeLayout.findViewWithTag("sb" + i);
            //set the value of widget
            int vlaue = mPasLevelValueMap.get(i);
            percentView.setText(vlaue + "%");
            // A listener left on this bar by an earlier call ignores this change, since progress
            // set from code reports fromUser false.
            seekBar.setProgress(vlaue);

            percentHashMap.put(i, percentView);
            seekHashMap.put(i, seekBar);

            // Copied into a final local so each listener keeps its own level number.
            final int index = i;

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags are handled, and the setProgress calls inside this method report
                    // fromUser false, so they do not start another round of clamping.
                    if (fromUser) {

                        mPasLevelValueMap.put(index, progress);
                        percentHashMap.get(index).setText(progress + "%");
                        // lower levels may not exceed this level
                        for (int m = 1; m < index; m++) {

                            // Example: with levels at 20, 40 and 60, dragging level 3 to 30 leaves
                            // level 1 at 20 and lowers level 2 to 30.
                            if (progress < mPasLevelValueMap.get(m)) {
                                mPasLevelValueMap.put(m, progress);
                                seekHashMap.get(m).setProgress(progress);
                                percentHashMap.get(m).setText(progress + "%");
                            }
                        }
                        // this level may not exceed the next one
                        if (mPasLevelValueMap.get(index + 1) != null) {
                            // Example: with level 3 at 60, dragging level 2 to 70 stores and shows
                            // 60 instead.
                            if (progress > mPasLevelValueMap.get(index + 1)) {
                                mPasLevelValueMap.put(index, mPasLevelValueMap.get(index + 1));
                                percentHashMap.get(index).setText(mPasLevelValueMap.get(index + 1) + "%");
                                seekBar.setProgress(mPasLevelValueMap.get(index + 1));
                            }
                        }
                    }
                }
            });
        }

        // Hides the rows above the count; rows exist for levels 1 to 9 only.
        for (int i = this.mLevels + 1; i < 10; i++) {
            RelativeLayout relativeLayout = (RelativeLayout) mSeekbarsLayout.findViewWithTag("rl" + i);
            relativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * get value that the level selected
     */
    private void getPASLevelsValue() {
        // Order matters: the defaults must be in the map before showViews reads it.
        getDefaultPASLevelsValue();
        showViews();
    }

    /**
     * get the level default value
     */
    private void getDefaultPASLevelsValue() {
        // Each count from 1 to 9 has its own resource array, which CommonUtil.array2Map turns into
        // the level map.
        int[] levelArray = null;
        switch (mLevels) {
            case 1:
                levelArray = getResources().getIntArray(R.array.speed_limit1);
                break;
            case 2:
                levelArray = getResources().getIntArray(R.array.speed_limit2);
                break;
            case 3:
                levelArray = getResources().getIntArray(R.array.speed_limit3);
                break;
            case 4:
                levelArray = getResources().getIntArray(R.array.speed_limit4);
                break;
            case 5:
                levelArray = getResources().getIntArray(R.array.speed_limit5);
                break;
            case 6:
                levelArray = getResources().getIntArray(R.array.speed_limit6);
                break;
            case 7:
                levelArray = getResources().getIntArray(R.array.speed_limit7);
                break;
            case 8:
                levelArray = getResources().getIntArray(R.array.speed_limit8);
                break;
            case 9:
                levelArray = getResources().getIntArray(R.array.speed_limit9);
                break;
            default:
                break;
        }
        mPasLevelValueMap = CommonUtil.array2Map(levelArray);
    }

    @Override
    public void onClick(View v) {
        // Tags are numeric strings such as "7". Clicking the count that is already selected does
        // nothing, so edited values are kept.
        if (mLevels != Integer.valueOf(v.getTag().toString())) {
            mLevels = Integer.valueOf(v.getTag().toString());
            final TextView mTextViewSelected = (TextView) mPasLinearLayout.findViewWithTag(v.getTag());

            // All nine labels go back to the unselected colours before the new label is
            // highlighted.
            initTitleView();

            mTextViewSelected.setTextColor(getResources().getColor(R.color.white));
            mTextViewSelected.setBackgroundColor(getResources().getColor(R.color.text_blue));

            // Replaces any values edited so far with the defaults for the new count.
            getPASLevelsValue();
        }

    }


    /**
     * the initial textview display mode
     */
    private void initTitleView() {
        mLevelView1.setTextColor(getResources().getColor(R.color.text_blue));
        mLevelView1.setBackgroundColor(getResources().getColor(R.color.transparent));
        mLevelView2.setTextColor(getResources().getColor(R.color.text_blue));
        mLevelView2.setBackgroundColor(getResources().getColor(R.color.transparent));
        mLevelView3.setTextColor(getResources().getColor(R.color.text_blue));
        mLevelView3.setBackgroundColor(getResources().getColor(R.color.transparent));
        mLevelView4.setTextColor(getResources().getColor(R.color.text_blue));
        mLevelView4.setBackgroundColor(getResources().getColor(R.color.transparent));
        mLevelView5.setTextColor(getResources().getColor(R.color.text_blue));
        mLevelView5.setBackgroundColor(getResources().getColor(R.color.transparent));
        mLevelView6.setTextColor(getResources().getColor(R.color.text_blue));
        mLevelView6.setBackgroundColor(getResources().getColor(R.color.transparent));
        mLevelView7.setTextColor(getResources().getColor(R.color.text_blue));
        mLevelView7.setBackgroundColor(getResources().getColor(R.color.transparent));
        mLevelView8.setTextColor(getResources().getColor(R.color.text_blue));
        mLevelView8.setBackgroundColor(getResources().getColor(R.color.transparent));
        mLevelView9.setTextColor(getResources().getColor(R.color.text_blue));
        mLevelView9.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    @Override
    protected void onPause() {
        // The count and the level map reach the shared settings only here, so leaving the screen
        // is what commits them.
        BluetoothData.settingValue.setTotalPasLevels(mLevels);
        BluetoothData.settingValue.setLevelLimitHashMap(mPasLevelValueMap);
        if (MonitorActivity.isMD){
            int totalPASLevels = BluetoothData.settingValue.getTotalPasLevels();

            // send the total PAS levels to the MD controller
            int levelByte = totalPASLevels ^ 0x10;
            // Worked example for 5 levels: levelByte = 5 ^ 0x10 = 0x15 and checkByte = 0x15 ^ 0x49
            // = 0x5c, giving the frame 3a73155c0d0a. toHexString adds no padding, but for counts 1
            // to 9 both bytes already have two digits.
            int checkByte = levelByte ^ 0x49;

            String result = "3a73" + Integer.toHexString(levelByte)
                    + Integer.toHexString(checkByte)+"0d0a";

            // The hex string is turned into bytes and written through the BLE service held
            // statically by MonitorActivity.
            MonitorActivity.mBluetoothLeService.WriteValue(CustomUtil.HexString2Bytes(result), false);
        }
        super.onPause();
    }
}
