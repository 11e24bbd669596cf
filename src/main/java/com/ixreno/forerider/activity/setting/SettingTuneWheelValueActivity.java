/*
 * Lets the user step a numeric setting between a minimum and maximum passed in the launching
 * Intent. When the confirm area is tapped, it returns the chosen number as the "value" extra with
 * RESULT_OK. A tap on one of the four step buttons changes mNowValue on the UI thread. A long
 * press hands the same stepping to a pooled worker, which repeats every 50 ms until isBreak is set
 * and posts to handler so the text is redrawn on the UI thread. For a km/h unit, each redraw also
 * shows a whole-number reading built through CustomUtil.km2mi.
 */
package com.ixreno.forerider.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.foreriderPro.R;

import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingTuneWheelValueActivity extends BaseAppActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    private ImageView mIntegerPlus;
    private ImageView mIntegerMinus;
    private ImageView mDecimalPlus;
    private ImageView mDecimalMinus;
    private TextView mValue;
    private TextView mValueLimit;
    /**
     * Copy of mNowValue taken just before a whole-unit step; both onClick and the worker loop
     * write it.
     */
    private double mCurrentValue;
    private double mMaxValue;
    private double mMinValue;
    /**
     * The value shown and returned; volatile because a long-press worker writes it while the UI
     * thread reads it.
     */
    private volatile double mNowValue;
    private LinearLayout mConfirmBtnContainer;
    private String mValueUnit;
    /**
     * False hides the 0.1 step buttons and makes getShowName print whole numbers.
     */
    private boolean mIsHasDecimal;
    private TextView mSpeedMPHView;


    @Override
    protected void onCreateEqually(Bundle savedInstanceState) throws Exception {
        setLeftMenu(getString(R.string.setting_back_title));
        setCustomContentView(R.layout.ui_setting_controller);

        // Missing extras give 0 for both bounds, and the start value falls back to the minimum, so
        // with no extras every step clamps to 0.
        mMaxValue = getIntent().getDoubleExtra("maxValue", 0);//传进来的最大值
        mMinValue = getIntent().getDoubleExtra("minValue", 0);//传进来的最小值
        mNowValue = getIntent().getDoubleExtra("nowValue", mMinValue);//传进来的当前值
        // The unit extra must be present, because bindViews, onClick and handler all call equals
        // on it.
        mValueUnit = getIntent().getStringExtra("unit");//单位
        mIsHasDecimal = getIntent().getBooleanExtra("hasDecimal", true);

        bindViews();

    }

    @Override
    protected void bindViews() {
        mIntegerPlus = (ImageView) this.findViewById(R.id.one_plus_image);
        mIntegerMinus = (ImageView) this.findViewById(R.id.one_minus_image);
        mDecimalPlus = (ImageView) this.findViewById(R.id.two_plus_image);
        mDecimalMinus = (ImageView) this.findViewById(R.id.two_minus_image);
        mValueLimit = (TextView) findViewById(R.id.tv_limite);
        mSpeedMPHView = (TextView) findViewById(R.id.tv_mph_value);

        mIntegerPlus.setOnClickListener(this);
        mIntegerPlus.setOnLongClickListener(this);

        mIntegerMinus.setOnClickListener(this);
        mIntegerMinus.setOnLongClickListener(this);

        mDecimalPlus.setOnClickListener(this);
        mDecimalPlus.setOnLongClickListener(this);

        mDecimalMinus.setOnClickListener(this);
        mDecimalMinus.setOnLongClickListener(this);

        mIntegerPlus.setOnTouchListener(this);
        mIntegerMinus.setOnTouchListener(this);
        mDecimalPlus.setOnTouchListener(this);
        mDecimalMinus.setOnTouchListener(this);

        //设置是否显示限制界面
        mValueLimit.setVisibility(View.INVISIBLE);


        if (!mIsHasDecimal) {
            mDecimalPlus.setVisibility(View.GONE);
            mDecimalMinus.setVisibility(View.GONE);
            mIntegerPlus.setBackgroundResource(R.drawable.button_jia1);
            mIntegerMinus.setBackgroundResource(R.drawable.button_jian1);
        } else {
            mDecimalPlus.setVisibility(View.VISIBLE);
            mDecimalMinus.setVisibility(View.VISIBLE);

        }

        if (mValueUnit.equals(getString(R.string.kmh))) {
            mSpeedMPHView.setVisibility(View.VISIBLE);
        } else {
            mSpeedMPHView.setVisibility(View.GONE);
        }

        //设置当前值
        mValue = (TextView) findViewById(R.id.num_tv);
        // The starting value is shown as passed, not clamped into the bounds; clamping happens
        // only on a step.
        mValue.setText(getShowName(mNowValue));
        if (mValueUnit.equals(getString(R.string.kmh))) {
            mSpeedMPHView.setText(getMPHSpeed(CustomUtil.km2mi(mNowValue)) + (getString(R.string.mph)));
        }

        //确定按钮
        mConfirmBtnContainer = (LinearLayout) findViewById(R.id.ll_confirm_btn_container);
        mConfirmBtnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("value", mNowValue);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * Submits a repeating step for the pressed button, then clears isBreak; the worker sleeps 50
     * ms before it first reads the flag. Returning false lets the release also deliver a normal
     * click, so one more single step follows the loop.
     */
    @Override
    public boolean onLongClick(View v) {
        limitedTaskExecutor.execute(new RepeatStepRunnable(v.getId()));
        isBreak = false;
        return false;
    }

    /**
     * Stop flag for long-press loops, set on finger up, cancel and onDestroy, and cleared when a
     * new long press starts.
     */
    private volatile boolean isBreak;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Lifting the finger, or losing the gesture, ends any running long-press loop. Returning
        // false passes the event on to the click and long-click handling.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            isBreak = true; //当手指抬起时，置标志位
        }
        return false;
    }

    /**
     * Applies one step, clamps to the bounds, and shows the limit notice only when clamped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.one_plus_image:
                mCurrentValue = mNowValue;
                // Example with max 25: from 24.5, adding 1 gives 25.5, which is not below 25, so
                // the value becomes 25 and the notice appears; a minus-one step then gives 24 and
                // hides it.
                if (mCurrentValue + 1 < mMaxValue) {
                    mNowValue = mCurrentValue + 1;
                    mValueLimit.setVisibility(View.INVISIBLE);
                } else {
                    mNowValue = mMaxValue;
                    mValueLimit.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.one_minus_image:
                mCurrentValue = mNowValue;
                if (mCurrentValue - 1 > mMinValue) {
                    mNowValue = mCurrentValue - 1;
                    mValueLimit.setVisibility(View.INVISIBLE);
                } else {
                    mNowValue = mMinValue;
                    mValueLimit.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.two_plus_image:
                if (mNowValue + 0.1 < mMaxValue) {
                    mNowValue = mNowValue + 0.1;
                    mValueLimit.setVisibility(View.INVISIBLE);
                } else {
                    mNowValue = mMaxValue;
                    mValueLimit.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.two_minus_image:
                // Same clamp for the 0.1 step: with min 0 and value 0.05, subtracting gives -0.05,
                // which is not above 0, so the value is set to 0.
                if (mNowValue - 0.1 > mMinValue) {
                    mNowValue = mNowValue - 0.1;
                    mValueLimit.setVisibility(View.INVISIBLE);
                } else {
                    mNowValue = mMinValue;
                    mValueLimit.setVisibility(View.VISIBLE);
                }
                break;

            default:
                break;
        }

        mValue.setText(getShowName(mNowValue));
        if (mValueUnit.equals(getString(R.string.kmh))) {
            mSpeedMPHView.setText(getMPHSpeed(CustomUtil.km2mi(mNowValue)) + (getString(R.string.mph)));
        }

    }


    /**
     * Repeats one button's step until isBreak is set. Unlike onClick, it never touches the limit
     * notice, and its 0.1 steps stop short of a bound rather than clamping: with max 25 and value
     * 24.95, plus leaves 24.95.
     */
    class RepeatStepRunnable implements Runnable {

        private int mImageId;

        private RepeatStepRunnable(int imageId) {
            mImageId = imageId;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(50);
                    if (isBreak) {
                        break;
                    }
                    switch (mImageId) {
                        case R.id.one_plus_image:
                            mCurrentValue = mNowValue;
                            if (mCurrentValue + 1 < mMaxValue) {
                                mNowValue = mCurrentValue + 1;
                            } else {
                                mNowValue = mMaxValue;
                            }
                            break;
                        case R.id.one_minus_image:
                            mCurrentValue = mNowValue;
                            if (mCurrentValue - 1 > mMinValue) {
                                mNowValue = mCurrentValue - 1;
                            } else {
                                mNowValue = mMinValue;
                            }
                            break;

                        case R.id.two_plus_image:
                            if (mNowValue + 0.1 < mMaxValue) {
                                mNowValue = mNowValue + 0.1;
                            }

                            break;
                        case R.id.two_minus_image:
                            if (mNowValue - 0.1 > mMinValue) {
                                mNowValue = mNowValue - 0.1;
                            }
                            break;

                        default:
                            break;
                    }
                    // The views cannot be set from this worker thread, so a redraw is posted;
                    // handler ignores the message code.
                    handler.sendEmptyMessage(200);
                } catch (InterruptedException e) {
                    // An interrupt is printed and the loop goes on; only isBreak ends it.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Created on the UI thread along with the activity, so with no Looper given it handles its
     * messages there.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mValue.setText(getShowName(mNowValue));

            if (mValueUnit.equals(getString(R.string.kmh))) {
                mSpeedMPHView.setText(getMPHSpeed(CustomUtil.km2mi(mNowValue)) + (getString(R.string.mph)));
            }
        }
    };

    /**
     * With decimals, 12.34 shows as "12.3"; without them, 12.6 shows as "13". In both cases two
     * spaces and the unit follow.
     */
    private String getShowName(double value) {
        DecimalFormat df = new DecimalFormat(
                "#####0");
        if (mIsHasDecimal) {
            df = new DecimalFormat(
                    "#####0.0");
        }

        return df.format(value) + "  " + mValueUnit;
    }

    private String getMPHSpeed(double value) {
        DecimalFormat df = new DecimalFormat(
                "#####0");
        return df.format(value);
    }

    /**
     * Two threads run long-press loops; a further press while both are busy waits in the queue.
     */
    private final ExecutorService limitedTaskExecutor = Executors.newFixedThreadPool(2);

    @Override
    protected void onDestroy() {
        // Ends a running long-press loop and lets the pool's threads finish.
        isBreak = true;
        limitedTaskExecutor.shutdown();
        super.onDestroy();
    }

}
