/*
 * Runs the ride dashboard. It takes ride data either from a controller over a Bluetooth LE link
 * (connect mode 1) or from GPS alone (mode 0), turns it into speed, power, battery, range and trip
 * distances, and shows the same values on three swipeable dashboard pages. In Bluetooth mode a
 * bound service carries AT text commands and binary frames, and a broadcast receiver hands each
 * incoming packet to doWithReceiveData. That method handles power replies, checks frame shapes,
 * feeds valid frames into the shared BluetoothData engine and posts DATA_OK to the main-thread
 * handler. Timer threads send polling frames, tick GPS once per second and save trips every 5 s;
 * they share plain mutable fields with the UI thread and reach the views only through the handler
 * or runOnUiThread. Trips grow inside setViewData on every redraw, so the rate of those calls
 * decides the distance counted.
 */
package com.ixreno.forerider.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.ixreno.forerider.ViewUtil.PageView;
import com.ixreno.forerider.ViewUtil.VerticalProgressBar;
import com.ixreno.forerider.activity.setting.SettingListActivity;
import com.ixreno.forerider.base.BaseActivty;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.bean.Device;
import com.ixreno.forerider.db.TableUtil;
import com.ixreno.forerider.helper.SharePreferencesHelper;
import com.ixreno.forerider.model.SettingValue;
import com.ixreno.forerider.util.BluetoothData;
import com.ixreno.forerider.util.BluetoothLeService;
import com.ixreno.forerider.util.ChartBuildUtil;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.DialogUtil;
import com.ixreno.forerider.util.MathUtil;
import com.ixreno.forerider.util.ToastUtils;
import com.ixreno.foreriderPro.R;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One OnClickListener serves every button on all three pages through a single switch on view id.
 * The pink page wires its light, power and settings buttons through their enclosing
 * RelativeLayouts, so those ids, not the image ids, appear in onClick and in the clickable
 * toggles.
 */
public class MonitorActivity extends BaseActivty implements View.OnClickListener {

    private final static String TAG = MonitorActivity.class.getSimpleName();
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    /**
     * Read in onCreate: 1 means Bluetooth mode with a bound LE service, and 0, also the default
     * when the extra is absent, means GPS-only mode.
     */
    public static final String EXTRAS_CONNECT_MODE = "CONNECT_MODE";
    /**
     * Handler message codes. GPS_TICK comes from the 1 s GPS timer and DATA_OK follows a decoded
     * controller frame. EXTRA_OPEN carries a six-byte mini-display status frame in msg.obj.
     * DASH_CLOSE leaves show-data mode, and BATTERY_OK redraws only the battery bars.
     */
    private static final int GPS_TICK = 1;// 表示发送的是数据更新消息
    private static final int DATA_OK = 2;
    private static final int MESSAGE_ERROR = 3;
    private static final int EXTRA_OPEN = 4;
    private static final int DASH_CLOSE = 5;
    private static final int BATTERY_OK = 6;
    /**
     * Milliseconds to wait after a connect attempt before returning to MainActivity, if by then no
     * service-discovery broadcast has set mConnected.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Divisors that turn one speed sample in km/h into km added to the trips. GPS ticks come once
     * per second, so 3600 gives km per second: 36 km/h adds 0.01 km. Controller frames use 7200,
     * so each counts as half a second: 36 km/h adds 0.005 km, which matches the 500 ms poll period
     * and the dataTotalNum * 500 time fed to mainLoop.
     */
    private static final int TRIP_CONSTANT_VALUE = 7200;
    private static final int TRIP_CONSTANT_VALUE_GPS = 3600;
    private static final String SETTING_DATA_URL = "http://203.0.113.10/configUpload/";//服务器地址
    // 蓝牙相关类
    public static BluetoothLeService mBluetoothLeService;
    /**
     * Wall-clock start of the ride timer, set by startCounter. The elapsed-time ticker and the
     * GPS-mode average speed both measure from it.
     */
    long startTime = 0;
    private boolean isWalkMode = false;//是否为漫步模式
    /**
     * Speed in km/h as decoded or taken from GPS. setViewData converts it in place to mph when the
     * unit setting is 1, so code that reuses it afterwards has to undo that, as the GPS tick does.
     */
    private double speed = 0;//行驶速度
    /**
     * Latest GPS speed in km/h, set by the location listener. Both timers zero it when no fix has
     * arrived for 10 s.
     */
    private double gpsSpeed = 0;
    /**
     * Chooses the counter shown in the trip boxes: 0 trip A, 1 trip B, 2 ODO. setUnitValue and
     * setViewData read it, and the trip tap in onClick changes it.
     */
    private int tripFlag = 0;// 公里计数器标志
    /**
     * Totals in km. onResume loads them from the Device record, setViewData adds to them, and
     * saveData, onDestroy and the back dialog write them back as strings.
     */
    public static double ODO;// 总公里数
    public static double tripA;// tripA
    public static double tripB;// tripB
    private float powerRotate = 0;// 用来保存动画执行之前指针所处角度
    /**
     * The battery needle starts at 360 degrees, which is where updateDashBoard's formula 360 - 1.8
     * * battery puts a battery of 0 percent.
     */
    private float batteryRotate = 360;// 用来保存动画执行之前指针所处角度
    private Device device;
    private int connectMode;
    private Dao<Device, Integer> deviceDao;
    /**
     * Two line charts built over the same mDataset with different renderers, so one dataset update
     * changes both and each needs its own invalidate.
     */
    private GraphicalView chart, pinkChart;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private TextView blackTripNameTextView, blueTripNameTextView, pinkTripNameTextView;// 公里计数器显示
    private TextView blackTrip1TextView, blackTrip2TextView, blackTrip3TextView,
            blackTrip4TextView, blackTrip5TextView, blackTrip6TextView,
            blueTripTextView, blueUnitTextView, blueUnitLeftTextView, blueUnitRightTextView,
            pinkUnitTextView, pinkUnitLeftTextView, pinkUnitRightTextView, blackUnitTextView,
            blueSpeedLabel, blueSpeedTextView, bluePowerTextView, bluePasTextView, blueErrorTextView,
            pinkSpeedTextView, pinkPasTextView, pinkTripTextView, pinkPowerTextView,
            pinkAvgTextView, pinkMaxTextView, blackPasTextView;// 用于显示速度跟电量
    private TextView distanceEmptyTextView, pinkDistanceEmptyTextView;// 显示减电数
    /**
     * Range value taken from DataOut[4]. It is set to -1 when the frame's speed is 0. setViewData
     * caps it at 199 and shows "--" while speed is 0 or in GPS mode.
     */
    private int distance_empty;//未电容里程数
    private TextView pinkErrorTextView, elapsedTimeTextView, pinkElapsedTimeTextView;// 蓝牙断开状态
    /**
     * False while a man button is held. longRunnable switches walk mode on only if this is still
     * false when its 2 s delay ends.
     */
    private boolean isRelease = true;
    private Handler stepTimeHandler;//显示行驶总时间
    private Runnable mTicker;//显示行驶总时间
    /**
     * Km covered since counters were last reset, added to in step with the trips. In GPS mode it
     * is the numerator of the average speed.
     */
    private float mileage = 0;//总里程
    private double maxSpeed = 0;//最高速度
    private double averageSpeed = 0;//平均速度
    private int currentTimeMode = 0;//当前显示流逝时间还是当前时间
    private int currentSpeedMode = 0;//当前显示当前速度、平均速度或者最大速度
    private TextClock textClock, pinkTextClock;
    private LinearLayout timeLayout, pinkTimeLayout, chartLayout, pinkChartLayout, elapsedTimeLayout, pinkElapsedTimeLayout;
    private RelativeLayout topblackboardLayout, topblueboardLayout, toppinkboardLayout;
    private ImageView blackPowerOnImageView, blackPowerOffView, blackSetImageView,
            blackLightImageView, blackPasUpImageView, blackPasDownImageView,
            blueSetImageView, bluePowerOnImageView, bluePowerOffView, blueLightImageView,
            blueManImageView, blackManImageView, bluePasDownImageView, bluePasUpImageView,
            pinkLightImageView, pinkPasDownImageView, pinkPasUpImageView, pinkPowerOffView,
            pinkManImageView, pinkSetImageView, pinkPowerOnImageView;
    private RelativeLayout pinkSetLayout, pinkPowerOnLayout, pinkLightLayout;
    private ImageView speedArrowImageView, powerArrowImageView, batteryArrowImageView;
    private VerticalProgressBar yellowProgressBar, pinkBatteryBar;
    private ProgressBar batteryBar;
    private LinearLayout blackBattery, blueBattery, pinkBattery;
    private Animation errorLightAnimation;
    /**
     * timer sends polling frames, gpsTimer posts GPS_TICK each second and saveTimer persists trips
     * every 5 s. getLocation and saveData cancel their old timer before making a new one, and
     * getBluetoothData and initDataByMiniDisplay cancel timer before a poller is restarted.
     */
    private Timer timer, gpsTimer, saveTimer;
    private TimerTask timerTask, gpsTask, saveTask;
    /**
     * Seconds since power-on, stepped by lowPowerTimer. Reset to 0, it reaches 5 after five ticks
     * and is parked at 10 on the sixth, about 6 s in, when the timer stops. setErrorLight ignores
     * error code 5 while it is 5 or less.
     */
    private Timer lowPowerTimer;//低压监测保护
    private int lowPowerFlag = 0;
    /**
     * Counts decoded frames where DataOut[9] and power are both 0. Any other frame, a button
     * click, a status frame or DASH_CLOSE resets it. At 1200 the DATA_OK handler powers the
     * controller off; with one frame per 500 ms poll that is about 10 minutes.
     */
    private int autoQuitFlag = 0;//自动关机标志
    /**
     * Polling ticks since the last valid frame. Each valid frame sets it to 0 and each data tick
     * adds 1. Above 3 ticks in the normal poller (1.5 s) or 36 in the protocol 4 poller (about 3
     * s) the communication error light is shown.
     */
    private int notReceiveTime = 0;//接收不到数据次数
    /**
     * Battery percentage. It comes from a BMS reply when one was seen, otherwise from DataOut[3];
     * the GPS tick zeroes it.
     */
    private int battery;//电池电压百分比
    private int maxPas;//最大助力档位
    private int pas;//助力档位
    private int power;// 功率
    private int errorCode;// 故障码
    private int powerPercent;//100%经历
    /**
     * True when the next ADC4 voltage reply is the first one after pressing power on a device that
     * is not a mini display. That reply decides between standby and show-data mode.
     */
    private boolean isFirst;
    private LinearLayout blueTripLayout;
    private RelativeLayout pinkTripLayout;
    private boolean isPowerOn;//是否启动电源
    /**
     * Set in onCreate when the device name contains "-MD-". Mini-display devices are forced onto
     * protocol type 0, skip protocol auto-detection, power on with AT+PIO21 directly and report
     * their state through six-byte status frames.
     */
    public static boolean isMD;
    /**
     * Set when services are discovered and cleared on a disconnect. The 15 s connect checks leave
     * for MainActivity while it is false.
     */
    private boolean mConnected;// 是否已连接
    /**
     * Last and next angle of the speed needle, so each redraw animates from where the previous one
     * ended.
     */
    private float startAngle=0, endAngle=0;//速度动画变化角度
    /**
     * The three dashboard pages: black gauges, blue ride data, and the pink page, which initView
     * wraps in a rotated-size container.
     */
    private View view1, view2, view3;
    private PageView pageView;
    private ImageView gpsErrorImageView;
    /**
     * Defaults only; initView replaces colors, pinkColors, styles and titles with one entry per
     * chart series for the connect mode.
     */
    private int[] colors = new int[]{Color.BLUE, Color.YELLOW};
    // 颜色样式
    private int[] pinkColors = new int[]{Color.BLUE, Color.YELLOW};
    private PointStyle[] styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.CIRCLE};
    /**
     * One empty title per series. Its length decides how many series initView creates, and the
     * chart update methods index series by position.
     */
    private String[] titles = new String[]{"", ""};

    //图表控件数据值
    private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
    //x轴坐标数据
    private int dataTotalNum = 0;
    private boolean isSupportBMS;//是否支持BMS获取电量
    private boolean isSupportUARTBMS;//是否支持UART BMS
    /**
     * Consecutive GPS fixes that reported 0 speed. A count from 1 to 5 is treated as a brief zero,
     * during which the last speed is held instead of the GPS value. Any nonzero fix sets it back
     * to 0.
     */
    private int speedZero = 0;//速度为0的计数器
    /**
     * Time of the last GPS fix. After 10 s without a new one, the poll and GPS paths treat the
     * bike as stopped.
     */
    private long lastLocateTime = 0;
    /**
     * Time the first connection finished service discovery. A disconnect while powered off within
     * 10 s of it triggers another connect instead of a return to MainActivity.
     */
    private long lastConnectTime = 0;
    /**
     * True after DASH_CLOSE left show-data mode. While set, getBluetoothData keeps the ride
     * counters, and the next power-on reply keeps the chart history, does not restart the ride
     * timer and raises the power pin again.
     */
    private boolean isDashClose = false;
    /**
     * Set when a mini-display status frame reported power on. After a reconnect, a mini display
     * with this flag resumes polling directly.
     */
    private boolean isMDOpen;
    /**
     * Position in the polling cycle, shared by both pollers. On index 0 a tick asks for battery
     * and voltage instead of sending data. The normal poller wraps at 10 ticks of 500 ms and the
     * protocol 4 poller at 60 ticks of 83 ms, so both query about every 5 s.
     */
    private int repeatIndex = 0;
    /**
     * Makes the PAS-level reply in EXTRA_OPEN go out once per activity, on the first status frame.
     */
    private boolean isFirstConnectMD = true;
    private boolean isCloseAction = false;//自动关机动作
    private boolean isReconnect = false;//是否重连
    /**
     * Set when baud setup finished or the module answered "OK+RESET". Later service discoveries
     * then raise the power pin at once, a disconnect while powered off reconnects silently, and a
     * power-on reply starts polling without another baud check.
     */
    private boolean reset_ok = false;
    /**
     * Rolling buffer for protocol 4, whose data frames are six bytes and may arrive split across
     * packets. Bytes are appended until six are held; a failed check drops one byte so the window
     * slides to the next candidate.
     */
    private List<Byte> BFList = new ArrayList<>();
    private boolean isShowDataMode = false;//是否为显示参数模式
    /**
     * Time of the last packet in show-data mode; the 3 s watchdog compares against it.
     */
    private long lastReceiveTime = 0;
    /**
     * Set when show-data mode receives a one- or three-byte packet. DASH_CLOSE then sends AT+PIO21
     * instead of AT+PIO20 and clears it.
     */
    private boolean isShowBF = false;
    private Timer showDataFlagTimer;//显示数据模式标志计时器
    public static boolean useGPS = true;
    /**
     * Counts incoming packets that are not 3a73 status frames since it was last zeroed. The
     * receiver uses it to force a powered device that is not a mini display into show-data mode
     * after 12.
     */
    public static int receiveFlag = 0;
    /**
     * Counts legal frames since polling started. With notReceiveTime it decides in
     * getNormalDataOfRepeat whether to switch to the next protocol type.
     */
    public static int receiveTime = 0;
    /**
     * 0 while a man button is pressed and -1 otherwise; ManTouchEvent and setViewByMode set it.
     */
    public static int touchFlag = -1;


    /**
     * Chooses the device and connect mode, loads that device's settings into the shared
     * BluetoothData.settingValue, starts GPS listening and builds the views. Then it either binds
     * the LE service and waits for GATT broadcasts (mode 1) or starts GPS-only riding at once
     * (mode 0).
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_minitor);
        deviceDao = getHelper().getDao();
        // A device extra means a fresh start with the given connect mode and is stored in the
        // application. Without it the stored device is reused and Bluetooth mode is forced, so
        // getmDevice must already hold one or the next line fails.
        device = (Device) getIntent().getSerializableExtra("device");
        connectMode = getIntent().getIntExtra(EXTRAS_CONNECT_MODE, 0);
        if (device != null) {
            BaseApplication.getInstance().setmDevice(device);
        } else {
            device = BaseApplication.getInstance().getmDevice();
            connectMode = 1;
        }
        // Settings saved for this device name win. Otherwise defaults are used, with only the unit
        // taken from shared preferences, 0 when unset, which the display treats as km.
        SettingValue sv = CustomUtil.getBluetoothData(this, device.getName());
        if (sv == null) {
            BluetoothData.settingValue = CustomUtil.defaultValue();
            int unit = SharePreferencesHelper.getDataInt(getApplicationContext(), "ForceRiderSharedPreferences_v1", "setting_unit", 0);
            BluetoothData.settingValue.setUnit(unit);
        } else {
            BluetoothData.settingValue = sv;
        }
        BluetoothData.getInstance().initInput();
        // Mini-display devices are recognised only by "-MD-" in the name, and are put on protocol
        // type 0 before the views and pollers read the type.
        if (device.getName().contains("-MD-")) {//mini dispaly
            BluetoothData.settingValue.setContorllerProtocolType(0);
            isMD = true;
        } else {
            isMD = false;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without a location permission registerLocationManager returns early. GPS speed then
        // stays 0 and locationListener stays null, which onDestroy checks.
        registerLocationManager();
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//获取当前是否开启GPS功能
            ToastUtils.TextToast(getApplicationContext(), getString(R.string.open_gps_prompt));
        }
        // initView has to run before any code below touches the views or the chart series.
        initView();
        if (connectMode == 1) {//如果为蓝牙连接模式，需要绑蓝牙服务
            // The dialog stays up until service discovery, a power-on reply or the baud check
            // calls stopProgressDialog.
            startProgressDialog(getString(R.string.connecting));//出现进度窗，此时不能进行任何操作，直到连接失败或者连接成功
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
            // The receiver is registered only in Bluetooth mode, and onDestroy unregisters it
            // under the same condition.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        } else {
            // GPS-only mode counts as powered on immediately: the controller power buttons are
            // disabled, the cover boards are hidden, and getData starts the 1 s GPS tick when GPS
            // is on.
            startCounter();
            blackPowerOffView.setEnabled(false);
            blackPowerOnImageView.setEnabled(false);
            bluePowerOffView.setEnabled(false);
            bluePowerOnImageView.setEnabled(false);
            pinkPowerOffView.setEnabled(false);
            pinkPowerOnImageView.setEnabled(false);
            isPowerOn = true;
            BaseApplication.getInstance().setAutoClose(false);
            setButton(true);
            topblackboardLayout.setVisibility(View.GONE);
            topblueboardLayout.setVisibility(View.GONE);
            toppinkboardLayout.setVisibility(View.GONE);
            getData();
        }
    }

    /**
     * 设备连接后需要执行一些操作
     */
    private void doWithReceiveData(byte[] bytes) {
        // Handles every packet that passed the receiver's filters. Replies from the Bluetooth
        // module are text starting "OK+" and drive baud setup and power. Everything else is a
        // binary controller frame, decoded only while isPowerOn. Each packet is read both as text
        // and as hex so every branch can match the form it needs.
        String data = CustomUtil.bytetoString(bytes);
        Log.e(TAG, data);
        if (data.contains("OK+Get:")) {//蓝牙信息
            // The module's baud code follows "OK+Get:". Protocol type 4 needs code 7 and other
            // types accept any other code. A mismatch sends AT+BAUD7 or AT+BAUD0, whose "OK+Set:"
            // reply leads to AT+RESET. A match closes the dialog and starts polling through
            // getBluetoothData.
            int baud = Integer.valueOf(data.replace("OK+Get:", ""));
            if (baud == 7) {
                if(BluetoothData.settingValue.getContorllerProtocolType() == 4){
                    stopProgressDialog();
                    getBluetoothData();
                    reset_ok = true;
                } else {
                    sendMessage("AT+BAUD0".getBytes(),false);
                }
            } else {
                if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
                    sendMessage("AT+BAUD7".getBytes(),false);
                } else {
                    stopProgressDialog();
                    getBluetoothData();
                    reset_ok = true;
                }
            }
        } else if (data.contains("OK+Set:")) {
            // After a baud change the module is reset. Its "OK+RESET" answer only sets reset_ok;
            // polling restarts once the link comes back and the power pin is raised.
            sendMessage("AT+RESET".getBytes(), false);
        } else if (data.contains("OK+RESET")) {
            reset_ok = true;
        } else if (data.contains("OK+ADC4:")) {
            // Voltage reading requested after the user pressed power. On the first reply, 0.5 or
            // less means standby: the app raises the pin with AT+PIO21 and waits for "OK+PIO2:1".
            // A higher value means the controller already runs, so the app goes straight into
            // show-data mode. Later replies only update the engine.
            double adc4 = Double.valueOf(data.replace("OK+ADC4:", ""));
            if (isFirst) {//如果为第一次，则判断电压，大于0.5为开机状态，否则为待机状态
                isFirst = false;
                BluetoothData.getInstance().voltageData(data, isMD);
                if (adc4 <= 0.5) {// 待机状态
                    receiveFlag = 0;
                    isPowerOn = true;
                    BaseApplication.getInstance().setAutoClose(false);
                    setButton(false);
                    topblackboardLayout.setVisibility(View.GONE);
                    topblueboardLayout.setVisibility(View.GONE);
                    toppinkboardLayout.setVisibility(View.GONE);
                    sendMessage("AT+PIO21".getBytes(), false);
                    isShowDataMode = false;
                } else {//运行状态
                    receiveFlag = 0;
                    isPowerOn = true;
                    BaseApplication.getInstance().setAutoClose(false);
                    setButton(false);
                    topblackboardLayout.setVisibility(View.GONE);
                    topblueboardLayout.setVisibility(View.GONE);
                    toppinkboardLayout.setVisibility(View.GONE);
                    isDashClose = false;
                    isShowDataMode = true;
                    initShowModeData();
                }
            } else {//如果不为第一次，不需要判断电压
                BluetoothData.getInstance().voltageData(data, isMD);
            }
        } else if (data.equals("OK+PIO2:1")) {//开机
            if (isMD) {
                receiveFlag = 0;
                isPowerOn = true;
                BaseApplication.getInstance().setAutoClose(false);
                setButton(false);
                topblackboardLayout.setVisibility(View.GONE);
                topblueboardLayout.setVisibility(View.GONE);
                toppinkboardLayout.setVisibility(View.GONE);
                isShowDataMode = false;
                sendMessage("AT+ADC4?".getBytes(), false);
                isFirst = false;
            }
            if (!isDashClose)
                startCounter();
            // Five rounds of both battery queries, with 200 ms pauses on the calling thread, so
            // this branch blocks for about a second. The rounds are skipped once a BMS reply has
            // set either support flag.
            for (int i = 0; i < 5; i++) {//延时发送避免数据丢失
                if (!isSupportUARTBMS && !isSupportBMS) {
                    sendMessage(CustomUtil.HexString2Bytes("4616010d046e"), false);
                    sendMessage(CustomUtil.HexString2Bytes("3a160d010b2f000d0a"), false);
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
            // Restarts the roughly 6 s grace period during which setErrorLight ignores error code
            // 5.
            lowPowerFlag = 0;
            lowPowerTimer = new Timer();
            TimerTask lowPowerTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (lowPowerFlag == 5) {
                        lowPowerFlag = 10;
                        cancel();
                        lowPowerTimer.cancel();
                    } else {
                        lowPowerFlag++;
                    }
                }
            };
            lowPowerTimer.schedule(lowPowerTimerTask, 1000, 1000);
            setScreen(true);
            setViewByMode(isShowDataMode);
            // Coming back from show-data mode keeps the chart history and clears isDashClose; a
            // fresh power-on starts the chart empty.
            if (isDashClose) {
                isDashClose = false;
                updateChart(false);
            } else {
                updateChart(true);
            }
            // Mini displays and modules already past baud setup start polling now. Others first
            // ask for the baud with AT+BAUD?, and the "OK+Get:" branch above starts polling once
            // it matches.
            if (isMD || reset_ok) {
                stopProgressDialog();
                getBluetoothData();
                return;
            }
            startProgressDialog(getString(R.string.get_setting_data));
            sendMessage("AT+BAUD?".getBytes(), false);
        } else if (data.equals("OK+PIO2:0")) {//关机
            if (isDashClose)
                sendMessage("AT+PIO21".getBytes(), false);
            if (isCloseAction) {
                isCloseAction = false;
                closeController();
            }
        } else {
            // Six-byte frames of the form 3a 73 xx yy 0d 0a whose fourth byte is the XOR of the
            // first three are mini-display status frames. They go to the handler as EXTRA_OPEN
            // whether or not power is on, and nothing else in this method runs for them.
            String receive = CustomUtil.byte2hex(bytes);
            if (bytes.length == 6 && receive.startsWith("3a73") && receive.endsWith("0d0a") && bytes[3] == (bytes[0] ^ bytes[1] ^ bytes[2])) {
                Message message = new Message();
                message.what = EXTRA_OPEN;
                message.obj = bytes;
                handler.sendMessage(message);
                return;
            }
            if (isPowerOn) {
                // In show-data mode each packet restarts a 3 s watchdog. If no packet arrives
                // before it fires, show-data mode ends and DASH_CLOSE is posted.
                if (isShowDataMode) {
                    lastReceiveTime = System.currentTimeMillis();
                    if (null != showDataFlagTimer) {
                        showDataFlagTimer.cancel();
                        showDataFlagTimer = null;
                    }
                    showDataFlagTimer = new Timer();
                    showDataFlagTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (System.currentTimeMillis() - lastReceiveTime >= 3000) {
                                showDataFlagTimer.cancel();
                                showDataFlagTimer = null;
                                isShowDataMode = false;
                                handler.sendEmptyMessage(DASH_CLOSE);
                            }
                        }
                    }, 3000);
                }
                // Hex length is twice the byte count. One- and three-byte packets (hex length 2 or
                // 6) go to the show-data or protocol 4 branches, and any other packet longer than
                // one byte is checked as a full frame.
                if (receive.length() != 2 && receive.length() != 6) {
                    if (receive.length() > 2) {
                        // Ten-byte packets are battery replies. 0x3a with byte 2 equal to 13 is
                        // the plain BMS reply, read from bytes 5 and 4 as one hex number. 0x47
                        // with byte 3 equal to 13 is the UART BMS reply, read from bytes 8 down to
                        // 5. Each sets its support flag, which stops DataOut[3] overwriting
                        // battery and stops the startup battery queries.
                        if (bytes.length == 10 && bytes[2] == 13 && bytes[0] == 0x3a) {//BMS电量，普通BMS
                            isSupportBMS = true;
                            battery = Integer.valueOf((CustomUtil.byteToString(bytes[5]) + CustomUtil.byteToString(bytes[4])), 16);
                            handler.sendEmptyMessage(BATTERY_OK);
                        } else if (bytes.length == 10 && bytes[3] == 13 && bytes[0] == 0x47) {
                            isSupportUARTBMS = true;
                            battery = Integer.valueOf((CustomUtil.byteToString(bytes[8]) + CustomUtil.byteToString(bytes[7]) + CustomUtil.byteToString(bytes[6]) + CustomUtil.byteToString(bytes[5])), 16);
                            handler.sendEmptyMessage(BATTERY_OK);
                        } else {
                            // dataTotalNum grows for every other long packet, legal or not, and
                            // dataTotalNum * 500 is passed to mainLoop as elapsed milliseconds, so
                            // each packet stands for half a second.
                            dataTotalNum++;
                            receiveTime++;
                            boolean isReceiveLegal = false;
                            // Accepted shapes: 13 bytes starting 0x3a on any device, and on
                            // devices that are not mini displays also 8 bytes starting 0x46 or
                            // 0x53, or 13 bytes starting 0x55. Only these reset notReceiveTime and
                            // reach the engine.
                            if (bytes.length == 13 && bytes[0] == 0x3a) {//普通串口数据
                                notReceiveTime = 0;
                                isReceiveLegal = true;
                            } else if (bytes.length == 8 && (bytes[0] == 0x46 || bytes[0] == 0x53) && !isMD) {
                                notReceiveTime = 0;
                                isReceiveLegal = true;
                            } else if (bytes.length == 13 && bytes[0] == 0x55 && !isMD) {
                                notReceiveTime = 0;
                                isReceiveLegal = true;
                            }
                            if (isReceiveLegal) {
                                Log.e(TAG, receive);
                                BluetoothData.getInstance().setReceivedString(CustomUtil.HexString2Bytes(receive));
                                if (CustomUtil.isForeground(this)) {
                                    BluetoothData.getInstance().passJudgementOn();
                                }
                                //如果10s没更新速度则认为已停驶
                                if (System.currentTimeMillis() - lastLocateTime > 10000) {
                                    gpsSpeed = 0;
                                    speed = 0;
                                }
                                // When GPS read zero for one to five fixes in a row, the last
                                // computed speed is fed in instead of the GPS value. Speed goes in
                                // as tenths of km/h, so 23.4 km/h becomes 234.
                                if (speedZero != 0 && speedZero <= 5) {
                                    BluetoothData.getInstance().mainLoop(dataTotalNum * 500, (int) (speed * 10));
                                } else {//否则使用GPS速度
                                    BluetoothData.getInstance().mainLoop(dataTotalNum * 500, (int) (gpsSpeed * 10));
                                }
                                // How DataOut is read here: [0] speed in tenths of km/h (156 gives
                                // 15.6), [1] power percent, [2] power, [3] battery, [4] range, [5]
                                // error code, [7] maximum and [8] average speed in tenths. [9]
                                // together with a power of 0 feeds the auto power-off count.
                                int []DataOut=BluetoothData.getInstance().DataOut;
                                powerPercent = DataOut[1];
                                power = DataOut[2];
                                if(!isSupportBMS && !isSupportUARTBMS)
                                    battery=DataOut[3];
                                distance_empty = DataOut[4];
                                if (DataOut[0] == 0) distance_empty = -1;
                                if(DataOut[9]==0&&power==0){
                                    autoQuitFlag++;
                                }else{
                                    autoQuitFlag=0;
                                }
                                speed = DataOut[0] / 10.0;
                                errorCode = DataOut[5];
                                maxSpeed = DataOut[7] / 10.0;
                                averageSpeed = DataOut[8] / 10.0;

                                handler.sendEmptyMessage(DATA_OK);
                            }
                        }
                    }
                } else if(isShowDataMode){//显示程序模式且返回数据长度为2，其时速度为0，功率及电池电量等可设置为0
                    isShowBF = true;
                    speed=0;
                    powerPercent=0;
                    power=0;
                    errorCode = 0;
                    setViewData();
                 }else {
                    // Protocol 4 bytes are appended until six are buffered. Any further bytes in
                    // the same packet are discarded, not kept for the next frame.
                    for (int i = 0; i < bytes.length; i++) {
                        if (BFList.size() < 6) {//BF协议数据固定为6字节
                            BFList.add(BFList.size(), bytes[i]);
                        }
                    }
                    if (BFList.size() == 6) {
                        // 校验数据合法性
                        int[] output = CustomUtil.hexByte2byte(MathUtil.listToByte(BFList));
                        // Three checks on the converted values, each dropping a single byte on
                        // failure so the buffer can realign: byte 0 must be 1 to 31, bytes 1 and 2
                        // must match, and byte 5 must equal bytes 3 + 4 + 0x20. For example 5, 16,
                        // 16, 2, 3, 37 passes because 2 + 3 + 32 = 37.
                        if (!(output[0] >= 1 && output[0] < 32)) {
                            BFList.remove(0);
                            return;
                        }
                        if (output[1] != output[2]) {//首尾校验位前后不一致移除第二位
                            BFList.remove(1);
                            return;
                        } else if (output[5] != (output[4] + output[3] + 0x20)) {//后两位校验位求和计算是否一致
                            BFList.remove(3);
                            return;
                        } else {//校验正确
                            // A valid protocol 4 frame is decoded the same way as a full frame,
                            // except that receiveTime is not counted, and the buffer is emptied
                            // for the next one.
                            notReceiveTime = 0;
                            dataTotalNum++;
                            BluetoothData.getInstance().setReceivedString(MathUtil.listToByte(BFList));
                            BFList.clear();
                            //如果10s没更新速度则认为已停驶
                            if (System.currentTimeMillis() - lastLocateTime > 10000) {
                                gpsSpeed = 0;
                                speed = 0;
                            }
                            if (speedZero != 0 && speedZero <= 5) {
                                BluetoothData.getInstance().mainLoop(dataTotalNum * 500, (int) (speed * 10));
                            } else {//否则使用GPS速度
                                BluetoothData.getInstance().mainLoop(dataTotalNum * 500, (int) (gpsSpeed * 10));
                            }
                            int []DataOut=BluetoothData.getInstance().DataOut;
                            powerPercent = DataOut[1];
                            power = DataOut[2];
                            if(!isSupportBMS && !isSupportUARTBMS)
                                battery=DataOut[3];
                            distance_empty = DataOut[4];
                            if (DataOut[0] == 0) distance_empty = -1;
                            if(DataOut[9]==0&&power==0){
                                autoQuitFlag++;
                            }else{
                                autoQuitFlag=0;
                            }
                            speed = DataOut[0] / 10.0;
                            errorCode = DataOut[5];
                            maxSpeed = DataOut[7] / 10.0;
                            averageSpeed = DataOut[8] / 10.0;

                            handler.sendEmptyMessage(DATA_OK);
                        }
                    }
                }
            }
        }
    }

    /**
     * Enters show-data mode after the first voltage reading found the controller already running.
     * It starts the ride timer, sends ten rounds of battery queries (about 2 s of 200 ms pauses on
     * the calling thread), starts the grace timer, redraws with an empty chart and begins polling
     * through getBluetoothData.
     */
    private void initShowModeData() {
        startCounter();
        for (int i = 0; i < 10; i++) {
            if (!isSupportUARTBMS && !isSupportBMS) {
                sendMessage(CustomUtil.HexString2Bytes("3a160d010b2f000d0a"), false);
                sendMessage(CustomUtil.HexString2Bytes("4616010d046e"), false);
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        // 初始化数据
        lowPowerFlag = 0;
        lowPowerTimer = new Timer();
        TimerTask lowPowerTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (lowPowerFlag == 5) {
                    lowPowerFlag = 10;
                    cancel();
                    lowPowerTimer.cancel();
                } else {
                    lowPowerFlag++;
                }
            }
        };
        lowPowerTimer.schedule(lowPowerTimerTask, 1000, 1000);
        setScreen(true);
        setViewByMode(isShowDataMode);
        updateChart(true);
        stopProgressDialog();
        getBluetoothData();
        BluetoothData.getInstance().Setting_Changed = false;
    }


    /**
     * 开始行驶计时
     */
    private void startCounter() {
        // Resets both elapsed-time labels and starts a ticker that reposts itself on a new
        // main-looper handler; stopCounter removes it through the same handler field.
        elapsedTimeTextView.setText("00:00:00");
        pinkElapsedTimeTextView.setText("00:00:00");
        stepTimeHandler = new Handler();
        startTime = System.currentTimeMillis();
        mTicker = new Runnable() {
            @Override
            public void run() {
                long elapsedMills = System.currentTimeMillis() - startTime;
                String showTime = CustomUtil.showTimeCount(elapsedMills);
                elapsedTimeTextView.setText(showTime);
                pinkElapsedTimeTextView.setText(showTime);
                // TextView每隔1秒钟会被刷新
                long now = SystemClock.uptimeMillis();
                long next = now + (1000 - now % 1000);
                stepTimeHandler.postAtTime(mTicker, next);
            }
        };
        // The first run happens at once, which draws the label and schedules the next tick.
        mTicker.run();
    }


    /**
     * 停止计数
     */
    private void stopCounter() {
        // Freezes the elapsed time. Does nothing when the ticker was never started.
        if (null != stepTimeHandler)
            stepTimeHandler.removeCallbacks(mTicker);
    }


    /**
     * 获取平均速度
     */
    private String getAverageSpeed() {
        // GPS mode divides mileage by the hours since startTime and stores the result in
        // averageSpeed: 5 km after 30 minutes gives 10.0. Bluetooth mode shows the controller's
        // DataOut[8] value. Both are converted to mph for unit 1, and a zero elapsed time shows
        // 0.0.
        if (connectMode == 0) {
            long nowTime = System.currentTimeMillis();
            double hours;
            double elapsedMillis = nowTime - startTime;
            // elapsedMillis is a double, so fractions of an hour survive the division; 30 minutes
            // gives 0.5.
            hours = elapsedMillis / (1000 * 60 * 60);// 时间转化
            if (hours > 0) {// 时间大于0
                averageSpeed = mileage / hours;// 根据里程数和所用时间计算平均熟的
                averageSpeed = MathUtil.formatDoubleValue(averageSpeed);
                if (BluetoothData.settingValue.getUnit() == 0) {
                    return formatSpeed(averageSpeed);
                } else {
                    return formatSpeed(CustomUtil.km2mi(averageSpeed));
                }
            } else {
                return formatSpeed(0);
            }
        } else {
            if (BluetoothData.settingValue.getUnit() == 0) {
                return formatSpeed(averageSpeed);
            } else {
                return formatSpeed(CustomUtil.km2mi(averageSpeed));
            }
        }
    }

    /**
     * 获取最大速度
     */
    private String getMaxSpeed() {
        // maxSpeed holds km/h in both modes, set by the GPS tick or from DataOut[7], and is
        // converted only here for display.
        if (BluetoothData.settingValue.getUnit() == 0) {
            return formatSpeed(maxSpeed);
        } else {
            return formatSpeed(CustomUtil.km2mi(maxSpeed));
        }
    }

    /**
     * Once bound, the service is initialized and asked to connect to the device address. A 15 s
     * check then returns to MainActivity and clears the activity stack if services were never
     * discovered. If initialize fails, only a log line is written and the dialog stays.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            } else {
                mBluetoothLeService.connect(device.getAddress());// 根据地址连接设备
                // 蓝牙连接超时提醒
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        if (!mConnected) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(MonitorActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    BaseApplication.getInstance().clearActivities();
                                }
                            });
                        }
                    }
                }, CONNECT_TIMEOUT);// 超时后执行run方法体

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * 获取设置数据
     */
    private void getBluetoothData() {
        // Starts a polling session. Unless returning from show-data mode, the ride counters and
        // engine inputs are reset and one sample at time 0 runs so DataOut starts from zero. Then
        // any old poll timer is cancelled, the receive counters are zeroed, the poller for the
        // protocol type starts and the 5 s save timer restarts.
        if (!isDashClose) {
            mileage = 0;
            dataTotalNum = 0;
            useGPS = true;
            speed = 0;
            setViewData();
            BluetoothData.getInstance().initInput();
            BluetoothData.getInstance().sendOutData();
            BluetoothData.getInstance().mainLoop(0, 0);
        }
        setLight();
        if (null != timer) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        }
        receiveFlag = 0;
        receiveTime = 0;
        notReceiveTime = 0;
        if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
            BFList.clear();
            try {
                getBFDataOfRepeat();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            getNormalDataOfRepeat();
        }
        saveData();
    }

    /**
     * Polls a controller that is not on protocol 4 every 500 ms on a timer thread, and pauses
     * while the application reports fault, BMS or update screens. Index 0 of each 10-tick cycle
     * asks for battery and voltage. The other nine ticks send the engine's output frame, built
     * from Datainput, and count missed replies.
     */
    private void getNormalDataOfRepeat() {
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                if (!BaseApplication.getInstance().isInFault() && !BaseApplication.getInstance().isInBMS() && !BaseApplication.getInstance().isInUpdate()) {
                    if (repeatIndex == 0) {
                        if (isSupportUARTBMS) {//发送获取不同电池电量指令
                            sendMessage(CustomUtil.HexString2Bytes("4616010d046e"), true);
                        } else if (isSupportBMS) {//支持BMS
                            sendMessage(CustomUtil.HexString2Bytes("3a160d010b2f000d0a"), true);
                        }
                        // The voltage reply lands in the ADC4 branch of doWithReceiveData; with
                        // isFirst false it only updates the engine.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {//延时防止数据丢失
                                sendMessage("AT+ADC4?".getBytes(), true);
                            }
                        }, 10);
                        repeatIndex++;
                    } else {
                        // Protocol auto-detection for devices other than mini displays. With fewer
                        // than 5 legal frames and more than 3 silent ticks, Datainput[0] steps
                        // through protocol types 0, 1, 2 and back to 0, the engine's receive
                        // buffer is replaced and the new type is saved. From type 2 with 4 silent
                        // ticks (2 s), the next type is 0.
                        if (receiveTime < 5 && notReceiveTime > 3 && !isMD) {//没有收取数据
                            BluetoothData.getInstance().Datainput[0]++;
                            if (BluetoothData.getInstance().Datainput[0] > 2) BluetoothData.getInstance().Datainput[0] = 0;
                            BluetoothData.getInstance().ReceivedString = new int[20];
                            BluetoothData.settingValue.setContorllerProtocolType(BluetoothData.getInstance().Datainput[0]);
                            notReceiveTime = 0;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setErrorLight(1);
                                }
                            });
                        } else if (notReceiveTime > 3) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setErrorLight(1);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                }
                            });
                        }
                        notReceiveTime++;
                        // In the background refreshData is called, since doWithReceiveData calls
                        // passJudgementOn only while in the foreground.
                        if (!CustomUtil.isForeground(MonitorActivity.this)) {
                            BluetoothData.getInstance().refreshData();
                            if (isShowDataMode) {
                                BluetoothData.getInstance().Setting_Changed = false;
                            }
                        }
                        // Datainput[3] carries the walk-mode state into every outgoing frame.
                        if (isWalkMode) {
                            BluetoothData.getInstance().Datainput[3] = 1;
                        } else {
                            BluetoothData.getInstance().Datainput[3] = 0;
                        }
                        sendMessage(CustomUtil.HexString2Bytes(BluetoothData.getInstance().sendOutData()), true);
                        repeatIndex++;
                        if (repeatIndex == 10) repeatIndex = 0;
                    }
                } else {
                    // Zeroing receiveTime during an update lets protocol auto-detection start over
                    // once the update ends.
                    if (BaseApplication.getInstance().isInUpdate()) {
                        receiveTime = 0;
                    }
                }
            }
        };
        timer.schedule(timerTask, 0, 500);
    }

    /**
     * Protocol 4 version of the poller, at 83 ms per tick. The 60-tick cycle lasts about 5 s and
     * the 36-tick error threshold about 3 s. No protocol auto-detection is done. Unlike the normal
     * poller, it clears the error light while frames keep arriving.
     */
    private void getBFDataOfRepeat() {
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                if (!BaseApplication.getInstance().isInFault() && !BaseApplication.getInstance().isInBMS() && !BaseApplication.getInstance().isInUpdate()) {
                    if (repeatIndex == 0) {
                        if (isSupportUARTBMS) {//发送获取不同电池电量指令
                            sendMessage(CustomUtil.HexString2Bytes("4616010d046e"), true);
                        } else if (isSupportBMS) {//支持BMS
                            sendMessage(CustomUtil.HexString2Bytes("3a160d010b2f000d0a"), true);
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {//延时防止数据丢失
                                sendMessage("AT+ADC4?".getBytes(), true);
                            }
                        }, 10);
                        repeatIndex++;
                    } else {
                        // In show-data mode data ticks send nothing and do not count silence, so
                        // only the battery and voltage queries on index 0 go out.
                        if (!isShowDataMode) {
                            if (notReceiveTime > 36) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setErrorLight(1);
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setErrorLight(0);
                                    }
                                });
                            }
                            notReceiveTime++;
                            if (!CustomUtil.isForeground(MonitorActivity.this)) {
                                BluetoothData.getInstance().refreshData();
                                if (isShowDataMode) {
                                    BluetoothData.getInstance().Setting_Changed = false;
                                }
                            }
                            if (isWalkMode) {
                                BluetoothData.getInstance().Datainput[3] = 1;
                            } else {
                                BluetoothData.getInstance().Datainput[3] = 0;
                            }
                            sendMessage(CustomUtil.HexString2Bytes(BluetoothData.getInstance().sendOutData()), true);
                        }
                        repeatIndex++;
                        if (repeatIndex == 60) repeatIndex = 0;
                    }
                }
            }
        };
        timer.schedule(timerTask, 0, 83);
    }

    /**
     * Asks for GPS updates at most every 1 s or 1 m. The status callbacks change the GPS icon and
     * error text only in GPS mode, while speed updates are kept in both modes because the
     * Bluetooth path feeds gpsSpeed into the engine.
     */
    private void registerLocationManager() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either location permission no listener is registered, so locationListener
            // stays null.
            ToastUtils.TextToast(getApplicationContext(), "Please Open Location Permission");
            return;
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1,
                locationListener = new LocationListener() {

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                        switch (status) {// 此处便是状态值
                            case LocationProvider.AVAILABLE:// 可见，即可用的意思
                                if (connectMode == 0) {
                                    blueErrorTextView.setVisibility(View.INVISIBLE);
                                    pinkErrorTextView.setVisibility(View.INVISIBLE);
                                    gpsErrorImageView.setVisibility(View.VISIBLE);
                                    gpsErrorImageView.setImageResource(R.drawable.ic_gps_ok);
                                }
                                break;
                            case LocationProvider.OUT_OF_SERVICE:// 不可见
                                if (connectMode == 0) {
                                    gpsErrorImageView.setVisibility(View.VISIBLE);
                                    gpsErrorImageView.setImageResource(R.drawable.ic_gps_error);
                                    blueErrorTextView.setVisibility(View.VISIBLE);
                                    blueErrorTextView.setText(getString(R.string.gps_error));
                                    pinkErrorTextView.setVisibility(View.VISIBLE);
                                    pinkErrorTextView.setText(getString(R.string.gps_error));
                                }
                                break;
                            case LocationProvider.TEMPORARILY_UNAVAILABLE:// 暂时不可用
                                if (connectMode == 0) {
                                    gpsErrorImageView.setVisibility(View.VISIBLE);
                                    gpsErrorImageView.setImageResource(R.drawable.ic_gps_error);
                                    blueErrorTextView.setVisibility(View.VISIBLE);
                                    blueErrorTextView.setText(getString(R.string.gps_error));
                                    pinkErrorTextView.setVisibility(View.VISIBLE);
                                    pinkErrorTextView.setText(getString(R.string.gps_error));
                                }
                                break;
                        }
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                        if (connectMode == 0) {
                            blueErrorTextView.setVisibility(View.INVISIBLE);
                            pinkErrorTextView.setVisibility(View.INVISIBLE);
                            gpsErrorImageView.setVisibility(View.VISIBLE);
                            gpsErrorImageView.setImageResource(R.drawable.ic_gps_ok);
                            // Turning GPS on in GPS mode restarts the 1 s tick through getData,
                            // which cancels any tick already running.
                            getData();
                        }
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        if (connectMode == 0) {
                            gpsErrorImageView.setVisibility(View.VISIBLE);
                            gpsErrorImageView.setImageResource(R.drawable.ic_gps_error);
                            blueErrorTextView.setVisibility(View.VISIBLE);
                            blueErrorTextView.setText(getString(R.string.gps_error));
                            pinkErrorTextView.setVisibility(View.VISIBLE);
                            pinkErrorTextView.setText(getString(R.string.gps_error));
                        }
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        // Every fix refreshes lastLocateTime, and the timers treat 10 s without
                        // one as standstill.
                        lastLocateTime = System.currentTimeMillis();
                        // getSpeed is in m/s, so times 3.6 gives km/h: 5 m/s becomes 18 km/h. A
                        // zero reading adds to speedZero and any other resets it.
                        if (location.getSpeed() >= 0) {
                            gpsSpeed = CustomUtil.formatDouble(location.getSpeed() * 3.6);
                            if (gpsSpeed == 0) {
                                speedZero++;
                            } else {
                                speedZero = 0;
                            }
                        }

                    }
                });
    }

    /**
     * 获取GPS定位
     */
    private void getData() {
        // Shows the GPS state. With GPS enabled it also starts the 1 s tick and the save timer
        // through getLocation; with GPS off only the error icon and texts change and no tick runs.
        setScreen(true);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//获取当前是否开启GPS功能
            gpsErrorImageView.setVisibility(View.VISIBLE);
            gpsErrorImageView.setImageResource(R.drawable.ic_gps_error);
            blueErrorTextView.setVisibility(View.VISIBLE);
            blueErrorTextView.setText(getString(R.string.gps_error));
            pinkErrorTextView.setVisibility(View.VISIBLE);
            pinkErrorTextView.setText(getString(R.string.gps_error));
        } else {
            blueErrorTextView.setVisibility(View.INVISIBLE);
            pinkErrorTextView.setVisibility(View.INVISIBLE);
            gpsErrorImageView.setVisibility(View.VISIBLE);
            gpsErrorImageView.setImageResource(R.drawable.ic_gps_ok);
            getLocation();
        }
    }


    /**
     * Reloads the trip totals, restores the saved page 100 ms later and refreshes buttons, PAS,
     * units and chart. Runs after onCreate and again after every return from another screen such
     * as settings.
     */
    @Override
    protected void onResume() {
        // The stored values overwrite the static totals on each resume, so they must be saved
        // before leaving; the save timer writes them every 5 s.
        device = TableUtil.query(deviceDao, device.getName());
        tripA = Double.valueOf(device.getTripA());
        tripB = Double.valueOf(device.getTripB());
        ODO = Double.valueOf(device.getODO());
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Page 0, 1 or 2 is stored under setting_ui_style by onPause and the back dialog,
                // and any other value opens the third page.
                int uiStyle = SharePreferencesHelper.getDataInt(MonitorActivity.this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 0);
                if (uiStyle == 0)
                    pageView.scrollTo(0, 0);
                else if (uiStyle == 1)
                    pageView.scrollTo(pageView.mScreenWidth, 0);
                else
                    pageView.scrollTo(pageView.mScreenWidth * 2, 0);
            }
        }, 100);
        // GPS mode resets PAS to 0 and enables the buttons. The GPS tick starts here only when
        // powered on, not yet started and GPS is on, so a resume does not start a second tick.
        if (connectMode == 0) {
            pas = 0;
            setButton(true);
            // Starts the GPS tick only once. gpsTimer stays set after getLocation has run.
            if (isPowerOn){
                if(gpsTimer==null){
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//获取当前是否开启GPS功能
                        getData();
                    }
                }
            }
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {//获取当前是否开启GPS功能
                gpsErrorImageView.setVisibility(View.VISIBLE);
                gpsErrorImageView.setImageResource(R.drawable.ic_gps_error);
                blueErrorTextView.setVisibility(View.VISIBLE);
                blueErrorTextView.setText(getString(R.string.gps_error));
                pinkErrorTextView.setVisibility(View.VISIBLE);
                pinkErrorTextView.setText(getString(R.string.gps_error));
            }
        } else {
            // Bluetooth mode clamps the saved PAS level to the configured maximum: a saved 7 with
            // 5 levels becomes 5.
            maxPas = BluetoothData.settingValue.getTotalPasLevels();
            pas = BluetoothData.settingValue.getPasLevels();
            if (pas > maxPas) {
                pas = maxPas;
            }
            setButton(false);
        }
        setPas();
        setUnitValue();
        if (connectMode == 1) {
            updateChart(true);
        } else {
            updateGPSChart(true);
        }
        super.onResume();
    }

    /**
     * Sets the trip label for tripFlag and every unit label and chart background for the unit
     * setting (0 km, any other value miles), then shows the selected trip converted to that unit.
     */
    private void setUnitValue() {
        double nowTripValue = 0;
        switch (tripFlag) {
            case 0:
                nowTripValue = tripA;
                blackTripNameTextView.setText(getString(R.string.trip_a));
                blueTripNameTextView.setText(getString(R.string.trip_a));
                pinkTripNameTextView.setText(getString(R.string.trip_a));
                break;
            case 1:
                nowTripValue = tripB;
                blackTripNameTextView.setText(getString(R.string.trip_b));
                blueTripNameTextView.setText(getString(R.string.trip_b));
                pinkTripNameTextView.setText(getString(R.string.trip_b));
                break;
            case 2:
                nowTripValue = ODO;
                blackTripNameTextView.setText(getString(R.string.odo));
                blueTripNameTextView.setText(getString(R.string.odo));
                pinkTripNameTextView.setText(getString(R.string.odo));
                break;
        }
        if (BluetoothData.settingValue.getUnit() == 0) {
            blackUnitTextView.setText(getString(R.string.kmh));
            blueUnitTextView.setText(getString(R.string.kmh));
            pinkUnitTextView.setText(getString(R.string.kmh));
            blueUnitLeftTextView.setText(getString(R.string.km));
            pinkUnitLeftTextView.setText(getString(R.string.km));
            blueUnitRightTextView.setText(getString(R.string.km));
            pinkUnitRightTextView.setText(getString(R.string.km));
            chartLayout.setBackgroundResource(R.drawable.bg_line_kmh);
            pinkChartLayout.setBackgroundResource(R.drawable.pink_bg_line_kmh);
        } else {
            blackUnitTextView.setText(getString(R.string.mph));
            blueUnitTextView.setText(getString(R.string.mph));
            pinkUnitTextView.setText(getString(R.string.mph));
            blueUnitLeftTextView.setText(getString(R.string.mi));
            pinkUnitLeftTextView.setText(getString(R.string.mi));
            blueUnitRightTextView.setText(getString(R.string.mi));
            pinkUnitRightTextView.setText(getString(R.string.mi));
            nowTripValue = CustomUtil.km2mi(nowTripValue);
            chartLayout.setBackgroundResource(R.drawable.bg_line_mph);
            pinkChartLayout.setBackgroundResource(R.drawable.pink_bg_line_mph);
        }
        blueTripTextView.setText(MathUtil.formatDouble(nowTripValue));
        pinkTripTextView.setText(MathUtil.formatDouble(nowTripValue));
        setTripNum(nowTripValue);
    }

    /**
     * 根据当前的公里数，设置顶部板子里面六个textView
     */
    private void setTripNum(double nowTripValue) {
        // Splits the formatted trip value into characters, one per odometer box, so it needs
        // formatDoubleLong to return at least six characters.
        blackTrip1TextView.setText(MathUtil.formatDoubleLong(nowTripValue).substring(0, 1));
        blackTrip2TextView.setText(MathUtil.formatDoubleLong(nowTripValue).substring(1, 2));
        blackTrip3TextView.setText(MathUtil.formatDoubleLong(nowTripValue).substring(2, 3));
        blackTrip4TextView.setText(MathUtil.formatDoubleLong(nowTripValue).substring(3, 4));
        blackTrip5TextView.setText(MathUtil.formatDoubleLong(nowTripValue).substring(4, 5));
        blackTrip6TextView.setText(MathUtil.formatDoubleLong(nowTripValue).substring(5, 6));
    }

    @Override
    protected void onPause() {
        // Clears auto-close, then records which page is showing by comparing the scroll offset to
        // 0, one and two page widths. An offset between pages saves nothing.
        BaseApplication.getInstance().setAutoClose(false);
        if(pageView.getScrollX()==pageView.mScreenWidth*2){
            SharePreferencesHelper.saveData(this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 2);
        }else if(pageView.getScrollX()==pageView.mScreenWidth){
            SharePreferencesHelper.saveData(this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 1);
        }else if(pageView.getScrollX()==0){
            SharePreferencesHelper.saveData(this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 0);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops every timer and the location listener, and also the show-data watchdog. If powered
        // on it saves trips and settings and, in Bluetooth mode, stops the ride timer and drops
        // the power pin. The pin command must precede unbindService, because mBluetoothLeService
        // is cleared below.
        if (null != gpsTask) {
            gpsTask.cancel();
            gpsTimer.cancel();
        }
        if (null != timerTask) {
            timerTask.cancel();
            timer.cancel();
        }
        if (null != saveTask) {
            saveTask.cancel();
            saveTimer.cancel();
        }
        // A show-data timeout left running would post DASH_CLOSE, which writes to the unbound service.
        if (null != showDataFlagTimer) {
            showDataFlagTimer.cancel();
        }
        if (null != locationListener) {
            locationManager.removeUpdates(locationListener);
        }
        if (isPowerOn) {
            try {
                device.setTripA(String.valueOf(tripA));
                device.setTripB(String.valueOf(tripB));
                device.setODO(String.valueOf(ODO));
                deviceDao.update(device);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Only Bluetooth mode sends AT+PIO20 here; in GPS mode there is no bound service to
            // write to.
            if (connectMode == 1) {
                stopCounter();
                sendMessage("AT+PIO20".getBytes(), false);
            }
            CustomUtil.saveBluetoothData(this, device.getName());
        }
        if (connectMode == 1) {
            unregisterReceiver(mGattUpdateReceiver);
            unbindService(mServiceConnection);
            mBluetoothLeService = null;
        }
        if (null != progressDialog) {
            if (progressDialog.isShowing())
                stopProgressDialog();
        }
        super.onDestroy();
    }

    /**
     * 通过GPS获取速度及总里程数
     */
    private void getLocation() {
        // GPS tick every 1 s. The controller-only fields are zeroed because GPS mode has no power
        // or battery data. A tick already running is stopped first, so only one counts.
        if (null != gpsTask) {
            gpsTask.cancel();
            gpsTimer.cancel();
        }
        gpsTimer = new Timer();
        gpsTask = new TimerTask() {

            @Override
            public void run() {
                powerPercent = 0;
                power = 0;
                battery = 0;
                distance_empty = 0;
                // 速度短暂为0时保持上一次的速度
                if (speedZero == 0 || speedZero > 5)
                    speed = gpsSpeed;
                // A held speed was turned into mph for the display, so it goes back to km/h.
                else if (BluetoothData.settingValue.getUnit() == 1)
                    speed = speed / CustomUtil.km2mi(1);
                //如果10s没更新速度则认为已停驶
                if (System.currentTimeMillis() - lastLocateTime > 10000) {
                    gpsSpeed = 0;
                    speed = 0;
                }
                // maxSpeed stays in km/h because a held mph speed was converted back above.
                if (speed > maxSpeed) {
                    maxSpeed = speed;
                }
                // setViewData runs on the main thread through the handler and adds one second's
                // distance.
                handler.sendEmptyMessage(GPS_TICK);
            }
        };
        gpsTimer.schedule(gpsTask, 0, 1000);
        // Restarts the 5 s save timer as well, so a GPS session persists its trips.
        saveData();
    }

    /**
     * Every 5 s, after an initial 5 s delay, trips and settings are saved. Errors are logged and
     * the next tick tries again. A save timer already running is stopped first.
     */
    private void saveData() {
        if (null != saveTask) {
            saveTask.cancel();
            saveTimer.cancel();
        }
        saveTimer = new Timer();
        saveTask = new TimerTask() {
            @Override
            public void run() {//定时保存数据
                try {
                    device.setTripA(String.valueOf(tripA));
                    device.setTripB(String.valueOf(tripB));
                    device.setODO(String.valueOf(ODO));
                    deviceDao.update(device);
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                // Settings are saved even when the database update failed.
                CustomUtil.saveBluetoothData(MonitorActivity.this, device.getName());
            }
        };
        saveTimer.schedule(saveTask, 5000, 5000);
    }

    /**
     * 关机
     */
    private void closeController() {
        // Switches the dashboard to the off state after "OK+PIO2:0": it stops the ride timer,
        // covers the pages, stops the GPS and poll timers, zeroes the readings and draws them
        // once, and ends walk mode. The save timer keeps running.
        setScreen(false);
        stopCounter();
        isPowerOn = false;
        topblackboardLayout.setVisibility(View.VISIBLE);
        topblueboardLayout.setVisibility(View.VISIBLE);
        toppinkboardLayout.setVisibility(View.VISIBLE);
        if (null != errorLightAnimation) {
            errorLightAnimation.cancel();
            errorLightAnimation = null;
        }
        if (connectMode == 0) {
            setButton(true);
        } else {
            setButton(false);
        }
        if (null != gpsTask) {
            gpsTask.cancel();
            gpsTimer.cancel();
        }
        if (null != timerTask) {
            timerTask.cancel();
            timer.cancel();
        }

        // setViewData still adds speed divided by the trip constant, so speed is zeroed first and
        // this last redraw adds no distance.
        speed = 0;
        powerPercent = 0;
        power = 0;
        battery = 0;
        errorCode = 0;
        setViewData();
        isWalkMode = false;
        pageView.setScroller(true);
        gpsErrorImageView.setVisibility(View.GONE);
        blackManImageView.setImageResource(R.drawable.ic_black_man_off);
        blueManImageView.setImageResource(R.drawable.ic_blue_man_off);
        pinkManImageView.setImageResource(R.drawable.ic_pink_man_off);
    }


    /**
     * 设置view上的参数值
     */
    private void setViewData() {
        // Main redraw, called once per GPS tick or decoded frame. It also advances the trips, so
        // each call counts as one time slice: 1 s in GPS mode, 0.5 s with a controller. Order
        // matters: trips are added from km/h speed before speed is converted to mph for display.
        setPas();
        bluePowerTextView.setText(String.valueOf(power));
        pinkPowerTextView.setText(String.valueOf(power));
        // At 18 km/h in GPS mode each call adds 18 / 3600 = 0.005 km; with a controller it adds 18
        // / 7200 = 0.0025 km.
        if (connectMode == 0) {
            tripA += speed / TRIP_CONSTANT_VALUE_GPS;
            tripB += speed / TRIP_CONSTANT_VALUE_GPS;
            ODO += speed / TRIP_CONSTANT_VALUE_GPS;
            mileage += speed / TRIP_CONSTANT_VALUE_GPS;
        } else {
            tripA += speed / TRIP_CONSTANT_VALUE;
            tripB += speed / TRIP_CONSTANT_VALUE;
            ODO += speed / TRIP_CONSTANT_VALUE;
            mileage += speed / TRIP_CONSTANT_VALUE;
        }
        double nowTripValue = 0;
        switch (tripFlag) {
            case 0:
                nowTripValue = tripA;
                break;
            case 1:
                nowTripValue = tripB;
                break;
            case 2:
                nowTripValue = ODO;
                break;
        }

        if (BluetoothData.settingValue.getUnit() != 0) {
            nowTripValue = CustomUtil.km2mi(nowTripValue);
        }
        blueTripTextView.setText(MathUtil.formatDouble(nowTripValue));
        pinkTripTextView.setText(MathUtil.formatDouble(nowTripValue));
        setTripNum(nowTripValue);
        if (!isSupportBMS && !isSupportUARTBMS) {
            blueBattery.setBackgroundResource(R.drawable.ic_power);
            blackBattery.setBackgroundResource(R.drawable.dianchi_empty);
            pinkBattery.setBackgroundResource(R.drawable.ic_pink_power);
        } else {
            blueBattery.setBackgroundResource(R.drawable.ic_power_bms);
            blackBattery.setBackgroundResource(R.drawable.dianchi_empty_bms);
            pinkBattery.setBackgroundResource(R.drawable.ic_pink_power_bms);
        }
        batteryBar.setProgress(battery);
        pinkBatteryBar.setProgress(battery);
        yellowProgressBar.setProgress(battery);

        // Range is shown only while moving with a controller. Values of 199 or more and the -1
        // marker show as 199, others are converted to miles for unit 1, so 50 km shows as about
        // 31.
        if(speed != 0 && connectMode != 0){
            if(distance_empty >= 199){//未电容里程
                distance_empty=199;
            }else if(distance_empty == -1){
                distance_empty=199;
            }else if(BluetoothData.settingValue.getUnit() == 1) {
                distance_empty = (int)CustomUtil.km2mi(distance_empty);
            }
            distanceEmptyTextView.setText(String.valueOf(distance_empty));
            pinkDistanceEmptyTextView.setText(String.valueOf(distance_empty));
        }else{
            distanceEmptyTextView.setText("--");
            pinkDistanceEmptyTextView.setText("--");
        }


        // speed is converted in place, so after this call it holds mph for unit 1; the GPS tick
        // converts a held value back before reusing it.
        if(BluetoothData.settingValue.getUnit() == 1) {
            speed = CustomUtil.km2mi(speed);
        }
        switch (currentSpeedMode) {
            case 0:
                blueSpeedTextView.setText(formatSpeed(speed));
                break;
            case 1:
                blueSpeedTextView.setText(getAverageSpeed());
                break;
            case 2:
                blueSpeedTextView.setText(getMaxSpeed());
                break;
        }
        pinkSpeedTextView.setText(formatSpeed(speed));
        pinkAvgTextView.setText(getAverageSpeed());
        pinkMaxTextView.setText(getMaxSpeed());

        updateDashBoard();
        // The chart update must match the series count built in initView: one series in GPS mode,
        // two with a controller.
        if (connectMode == 0)
            updateGPSChart(false);
        else
            updateChart(false);
        if (connectMode == 1) {
            setErrorLight(errorCode);
        }
    }

    /**
     * 控制电池和功率以及刻度盘的指针动画
     */
    private void updateDashBoard() {
        // Animates three needles over 500 ms from their last angles. Power maps 0 to 100 percent
        // onto 0 to 180 degrees, so 50 percent gives 90. Battery maps onto 360 down to 180
        // degrees, so 40 percent gives 288.
        float powerAngle = (float) (powerPercent * 1.8);// 180/100
        float batteryAngle = (float) (360 - (1.8 * battery));// 180/100
        // The three text labels on the first page are cleared on every redraw.
        TextView arcProgressTextView = (TextView) view1.findViewById(R.id.tv_left);
        arcProgressTextView.setText("");
        TextView arcProgressTextViewMiddle = (TextView) view1.findViewById(R.id.tv_middle);
        arcProgressTextViewMiddle.setText("");
        TextView arcProgressTextViewRight = (TextView) view1.findViewById(R.id.tv_right);
        arcProgressTextViewRight.setText("");
        // Speed angle is 6.5 degrees per unit, capped at 260, and the needle moves at most 15
        // degrees per call. Going from 0 to 30 (195 degrees) therefore takes 13 calls. The
        // 50-degree offset below matches the initial rotation set in initView, so angle 0 rests on
        // the same mark.
        double drawAngle = speed > 40 ? 260 : (speed * 6.5);//光圈动画效果
        drawAngle = MathUtil.formatDoubleValue(drawAngle);
        startAngle = endAngle;
        if(drawAngle-startAngle>=0)//增加速度
            endAngle = (drawAngle-startAngle)>15?(startAngle+15):(float)drawAngle;
        else//减小速度
            endAngle = (startAngle-drawAngle)>=15?(startAngle-15):(float)drawAngle;
        // 速度动画
        RotateAnimation rotateAnimationSpeed = new RotateAnimation(startAngle + 50,
                endAngle + 50, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimationSpeed.setDuration(500);
        rotateAnimationSpeed.setInterpolator(new LinearInterpolator());
        rotateAnimationSpeed.setFillAfter(true);
        speedArrowImageView.setAnimation(rotateAnimationSpeed);
        rotateAnimationSpeed.startNow();
        // 功率动画
        RotateAnimation rotateAnimationPower = new RotateAnimation(powerRotate,
                powerAngle, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimationPower.setDuration(500);
        rotateAnimationPower.setInterpolator(new LinearInterpolator());
        rotateAnimationPower.setFillAfter(true);
        powerArrowImageView.setAnimation(rotateAnimationPower);
        rotateAnimationPower.startNow();
        powerRotate = powerAngle;
        // 电池动画
        RotateAnimation rotateAnimationBattery = new RotateAnimation(
                batteryRotate, batteryAngle, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimationBattery.setInterpolator(new LinearInterpolator());
        rotateAnimationBattery.setDuration(500);
        rotateAnimationBattery.setFillAfter(true);
        batteryArrowImageView.setAnimation(rotateAnimationBattery);
        rotateAnimationBattery.startNow();
        batteryRotate = batteryAngle;
    }

    /**
     * 图标控件
     *
     * @param isInitChart 是否重新初始化图表
     */
    private void updateChart(boolean isInitChart) {
        // Shifts the chart one step: each old point's x grows by 1 and the new point goes in at x
        // 0, with at most 300 points kept to match the 0 to 300 x range from initView. Series 0
        // gets power / 20 by integer division, so 250 gives 12. Series 1 gets speed clamped to 40,
        // with 0 drawn as 1.
        int[] x_arr = new int[300];
        int[] x_arr2 = new int[300];
        int[] y_arr = new int[300];
        int[] y_arr2 = new int[300];

        XYSeries series = mDataset.getSeriesAt(0);
        XYSeries series2 = mDataset.getSeriesAt(1);
        // 删除旧数据
        mDataset.removeSeries(series);
        mDataset.removeSeries(series2);

        int numberOfPoints = series.getItemCount();
        numberOfPoints = numberOfPoints <= 300 ? numberOfPoints : 300;
        for (int i = 0; i < numberOfPoints; i++) {
            x_arr[i] = ((int) series.getX(i)) + 1;// 取出原板子数据的x值
            // Shifted y values are truncated to int, so only the newest point keeps a fractional
            // speed: 12.7 later becomes 12.
            y_arr[i] = (int) series.getY(i);// 取出原板子数据的y值
        }
        for (int i = 0; i < numberOfPoints; i++) {
            x_arr2[i] = ((int) series2.getX(i)) + 1;// 取出原板子数据的x值
            y_arr2[i] = (int) series2.getY(i);// 取出原板子数据的y值
        }
        series.clear();
        series2.clear();
        // 添加新数据
        series.add(0, power / 20);
        if (speed >= 40) {
            series2.add(0, 40);
        } else if (speed == 0) {
            series2.add(0, 1);
        } else {
            series2.add(0, speed);
        }
        // With isInitChart true the history is dropped and only the new point remains.
        if (!isInitChart) {
            for (int i = 0; i < numberOfPoints; i++) {
                series.add(x_arr[i], y_arr[i]);
            }
            for (int i = 0; i < numberOfPoints; i++) {
                series2.add(x_arr2[i], y_arr2[i]);
            }
        }
        mDataset.addSeries(series);
        mDataset.addSeries(series2);
        // 视图更新，没有这一步，曲线不会呈现动态
        // 如果在非UI主线程中，需要调用postInvalidate()
        chart.invalidate();
        pinkChart.invalidate();
    }

    /**
     * 图标控件
     */
    private void updateGPSChart(boolean isInitChart) {
        // Single-series version for GPS mode: speed clamped to 40 with no zero floor, the same
        // one-step shift and the same 300-point cap. It reads series 0 only, which initView
        // creates alone in GPS mode.
        int[] x_arr = new int[300];
        int[] y_arr = new int[300];

        XYSeries series = mDataset.getSeriesAt(0);
        // 删除旧数据
        mDataset.removeSeries(series);

        int numberOfPoints = series.getItemCount();
        numberOfPoints = numberOfPoints <= 300 ? numberOfPoints : 300;
        for (int i = 0; i < numberOfPoints; i++) {
            x_arr[i] = ((int) series.getX(i)) + 1;// 取出原板子数据的x值
            y_arr[i] = (int) series.getY(i);// 取出原板子数据的y值
        }
        series.clear();
        // 添加新数据
        if (speed >= 40) {
            series.add(0, 40);
        } else {
            series.add(0, speed);
        }
        if (!isInitChart) {
            for (int i = 0; i < numberOfPoints; i++) {
                series.add(x_arr[i], y_arr[i]);
            }
        }
        mDataset.addSeries(series);
        // 视图更新，没有这一步，曲线不会呈现动态
        // 如果在非UI主线程中，需要调用postInvalidate()
        chart.invalidate();
        pinkChart.invalidate();
    }

    /**
     * 视图
     */
    private void initView() {
        // Inflates the three pages, binds their views and listeners, builds two charts over one
        // dataset and adds the pages to the PageView. It needs settingValue and connectMode
        // already set, because it reads the PAS level and picks one chart series for GPS mode or
        // two for a controller.
        LayoutInflater inflater = LayoutInflater.from(this);
        view1 = inflater.inflate(R.layout.black_dashboard_layout, null);
        topblackboardLayout = (RelativeLayout) view1.findViewById(R.id.rl_top_board);
        blackPowerOffView = (ImageView) view1.findViewById(R.id.iv_power_off);
        blackPowerOffView.setOnClickListener(this);
        blackSetImageView = (ImageView) view1.findViewById(R.id.iv_black_set);
        blackSetImageView.setOnClickListener(this);
        blackPowerOnImageView = (ImageView) view1.findViewById(R.id.iv_black_power);
        blackPowerOnImageView.setOnClickListener(this);
        blackManImageView = (ImageView) view1.findViewById(R.id.iv_black_man);
        blackManImageView.setOnTouchListener(new ManTouchEvent());
        blackLightImageView = (ImageView) view1.findViewById(R.id.iv_black_light);
        blackLightImageView.setOnClickListener(this);
        blackPasDownImageView = (ImageView) view1.findViewById(R.id.iv_black_pasdown);
        blackPasDownImageView.setOnClickListener(this);
        blackPasUpImageView = (ImageView) view1.findViewById(R.id.iv_black_pasup);
        blackPasUpImageView.setOnClickListener(this);
        speedArrowImageView = (ImageView) view1.findViewById(R.id.iv_arrow_speed);
        // Starts the speed needle at 50 degrees, the resting mark that updateDashBoard's offset of
        // 50 continues from.
        RotateAnimation rotateAnimationSpeed = new RotateAnimation(0, 50,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);// 以自身中心为旋转中心，指针初始角度
        rotateAnimationSpeed.setFillAfter(true);
        speedArrowImageView.setAnimation(rotateAnimationSpeed);
        rotateAnimationSpeed.startNow();
        powerArrowImageView = (ImageView) view1.findViewById(R.id.iv_arrow_power);
        batteryArrowImageView = (ImageView) view1
                .findViewById(R.id.iv_arrow_battery);
        blackBattery = (LinearLayout) view1.findViewById(R.id.black_battery_bg);
        yellowProgressBar = (VerticalProgressBar) view1.findViewById(R.id.pb_yellow_battery);// 电池进度条
        blackTripNameTextView = (TextView) view1.findViewById(R.id.tv_trip_name);
        LinearLayout tripLayout = (LinearLayout) view1.findViewById(R.id.ll_trip);
        tripLayout.setOnClickListener(this);
        blackTrip1TextView = (TextView) view1.findViewById(R.id.tv_black_trip1);
        blackTrip2TextView = (TextView) view1.findViewById(R.id.tv_black_trip2);
        blackTrip3TextView = (TextView) view1.findViewById(R.id.tv_black_trip3);
        blackTrip4TextView = (TextView) view1.findViewById(R.id.tv_black_trip4);
        blackTrip5TextView = (TextView) view1.findViewById(R.id.tv_black_trip5);
        blackTrip6TextView = (TextView) view1.findViewById(R.id.tv_black_trip6);
        blackPasTextView = (TextView) view1.findViewById(R.id.tv_black_pas);
        blackUnitTextView = (TextView) view1.findViewById(R.id.tv_speed_unit);
        gpsErrorImageView = (ImageView) view1.findViewById(R.id.iv_gps_error);

        view2 = inflater.inflate(R.layout.blue_ridedata_layout, null);
        topblueboardLayout = (RelativeLayout) view2.findViewById(R.id.rl_blue_top_board);
        bluePowerOffView = (ImageView) view2.findViewById(R.id.iv_blue_power_off);
        bluePowerOffView.setOnClickListener(this);
        blueSetImageView = (ImageView) view2.findViewById(R.id.iv_blue_set);
        blueSetImageView.setOnClickListener(this);
        bluePowerOnImageView = (ImageView) view2.findViewById(R.id.iv_blue_power);
        bluePowerOnImageView.setOnClickListener(this);
        blueManImageView = (ImageView) view2.findViewById(R.id.iv_blue_man);
        blueManImageView.setOnTouchListener(new ManTouchEvent());

        timeLayout = (LinearLayout) view2.findViewById(R.id.ll_time);//时间四位布局
        textClock = (TextClock) view2.findViewById(R.id.tv_clock_time);
        textClock.setFormat24Hour("HH:mm:ss");
        elapsedTimeLayout = (LinearLayout) view2.findViewById(R.id.ll_elapsed_time);//行驶时间
        elapsedTimeTextView = (TextView) view2.findViewById(R.id.tv_counter_time);
        timeLayout.setOnClickListener(this);
        elapsedTimeLayout.setOnClickListener(this);
        blueLightImageView = (ImageView) view2.findViewById(R.id.iv_blue_light);//灯
        blueLightImageView.setOnClickListener(this);
        bluePasDownImageView = (ImageView) view2.findViewById(R.id.iv_blue_pasdown);//档位减1
        bluePasDownImageView.setOnClickListener(this);
        bluePasUpImageView = (ImageView) view2.findViewById(R.id.iv_blue_pasup);//档位加1
        bluePasUpImageView.setOnClickListener(this);
        blueSpeedLabel = (TextView) view2.findViewById(R.id.tv_speed_label);
        blueSpeedTextView = (TextView) view2.findViewById(R.id.tv_blue_speed);
        blueSpeedLabel.setOnClickListener(this);
        blueSpeedTextView.setOnClickListener(this);
        bluePowerTextView = (TextView) view2.findViewById(R.id.tv_blue_power);
        blueTripTextView = (TextView) view2.findViewById(R.id.tv_blue_trip);
        blueTripLayout = (LinearLayout) view2.findViewById(R.id.ll_blue_trip);
        blueTripNameTextView = (TextView) view2.findViewById(R.id.tv_trip_name);//公里计数器名称
        blueTripLayout.setOnClickListener(this);
        blueUnitTextView = (TextView) view2.findViewById(R.id.tv_km_top);//kmh或mph
        blueUnitLeftTextView = (TextView) view2.findViewById(R.id.tv_km);//km或mi
        blueUnitRightTextView = (TextView) view2.findViewById(R.id.tv_km_b);//km或mi
        blueErrorTextView = (TextView) view2.findViewById(R.id.tv_blue_error_text);
        blueBattery = (LinearLayout) view2.findViewById(R.id.blue_battery_bg);
        batteryBar = (ProgressBar) view2.findViewById(R.id.pb_blue_battery);//电池进度条
        distanceEmptyTextView = (TextView) view2.findViewById(R.id.tv_blue_distance_empty);
        bluePasTextView = (TextView) view2.findViewById(R.id.tv_blue_pas);//助力档位
        chartLayout = (LinearLayout) view2.findViewById(R.id.ll_chart);

        view3 = inflater.inflate(R.layout.pink_dashboard_layout, null);
        toppinkboardLayout = (RelativeLayout) view3.findViewById(R.id.rl_pink_top_board);
        pinkPowerOffView = (ImageView) view3.findViewById(R.id.iv_pink_power_off);
        pinkPowerOffView.setOnClickListener(this);

        pinkTimeLayout = (LinearLayout) view3.findViewById(R.id.ll_pink_time);//时间四位布局
        pinkTextClock = (TextClock) view3.findViewById(R.id.tv_pink_clock_time);
        pinkTextClock.setFormat24Hour("HH:mm:ss");
        pinkElapsedTimeLayout = (LinearLayout) view3.findViewById(R.id.ll_pink_elapsed_time);//行驶时间
        pinkElapsedTimeTextView = (TextView) view3.findViewById(R.id.tv_pink_counter_time);
        pinkTimeLayout.setOnClickListener(this);
        pinkElapsedTimeLayout.setOnClickListener(this);
        pinkSpeedTextView = (TextView) view3.findViewById(R.id.tv_pink_speed);
        pinkAvgTextView = (TextView) view3.findViewById(R.id.tv_pink_avg);
        pinkMaxTextView = (TextView) view3.findViewById(R.id.tv_pink_max);
        pinkPowerTextView = (TextView) view3.findViewById(R.id.tv_pink_power);
        pinkTripTextView = (TextView) view3.findViewById(R.id.tv_pink_trip);
        pinkTripLayout = (RelativeLayout) view3.findViewById(R.id.rl_pink_trip_layout);
        pinkTripNameTextView = (TextView) view3.findViewById(R.id.tv_pink_trip_name);//公里计数器名称
        pinkTripLayout.setOnClickListener(this);
        pinkBattery = (LinearLayout) view3.findViewById(R.id.pink_battery_bg);
        pinkBatteryBar = (VerticalProgressBar) view3.findViewById(R.id.pb_pink_battery);//电池进度条
        pinkDistanceEmptyTextView = (TextView) view3.findViewById(R.id.tv_pink_distance_empty);
        pinkUnitTextView = (TextView) view3.findViewById(R.id.tv_pink_km_top);//kmh或mph
        pinkUnitLeftTextView = (TextView) view3.findViewById(R.id.tv_pink_km);//km或mi
        pinkUnitRightTextView = (TextView) view3.findViewById(R.id.tv_pink_km_b);//km或mi
        pinkErrorTextView = (TextView) view3.findViewById(R.id.tv_pink_error_text);
        pinkPasTextView = (TextView) view3.findViewById(R.id.tv_pink_pas);//助力档位
        pinkChartLayout = (LinearLayout) view3.findViewById(R.id.ll_pink_chart);

        pinkPasDownImageView = (ImageView) view3.findViewById(R.id.iv_pink_pasdown);
        pinkPasDownImageView.setOnClickListener(this);
        pinkManImageView = (ImageView) view3.findViewById(R.id.iv_pink_man);
        pinkManImageView.setOnTouchListener(new ManTouchEvent());
        pinkPasUpImageView = (ImageView) view3.findViewById(R.id.iv_pink_pasup);
        pinkPasUpImageView.setOnClickListener(this);
        pinkLightImageView = (ImageView) view3.findViewById(R.id.iv_pink_light);
        pinkLightLayout = (RelativeLayout) view3.findViewById(R.id.rl_pink_light);
        pinkLightLayout.setOnClickListener(this);
        pinkPowerOnImageView = (ImageView) view3.findViewById(R.id.iv_pink_power_on);
        pinkPowerOnLayout = (RelativeLayout) view3.findViewById(R.id.rl_pink_power);
        pinkPowerOnLayout.setOnClickListener(this);
        pinkSetImageView = (ImageView) view3.findViewById(R.id.iv_pink_set);
        pinkSetLayout = (RelativeLayout) view3.findViewById(R.id.rl_pink_set);
        pinkSetLayout.setOnClickListener(this);
        pas = BluetoothData.settingValue.getPasLevels();
        if (connectMode == 0) {
            colors = new int[]{Color.YELLOW};
            pinkColors = new int[]{Color.YELLOW};
            styles = new PointStyle[]{PointStyle.CIRCLE};
            titles = new String[]{""};
        } else {
            colors = new int[]{Color.BLUE, Color.YELLOW};
            pinkColors = new int[]{getResources().getColor(R.color.pink_blue), Color.YELLOW};
            styles = new PointStyle[]{PointStyle.CIRCLE, PointStyle.CIRCLE};
            titles = new String[]{"", ""};
        }


        // One series per title, so GPS mode gets one series and Bluetooth mode two, in the order
        // updateChart reads them.
        for (String title : titles) {
            XYSeries serie = new XYSeries(title);
            // 添加数据源
            mDataset.addSeries(serie);
        }
        // 渲染器
        XYMultipleSeriesRenderer renderer = ChartBuildUtil.buildRenderer(colors, styles);
        XYMultipleSeriesRenderer pinkRenderer = ChartBuildUtil.buildRenderer(pinkColors, styles);

        // 初始化渲染器
        ChartBuildUtil.setChartSettings(renderer, "", "", 0, 300, 0, 40, getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent), getResources().getColor(R.color.gray_blue));
        ChartBuildUtil.setChartSettings(pinkRenderer, "", "", 0, 300, 0, 40, getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent), getResources().getColor(R.color.pink_text_color));

        // 生成图表
        chart = ChartFactory.getLineChartView(this, mDataset, renderer);
        pinkChart = ChartFactory.getLineChartView(this, mDataset, pinkRenderer);
        chartLayout.addView(chart, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        pinkChartLayout.addView(pinkChart, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        if (connectMode == 0) {
            updateGPSChart(true);
        } else {
            updateChart(true);
        }

        // The pink page is placed in a container sized with the screen height as its width and the
        // screen width as its height, shifted by half the difference. With mScreenWidth 1920 and
        // mScreenHeight 1080 the margins are 420 left and -420 top.
        pageView = (PageView) findViewById(R.id.pageview);
        LinearLayout view4 = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pageView.mScreenHeight, pageView.mScreenWidth);
        layoutParams.setMargins((pageView.mScreenWidth - pageView.mScreenHeight) / 2, -(pageView.mScreenWidth - pageView.mScreenHeight) / 2, 0, 0);
        view4.addView(view3, layoutParams);
        pageView.addPage(view1, false);
        pageView.addPage(view2, false);
        pageView.addPage(view4, true);
        pageView.setSmoothScrollingEnabled(true);
    }


    @Override
    public void onClick(View v) {
        // Any click resets the auto power-off count.
        autoQuitFlag = 0;
        switch (v.getId()) {
            case R.id.iv_black_pasup:
            case R.id.iv_blue_pasup:
            case R.id.iv_pink_pasup:
                CustomUtil.showVibrator(this);
                // PAS stays between 0 and maxPas. maxPas is set only in onResume's Bluetooth
                // branch, so in GPS mode it stays 0 and the up buttons cannot raise the level.
                if (pas < maxPas) {
                    pas++;
                }
                setPas();
                break;
            case R.id.iv_black_pasdown:
            case R.id.iv_blue_pasdown:
            case R.id.iv_pink_pasdown:
                CustomUtil.showVibrator(this);
                if (pas > 0) {
                    pas--;
                }
                setPas();
                break;
            case R.id.iv_black_light:
            case R.id.iv_blue_light:
            case R.id.rl_pink_light:
                CustomUtil.showVibrator(this);
                // Datainput[2] is the light bit carried in the next output frame, and the setting
                // is saved with it.
                if (BluetoothData.getInstance().Datainput[2] == 0) {
                    BluetoothData.getInstance().Datainput[2] = 1;
                    BluetoothData.settingValue.setLightStatus(1);
                } else {
                    BluetoothData.getInstance().Datainput[2] = 0;
                    BluetoothData.settingValue.setLightStatus(0);
                }
                setLight();
                break;
            case R.id.ll_trip:
            case R.id.rl_pink_trip_layout:
            case R.id.ll_blue_trip:
                // The next counter is chosen from the current label text, not from tripFlag,
                // cycling A, B, ODO, then A again.
                String tripNameString = blackTripNameTextView.getText().toString();
                double nowTripValue = 0;
                if (tripNameString.equals(getString(R.string.trip_a))) {
                    tripFlag = 1;
                    blackTripNameTextView.setText(getString(R.string.trip_b));
                    blueTripNameTextView.setText(getString(R.string.trip_b));
                    pinkTripNameTextView.setText(getString(R.string.trip_b));
                    nowTripValue = tripB;
                } else if (tripNameString.equals(getString(R.string.trip_b))) {
                    tripFlag = 2;
                    blackTripNameTextView.setText(getString(R.string.odo));
                    blueTripNameTextView.setText(getString(R.string.odo));
                    pinkTripNameTextView.setText(getString(R.string.odo));
                    nowTripValue = ODO;
                } else if (tripNameString.equals(getString(R.string.odo))) {
                    tripFlag = 0;
                    blackTripNameTextView.setText(getString(R.string.trip_a));
                    blueTripNameTextView.setText(getString(R.string.trip_a));
                    pinkTripNameTextView.setText(getString(R.string.trip_a));
                    nowTripValue = tripA;
                }
                if (BluetoothData.settingValue.getUnit() != 0)
                    nowTripValue = CustomUtil.km2mi(nowTripValue);
                blueTripTextView.setText(MathUtil.formatDouble(nowTripValue));
                pinkTripTextView.setText(MathUtil.formatDouble(nowTripValue));
                setTripNum(nowTripValue);
                break;
            case R.id.tv_speed_label://速度类型名称
            case R.id.tv_blue_speed://显示速度
                // The blue page cycles current, average and maximum speed; the pink page shows all
                // three at once.
                switch (currentSpeedMode) {
                    case 0:
                        currentSpeedMode = 1;
                        blueSpeedLabel.setText(getString(R.string.average_speed));
                        blueSpeedTextView.setText(getAverageSpeed());
                        break;
                    case 1:
                        currentSpeedMode = 2;
                        blueSpeedLabel.setText(getString(R.string.max_speed));
                        blueSpeedTextView.setText(getMaxSpeed());
                        break;
                    case 2:
                        currentSpeedMode = 0;
                        blueSpeedLabel.setText(getString(R.string.speed));
                        blueSpeedTextView.setText(formatSpeed(speed));
                        break;
                }
                break;
            case R.id.ll_time://时间显示栏点击
            case R.id.ll_pink_time:
            case R.id.ll_elapsed_time://行驶时间
            case R.id.ll_pink_elapsed_time:
                if (currentTimeMode == 0) {
                    timeLayout.setVisibility(View.GONE);
                    elapsedTimeLayout.setVisibility(View.VISIBLE);
                    pinkTimeLayout.setVisibility(View.GONE);
                    pinkElapsedTimeLayout.setVisibility(View.VISIBLE);
                    currentTimeMode = 1;
                } else {
                    timeLayout.setVisibility(View.VISIBLE);
                    elapsedTimeLayout.setVisibility(View.GONE);
                    pinkTimeLayout.setVisibility(View.VISIBLE);
                    pinkElapsedTimeLayout.setVisibility(View.GONE);
                    currentTimeMode = 0;
                }
                break;
            case R.id.iv_black_set:
            case R.id.iv_blue_set:
            case R.id.rl_pink_set:
                // The settings screen gets mode 0 in show-data mode and the connect mode
                // otherwise. Setting_Changed is set before it opens.
                Intent intent = new Intent(MonitorActivity.this, SettingListActivity.class);
                intent.putExtra("device", device);
                if (isShowDataMode)
                    intent.putExtra("mode", 0);
                else
                    intent.putExtra("mode", connectMode);
                BluetoothData.getInstance().Setting_Changed = true;
                startActivity(intent);

                break;
            case R.id.iv_black_power:
            case R.id.iv_blue_power:
            case R.id.rl_pink_power:
                // The power button only requests power-off. closeController runs when "OK+PIO2:0"
                // arrives with isCloseAction set.
                isCloseAction = true;
                sendMessage("AT+PIO20".getBytes(), false);
                break;
            case R.id.iv_black_man:
            case R.id.iv_blue_man:
            case R.id.iv_pink_man:
                break;
            case R.id.iv_power_off:
            case R.id.iv_blue_power_off:
            case R.id.iv_pink_power_off:
                // Power on. GPS mode starts at once. With a connected controller, mini displays
                // raise the pin directly, while others first read the voltage with isFirst set to
                // tell standby from running. Without a connection the activity closes.
                CustomUtil.showVibrator(this);
                errorLightAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
                if(connectMode == 0){
                    isPowerOn = true;
                    setButton(true);
                    topblackboardLayout.setVisibility(View.GONE);
                    topblueboardLayout.setVisibility(View.GONE);
                    toppinkboardLayout.setVisibility(View.GONE);
                    getData();
                } else {
                    if (mConnected) {
                        receiveTime = 0;
                        if (isMD) {//如果是小屏模式
                            isFirst = false;
                            sendMessage("AT+PIO21".getBytes(), false);
                        } else {
                            isFirst = true;
                            sendMessage("AT+ADC4?".getBytes(), false);
                        }
                    } else {
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * 设置助力档位
     */
    private void setPas() {
        // Shows "--" in show-data mode but still writes pas into the settings and Datainput[1], so
        // the next output frame carries it.
        if (isShowDataMode) {
            blackPasTextView.setText("--");
            bluePasTextView.setText("--");
            pinkPasTextView.setText("--");
        } else {
            blackPasTextView.setText(String.valueOf(pas));
            bluePasTextView.setText(String.valueOf(pas));
            pinkPasTextView.setText(String.valueOf(pas));
        }
        BluetoothData.settingValue.setPasLevels(pas);
        BluetoothData.getInstance().Datainput[1] = pas;
    }

    /**
     * 设置灯光
     */
    private void setLight() {
        // The icons follow Datainput[2], the light bit sent to the controller, not the saved light
        // setting.
        if (BluetoothData.getInstance().Datainput[2] == 1) {
            blackLightImageView.setImageResource(R.drawable.ic_black_light_on);
            blueLightImageView.setImageResource(R.drawable.ic_blue_light_on);
            pinkLightImageView.setImageResource(R.drawable.ic_pink_light_on);
        } else {
            blackLightImageView.setImageResource(R.drawable.ic_black_light_off);
            blueLightImageView.setImageResource(R.drawable.ic_blue_light_off);
            pinkLightImageView.setImageResource(R.drawable.ic_pink_light_off);
        }
    }

    /**
     * 漫步模式下禁用其他按钮
     *
     * @param clickable 按钮是否可点击
     */
    private void setWalkModeButton(boolean clickable) {
        // While walk mode is on, settings, power, light and PAS controls stop taking clicks. The
        // man buttons are left alone because their touch listener has to see the release.
        blackSetImageView.setClickable(clickable);
        blackPowerOnImageView.setClickable(clickable);
        blackLightImageView.setClickable(clickable);
        blackPasDownImageView.setClickable(clickable);
        blackPasUpImageView.setClickable(clickable);
        blueSetImageView.setClickable(clickable);
        bluePowerOnImageView.setClickable(clickable);
        blueLightImageView.setClickable(clickable);
        bluePasDownImageView.setClickable(clickable);
        bluePasUpImageView.setClickable(clickable);
        pinkSetLayout.setClickable(clickable);
        pinkPowerOnLayout.setClickable(clickable);
        pinkLightLayout.setClickable(clickable);
        pinkPasDownImageView.setClickable(clickable);
        pinkPasUpImageView.setClickable(clickable);
    }

    /**
     * 设置蓝牙按钮可用状态
     */
    private void setButton(boolean isEnable) {
        // With isEnable and power on, as in GPS mode, settings and some power and light controls
        // stay clickable while PAS and the man buttons are disabled. In every other case all
        // controls follow isPowerOn.
        if (isEnable && isPowerOn) {
            blackSetImageView.setClickable(true);
            blackManImageView.setClickable(false);
            blackPowerOnImageView.setClickable(true);
            blackLightImageView.setClickable(false);
            blackPasDownImageView.setClickable(false);
            blackPasUpImageView.setClickable(false);
            blueSetImageView.setClickable(true);
            blueManImageView.setClickable(false);
            bluePowerOnImageView.setClickable(true);
            blueLightImageView.setClickable(false);
            bluePasDownImageView.setClickable(false);
            bluePasUpImageView.setClickable(false);
            pinkSetLayout.setClickable(true);
            pinkManImageView.setClickable(false);
            pinkPowerOnLayout.setClickable(false);
            pinkLightLayout.setClickable(true);
            pinkPasDownImageView.setClickable(false);
            pinkPasUpImageView.setClickable(false);
            blackManImageView.setEnabled(false);
            blueManImageView.setEnabled(false);
            pinkManImageView.setEnabled(false);
        } else {
            blackSetImageView.setClickable(isPowerOn);
            blackManImageView.setClickable(isPowerOn);
            blackPowerOnImageView.setClickable(isPowerOn);
            blackLightImageView.setClickable(isPowerOn);
            blackPasDownImageView.setClickable(isPowerOn);
            blackPasUpImageView.setClickable(isPowerOn);
            blueSetImageView.setClickable(isPowerOn);
            blueManImageView.setClickable(isPowerOn);
            bluePowerOnImageView.setClickable(isPowerOn);
            blueLightImageView.setClickable(isPowerOn);
            bluePasDownImageView.setClickable(isPowerOn);
            bluePasUpImageView.setClickable(isPowerOn);
            pinkSetLayout.setClickable(isPowerOn);
            pinkPowerOnLayout.setClickable(isPowerOn);
            pinkManImageView.setClickable(isPowerOn);
            pinkLightLayout.setClickable(isPowerOn);
            pinkPasDownImageView.setClickable(isPowerOn);
            pinkPasUpImageView.setClickable(isPowerOn);
            blackManImageView.setEnabled(isPowerOn);
            blueManImageView.setEnabled(isPowerOn);
            pinkManImageView.setEnabled(isPowerOn);
        }
    }

    private void sendMessage(byte[] data, boolean isRepeat) {
        // Needs a bound service: mBluetoothLeService is null before onServiceConnected and after
        // onDestroy.
        mBluetoothLeService.WriteValue(data, isRepeat);
    }

    /**
     * 根据故障码更改故障灯
     */
    private void setErrorLight(int error_code) {
        // Each code from 1 to 5 shows its own icon on the first page and its own text on the other
        // two pages. Code 0 clears the icons and, in show-data mode, shows the dash_open text.
        // Other codes only clear the icons.
        if (errorLightAnimation == null && isPowerOn)
            errorLightAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha);
        // Code 5 is held back during the grace period of about 6 s after power-on, and the light
        // already shown then stays as it is.
        if (error_code == 5 && lowPowerFlag <= 5) return;
        // Other icons are cleared first. The matching icon is started only if it was not already
        // visible, so its blink animation is not restarted on every frame.
        clearErrorLight(error_code);
        switch (error_code) {
            case 0:
                if (isShowDataMode) {
                    blueErrorTextView.setVisibility(View.VISIBLE);
                    blueErrorTextView.setText(getString(R.string.dash_open));
                    pinkErrorTextView.setVisibility(View.VISIBLE);
                    pinkErrorTextView.setText(getString(R.string.dash_open));
                }
                break;
            case 1:
                ImageView messageErrorImageView = (ImageView) view1.findViewById(R.id.iv_message_error);
                if (messageErrorImageView.getVisibility() == View.INVISIBLE || messageErrorImageView.getVisibility() == View.GONE) {
                    messageErrorImageView.setVisibility(View.VISIBLE);
                    messageErrorImageView.startAnimation(errorLightAnimation);
                }
                blueErrorTextView.setVisibility(View.VISIBLE);
                blueErrorTextView.setText(getString(R.string.message_error));
                pinkErrorTextView.setVisibility(View.VISIBLE);
                pinkErrorTextView.setText(getString(R.string.message_error));
                break;
            case 2:
                ImageView bluetoothErrorImageView = (ImageView) view1.findViewById(R.id.iv_bluetooth_error);
                if (bluetoothErrorImageView.getVisibility() == View.INVISIBLE || bluetoothErrorImageView.getVisibility() == View.GONE) {
                    bluetoothErrorImageView.setVisibility(View.VISIBLE);
                    bluetoothErrorImageView.startAnimation(errorLightAnimation);
                }
                blueErrorTextView.setVisibility(View.VISIBLE);
                blueErrorTextView.setText(getString(R.string.bluetooth_error));
                pinkErrorTextView.setVisibility(View.VISIBLE);
                pinkErrorTextView.setText(getString(R.string.bluetooth_error));
                break;
            case 3:
                ImageView motorErrorImageView = (ImageView) view1.findViewById(R.id.iv_motor_error);
                if (motorErrorImageView.getVisibility() == View.INVISIBLE || motorErrorImageView.getVisibility() == View.GONE) {
                    motorErrorImageView.setVisibility(View.VISIBLE);
                    motorErrorImageView.startAnimation(errorLightAnimation);
                }
                blueErrorTextView.setVisibility(View.VISIBLE);
                blueErrorTextView.setText(getString(R.string.motor_error));
                pinkErrorTextView.setVisibility(View.VISIBLE);
                pinkErrorTextView.setText(getString(R.string.motor_error));
                break;
            case 4:
                ImageView brakeImageView = (ImageView) view1.findViewById(R.id.iv_brake_error);
                if (brakeImageView.getVisibility() == View.INVISIBLE || brakeImageView.getVisibility() == View.GONE) {
                    brakeImageView.setVisibility(View.VISIBLE);
                    brakeImageView.startAnimation(errorLightAnimation);
                }
                blueErrorTextView.setVisibility(View.VISIBLE);
                pinkErrorTextView.setVisibility(View.VISIBLE);
                int protocolType = BluetoothData.settingValue.getContorllerProtocolType();
                // With protocol types 2 and 4 the brake code shows the brake_status text instead
                // of brake_error.
                if (protocolType == 2 || protocolType == 4) {
                    blueErrorTextView.setText(getString(R.string.brake_status));
                    pinkErrorTextView.setText(getString(R.string.brake_status));
                } else {
                    blueErrorTextView.setText(getString(R.string.brake_error));
                    pinkErrorTextView.setText(getString(R.string.brake_error));
                }
                break;
            case 5:
                ImageView batteryErrorImageView = (ImageView) view1.findViewById(R.id.iv_battery_error);
                if (batteryErrorImageView.getVisibility() == View.INVISIBLE || batteryErrorImageView.getVisibility() == View.GONE) {
                    batteryErrorImageView.setVisibility(View.VISIBLE);
                    batteryErrorImageView.startAnimation(errorLightAnimation);
                }
                blueErrorTextView.setVisibility(View.VISIBLE);
                blueErrorTextView.setText(getString(R.string.battery_error));
                pinkErrorTextView.setVisibility(View.VISIBLE);
                pinkErrorTextView.setText(getString(R.string.battery_error));
                break;
            default:
                break;
        }
    }

    /**
     * Hides and stops every error icon except the one for error_code. Code 0 hides all five and
     * unknown codes hide none.
     */
    private void clearErrorLight(int error_code) {
        switch (error_code) {
            case 0:
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_message_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_message_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).clearAnimation();
                break;
            case 1:
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).clearAnimation();
                break;
            case 2:
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_message_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_message_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).clearAnimation();
                break;
            case 3:
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_message_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_message_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).clearAnimation();
                break;
            case 4:
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_message_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_message_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_battery_error)).clearAnimation();
                break;
            case 5:
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_brake_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_bluetooth_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_message_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_message_error)).clearAnimation();
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).setVisibility(View.INVISIBLE);
                ((ImageView) view1.findViewById(R.id.iv_motor_error)).clearAnimation();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Both branches confirm, save the current page, the trips and the settings, then exit the
        // application. Only when a controller is powered on is the power pin dropped first and the
        // exit_notice prompt used.
        if (connectMode == 1 && isPowerOn) {
            DialogUtil.showCustomAlertDialog(this, getString(R.string.exit_notice),
                    getString(R.string.prompt), new DialogUtil.DialogListener() {

                        @Override
                        public void onOk() {
                            if(pageView.getScrollX()==pageView.mScreenWidth*2){
                                SharePreferencesHelper.saveData(MonitorActivity.this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 2);
                            }else if(pageView.getScrollX()==pageView.mScreenWidth){
                                SharePreferencesHelper.saveData(MonitorActivity.this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 1);
                            }else if(pageView.getScrollX()==0){
                                SharePreferencesHelper.saveData(MonitorActivity.this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 0);
                            }
                            try {
                                device.setTripA(String.valueOf(tripA));
                                device.setTripB(String.valueOf(tripB));
                                device.setODO(String.valueOf(ODO));
                                deviceDao.update(device);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            if (connectMode == 1) {
                                stopCounter();
                                sendMessage("AT+PIO20".getBytes(), false);
                            }
                            CustomUtil.saveBluetoothData(MonitorActivity.this, device.getName());
                            BaseApplication.getInstance().exit();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else {
            DialogUtil.showCustomAlertDialog(this, getString(R.string.sure_to_exit),
                    getString(R.string.prompt), new DialogUtil.DialogListener() {

                        @Override
                        public void onOk() {
                            if(pageView.getScrollX()==pageView.mScreenWidth*2){
                                SharePreferencesHelper.saveData(MonitorActivity.this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 2);
                            }else if(pageView.getScrollX()==pageView.mScreenWidth){
                                SharePreferencesHelper.saveData(MonitorActivity.this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 1);
                            }else if(pageView.getScrollX()==0){
                                SharePreferencesHelper.saveData(MonitorActivity.this, "ForceRiderSharedPreferences_v1", "setting_ui_style", 0);
                            }
                            try {
                                device.setTripA(String.valueOf(tripA));
                                device.setTripB(String.valueOf(tripB));
                                device.setODO(String.valueOf(ODO));
                                deviceDao.update(device);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            CustomUtil.saveBluetoothData(MonitorActivity.this, device.getName());
                            BaseApplication.getInstance().exit();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /**
     * 处理蓝牙返回的数据
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the service's broadcasts. A disconnect leads to a reconnect or a return to
            // MainActivity, service discovery marks the link up and sends the first pin command,
            // and data packets are filtered before reaching doWithReceiveData.
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // Disconnects during an update are ignored.
                if (BaseApplication.getInstance().isInUpdate()) return;
                // If the link was not marked up, the code just connects again, with no new
                // timeout.
                if (!mConnected) {
                    mBluetoothLeService.connect(device.getAddress());
                    return;
                }
                mConnected = false;
                // Powered off after baud setup, as after a module reset, the code reconnects
                // without a timeout.
                if (reset_ok && !isPowerOn) {
                    mBluetoothLeService.connect(device.getAddress());
                    return;
                }
                // While powered on, it shows the Bluetooth error once the error animation exists,
                // reconnects, and returns to MainActivity if discovery has not happened within 15
                // s.
                if (isPowerOn) {
                    isReconnect = true;
                    if (null != errorLightAnimation)
                        setErrorLight(2);
                    mBluetoothLeService.connect(device.getAddress());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mConnected) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(MonitorActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        BaseApplication.getInstance().clearActivities();
                                    }
                                });
                            }
                        }
                    }, CONNECT_TIMEOUT);
                } else {
                    // While powered off, a drop within 10 s of the first connection retries with
                    // the same 15 s limit; later drops return to MainActivity at once.
                    if (lastConnectTime > 0 && (System.currentTimeMillis() - lastConnectTime) < 10000) {
                        mBluetoothLeService.connect(device.getAddress());
                        // 蓝牙连接超时提醒
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!mConnected) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(MonitorActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            BaseApplication.getInstance().clearActivities();
                                        }
                                    });
                                }
                            }
                        }, CONNECT_TIMEOUT);// 超时后执行run方法体
                    } else {
                        ToastUtils.ShortTextToast(getApplicationContext(), getString(R.string.disconnected));
                        Intent toMainActivityintent = new Intent(MonitorActivity.this,
                                MainActivity.class);
                        startActivity(toMainActivityintent);
                        BaseApplication.getInstance().clearActivities();
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                if (BaseApplication.getInstance().isInUpdate()) return;
                // Services discovered counts as connected, and only this sets mConnected.
                mConnected = true;
                // First connection: after setup the power pin is raised. Otherwise the dialog
                // closes, the connect time is noted and devices other than mini displays get
                // AT+PIO20, which leaves the pin low until the user presses power.
                if (!isReconnect) {
                    if (reset_ok) {
                        sendMessage("AT+PIO21".getBytes(), false);
                    } else {
                        lastConnectTime = System.currentTimeMillis();
                        stopProgressDialog();
                        ToastUtils.ShortTextToast(getApplicationContext(), getString(R.string.connected));// 连接成功
                        if (!isMD)
                            sendMessage("AT+PIO20".getBytes(), false);
                    }
                } else {
                    // Reconnect: a mini display that reported power on resumes polling directly.
                    // Any other device clears the error light and raises the pin, so the power-on
                    // reply restarts the session.
                    if (isMD && isMDOpen) {
                        receiveFlag = 0;
                        if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
                            BFList.clear();
                            try {
                                getBFDataOfRepeat();
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        } else {
                            getNormalDataOfRepeat();
                        }
                    } else {
                        setErrorLight(0);
                        sendMessage("AT+PIO21".getBytes(), false);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Data is ignored while the application reports fault, BMS or update screens.
                if (BaseApplication.getInstance().isInFault() || BaseApplication.getInstance().isInBMS() || BaseApplication.getInstance().isInUpdate())
                    return;
                byte[] bytes = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                String receive = CustomUtil.byte2hex(bytes);
                Log.e(TAG, receive);
                // Outside protocol 4, packets starting with 00 or ff, and 55 packets that are not
                // 13 bytes, are dropped. Protocol 4 bytes may start with anything because a packet
                // can begin mid-frame.
                if ((receive.startsWith("00") || receive.startsWith("ff") || (receive.startsWith("55") && bytes.length != 13))
                        && BluetoothData.settingValue.getContorllerProtocolType() != 4) return;
                if (CustomUtil.bytetoString(bytes).equals("OK+Col:80")) return;
                // Once more than 12 counted packets have arrived since receiveFlag was last
                // zeroed, a powered device that is not a mini display is put into show-data mode
                // and its poller is stopped, then the packet is handled as usual.
                if (receiveFlag > 12) {//接收次数超过12次
                    if (isPowerOn && !isMD) {
                        if (null != timerTask) {
                            timerTask.cancel();
                            timer.cancel();
                        }
                        setViewByMode(true);
                        isShowDataMode = true;
                        isDashClose = false;
                    }
                    doWithReceiveData(bytes);
                } else {
                    // The empty then-branch means 3a73 status frames are the only packets not
                    // counted.
                    if(bytes.length>2&&(bytes[0]==0x3a&&bytes[1]==0x73));else receiveFlag++;
                    doWithReceiveData(bytes);
                }
            }
        }
    };

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Listens for the four action strings the receiver checks, plus the system ACTION_UUID,
        // which onReceive does not match.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        return intentFilter;
    }

    /**
     * 格式化速度，保留一位小数
     */
    private String formatSpeed(double value) {
        // One decimal place, using the default locale's decimal separator: 7 shows as 7.0.
        DecimalFormat df = new DecimalFormat("0.0");
        return df.format(value);
    }


    /**
     * Walk mode needs a 2 s hold on a man button. ACTION_DOWN schedules longRunnable, and lifting
     * or cancelling removes it. Lifting after walk mode started turns it off again. Returning true
     * consumes every event, so these views never reach onClick.
     */
    private class ManTouchEvent implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A press while walk mode is already on is ignored until release.
                    if (isWalkMode) {
                        break;
                    }
                    touchFlag = 0;
                    isRelease = false;
                    handler.postDelayed(longRunnable, 2000);//长按2秒进入漫步模式
                    break;
                case MotionEvent.ACTION_UP:
                    touchFlag = -1;
                    handler.removeCallbacks(longRunnable);
                    if(isWalkMode) {
                        isRelease = true;
                        CustomUtil.showVibrator(MonitorActivity.this);
                        pageView.setScroller(true);
                        blackManImageView.setImageResource(R.drawable.ic_black_man_off);
                        blueManImageView.setImageResource(R.drawable.ic_blue_man_off);
                        pinkManImageView.setImageResource(R.drawable.ic_pink_man_off);
                        // In GPS mode the walk bit is left alone, since no frames are sent.
                        if (connectMode != 0)
                            BluetoothData.getInstance().Datainput[3] = 0;
                        isWalkMode = false;
                        setWalkModeButton(true);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    touchFlag = -1;
                    handler.removeCallbacks(longRunnable);
                    if(isWalkMode) {
                        isRelease = true;
                        CustomUtil.showVibrator(MonitorActivity.this);
                        pageView.setScroller(true);
                        blackManImageView.setImageResource(R.drawable.ic_black_man_off);
                        blueManImageView.setImageResource(R.drawable.ic_blue_man_off);
                        pinkManImageView.setImageResource(R.drawable.ic_pink_man_off);
                        if (connectMode != 0)
                            BluetoothData.getInstance().Datainput[3] = 0;
                        isWalkMode = false;
                        setWalkModeButton(true);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Runs 2 s after a press. Only if the press is still held does it switch walk mode on, disable
     * the other controls and page swiping, and in Bluetooth mode set the walk bit sent to the
     * controller.
     */
    Runnable longRunnable=new Runnable() {
        @Override
        public void run() {
            if(!isRelease) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomUtil.showVibrator(MonitorActivity.this);
                        isWalkMode = true;
                        setWalkModeButton(false);
                        pageView.setScroller(false);
                        blackManImageView.setImageResource(R.drawable.ic_black_man_on);
                        blueManImageView.setImageResource(R.drawable.ic_blue_man_on);
                        pinkManImageView.setImageResource(R.drawable.ic_pink_man_on);
                        if (connectMode != 0)
                            BluetoothData.getInstance().Datainput[3] = 1;
                    }
                });
            }
        }
    };

    /**
     * 根据蓝牙信息更新数据
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        // Runs on the main thread, so timer and receiver results posted here can touch the views.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case GPS_TICK:
                    errorCode = 0;
                    setViewData();
                    break;
                case DATA_OK:
                    // After 1200 idle frames outside show-data mode, the controller is powered off
                    // as if the user pressed power and the application marks it as an auto close.
                    // Otherwise the frame is drawn.
                    if (autoQuitFlag >= 1200 && !isShowDataMode) {
                        isCloseAction = true;
                        autoQuitFlag = 0;
                        mBluetoothLeService.WriteValue("AT+PIO20".getBytes(),false);
                        BaseApplication.getInstance().setAutoClose(true);
                    } else
                        setViewData();
                    break;
                case MESSAGE_ERROR:
                    setErrorLight(1);
                    if (null != timerTask) {
                        timerTask.cancel();
                        timer.cancel();
                    }
                    break;
                case EXTRA_OPEN:
                    autoQuitFlag = 0;
                    isFirst = false;
                    // The PAS-level reply goes out only on the first status frame of this
                    // activity.
                    if (isFirstConnectMD) {
                        isFirstConnectMD = false;
                        int totalPasLevels = BluetoothData.settingValue.getTotalPasLevels();
                        // The reply copies the incoming frame's check rule. 0x3a ^ 0x73 is 0x49,
                        // so checkByte is the XOR of the first three bytes. For example,
                        // totalPasLevels 5 gives levelByte 0x15 and checkByte 0x5c.
                        // Integer.toHexString does not pad, so both values must lie in 0x10..0xff
                        // or the frame comes out shorter than six bytes.
                        int levelByte = 0x10 ^ totalPasLevels;
                        int checkByte = 0x49 ^ levelByte;
                        String comStr = "3a73" + Integer.toHexString(levelByte) + Integer.toHexString(checkByte) + "0d0a";
                        mBluetoothLeService.WriteValue(CustomUtil.HexString2Bytes(comStr), false);
                    }
                    byte[] bytes = (byte[]) msg.obj;
                    // The low nibble of byte 2 is the PAS level, clamped to maxPas: 0x17 gives 7,
                    // clamped to 5 with five levels.
                    int pasValue = bytes[2] & 0x0F;
                    pas = pasValue > maxPas ? maxPas : pasValue;
                    BluetoothData.settingValue.setPasLevels(pas);
                    BluetoothData.getInstance().Datainput[1] = pas;
                    // Byte 2 is turned into eight binary digits, high bit first. Bit 7 is the
                    // light, bit 6 walk mode and bit 5 power. For 0xa3, "10100011" means light on,
                    // walk off, power on.
                    String binStg = Long.toBinaryString(Long.parseLong(CustomUtil.byteToString(bytes[2]), 16));
                    binStg = MathUtil.intTo8Bin(binStg);
                    if (binStg.charAt(0) == '1') {//灯打开
                        BluetoothData.getInstance().Datainput[2] = 1;
                        blackLightImageView.setImageResource(R.drawable.ic_black_light_on);
                        blueLightImageView.setImageResource(R.drawable.ic_blue_light_on);
                        pinkLightImageView.setImageResource(R.drawable.ic_pink_light_on);
                    } else {
                        BluetoothData.getInstance().Datainput[2] = 0;
                        blackLightImageView.setImageResource(R.drawable.ic_black_light_off);
                        blueLightImageView.setImageResource(R.drawable.ic_blue_light_off);
                        pinkLightImageView.setImageResource(R.drawable.ic_pink_light_off);
                    }
                    if (binStg.charAt(1) == '1') {//漫步模式
                        isWalkMode = true;
                        setWalkModeButton(false);
                        pageView.setScroller(false);
                        blackManImageView.setImageResource(R.drawable.ic_black_man_on);
                        blueManImageView.setImageResource(R.drawable.ic_blue_man_on);
                        pinkManImageView.setImageResource(R.drawable.ic_pink_man_on);
                        blackManImageView.setEnabled(false);
                        blueManImageView.setEnabled(false);
                        pinkManImageView.setEnabled(false);
                        BluetoothData.getInstance().Datainput[3] = 1;
                    } else {
                        isWalkMode = false;
                        setWalkModeButton(true);
                        pageView.setScroller(true);
                        blackManImageView.setImageResource(R.drawable.ic_black_man_off);
                        blueManImageView.setImageResource(R.drawable.ic_blue_man_off);
                        pinkManImageView.setImageResource(R.drawable.ic_pink_man_off);
                        blackManImageView.setEnabled(true);
                        blueManImageView.setEnabled(true);
                        pinkManImageView.setEnabled(true);
                        BluetoothData.getInstance().Datainput[3] = 0;
                    }
                    // Power bit on while off starts a full mini-display session. Power bit off
                    // while on requests power-off, as the button does.
                    if (binStg.charAt(2) == '1') {//电源开启
                        if (!isPowerOn) {
                            topblackboardLayout.setVisibility(View.GONE);
                            topblueboardLayout.setVisibility(View.GONE);
                            toppinkboardLayout.setVisibility(View.GONE);
                            isShowDataMode = false;
                            isPowerOn = true;
                            isMDOpen = true;
                            BaseApplication.getInstance().setAutoClose(false);
                            setButton(false);
                            initDataByMiniDisplay();
                        }
                    } else {
                        if (isPowerOn) {
                            isCloseAction = true;
                            mBluetoothLeService.WriteValue("AT+PIO20".getBytes(),false);
                        }
                    }
                    break;
                // Leaves show-data mode but stays powered. isDashClose makes the next power-on
                // reply keep the counters and chart. The pin command depends on whether the last
                // show-data packet was a short idle one.
                case DASH_CLOSE:
                    autoQuitFlag = 0;
                    setViewByMode(false);
                    isDashClose = true;
                    receiveFlag = 0;
                    isPowerOn = true;
                    BaseApplication.getInstance().setAutoClose(false);
                    if(isShowBF){
                        isShowBF = false;
                        MonitorActivity.this.sendMessage("AT+PIO21".getBytes(), false);
                    }else {
                        MonitorActivity.this.sendMessage("AT+PIO20".getBytes(), false);
                    }
                    break;
                // Redraws only the battery bars and their backgrounds from a BMS reply, without
                // touching trips or the chart.
                case BATTERY_OK:
                    if (isSupportBMS || isSupportUARTBMS) {
                        blueBattery.setBackgroundResource(R.drawable.ic_power_bms);
                        pinkBattery.setBackgroundResource(R.drawable.ic_pink_power_bms);
                        blackBattery.setBackgroundResource(R.drawable.dianchi_empty_bms);
                    } else {
                        blueBattery.setBackgroundResource(R.drawable.ic_power);
                        pinkBattery.setBackgroundResource(R.drawable.ic_pink_power);
                        blackBattery.setBackgroundResource(R.drawable.dianchi_empty);
                    }
                    batteryBar.setProgress(battery);
                    pinkBatteryBar.setProgress(battery);
                    yellowProgressBar.setProgress(battery);
                    break;
            }
        }

    };

    /**
     * 根据模式设置view
     */
    private void setViewByMode(boolean enable) {
        // true enters show-data mode: man, light and PAS controls are disabled, PAS shows "--",
        // the light bit is cleared, and any walk mode or pending long press ends. false restores
        // those controls and the PAS number.
        ImageView dataModeImageView = (ImageView) findViewById(R.id.iv_show_data_mode);
        if(!enable){
            blackManImageView.setClickable(true);
            blackLightImageView.setClickable(true);
            blackPasDownImageView.setClickable(true);
            blackPasUpImageView.setClickable(true);
            blueManImageView.setClickable(true);
            blueLightImageView.setClickable(true);
            bluePasDownImageView.setClickable(true);
            bluePasUpImageView.setClickable(true);
            pinkManImageView.setClickable(true);
            pinkLightLayout.setClickable(true);
            pinkPasDownImageView.setClickable(true);
            pinkPasUpImageView.setClickable(true);
            blackManImageView.setEnabled(true);
            blueManImageView.setEnabled(true);
            pinkManImageView.setEnabled(true);
            blackPasTextView.setText(String.valueOf(pas));
            bluePasTextView.setText(String.valueOf(pas));
            pinkPasTextView.setText(String.valueOf(pas));
            dataModeImageView.setVisibility(View.GONE);
        }else{
            blackManImageView.setClickable(false);
            blackLightImageView.setClickable(false);
            blackPasDownImageView.setClickable(false);
            blackPasUpImageView.setClickable(false);
            blueManImageView.setClickable(false);
            blueLightImageView.setClickable(false);
            bluePasDownImageView.setClickable(false);
            bluePasUpImageView.setClickable(false);
            pinkManImageView.setClickable(false);
            pinkLightLayout.setClickable(false);
            pinkPasDownImageView.setClickable(false);
            pinkPasUpImageView.setClickable(false);
            blackManImageView.setEnabled(false);
            blueManImageView.setEnabled(false);
            pinkManImageView.setEnabled(false);
            blackPasTextView.setText("--");
            bluePasTextView.setText("--");
            pinkPasTextView.setText("--");
            dataModeImageView.setVisibility(View.VISIBLE);
            blueErrorTextView.setVisibility(View.VISIBLE);
            blueErrorTextView.setText(getString(R.string.dash_open));
            pinkErrorTextView.setVisibility(View.VISIBLE);
            pinkErrorTextView.setText(getString(R.string.dash_open));
            BluetoothData.getInstance().Datainput[2] = 0;
            setLight();
            touchFlag = -1;
            handler.removeCallbacks(longRunnable);
            if (isWalkMode) {
                isRelease = true;
                pageView.setScroller(true);
                blackManImageView.setImageResource(R.drawable.ic_black_man_off);
                blueManImageView.setImageResource(R.drawable.ic_blue_man_off);
                pinkManImageView.setImageResource(R.drawable.ic_pink_man_off);
                BluetoothData.getInstance().Datainput[3] = 0;
                isWalkMode = false;
                setWalkModeButton(true);
            }
        }
    }

    private void setValue(JSONArray configParams) throws JSONException {
        SettingValue sv = new SettingValue();
        LinkedHashMap<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
        int currentProtocolType = BluetoothData.settingValue.getContorllerProtocolType();
        int settingProtocolType = 0;
        for (int i = 0; i < configParams.length(); i++) {
            JSONObject jsonObject = configParams.getJSONObject(i);
            int value = Integer.valueOf(jsonObject.getString("CData"));
            switch (Integer.valueOf(jsonObject.getString("ID"))) {
                case 0:
                    sv.setContorllerProtocolType(value);
                    settingProtocolType = value;
                    break;
                case 1:
                    sv.setPasLevels(value);
                    break;
                case 2:
                    sv.setLightStatus(value);
                    break;
                case 3:
                    sv.setWalkMode(value);
                    break;
                case 4:
                    sv.setUnit(value);
                    break;
                case 5:
                    sv.setWheelDiameter(value);
                    break;
                case 6:
                    sv.setSpeedLimit(value);
                    break;
                case 7:
                    sv.setSpeedSensorMagnets(value);
                    break;
                case 8:
                    sv.setCurrentLimit(value / 10.0);
                    break;
                case 9:
                    sv.setStartupAcceleration(value);
                    break;
                case 10:
                    sv.setBatteryVoltage100((value + 0.0) / 10);
                    break;
                case 11:
                    sv.setBatteryVoltage0((value + 0.0) / 10);
                    break;
                case 12:
                    map.put(1, value);
                    break;
                case 13:
                    map.put(2, value);
                    break;
                case 14:
                    map.put(3, value);
                    break;
                case 15:
                    map.put(4, value);
                    break;
                case 16:
                    map.put(5, value);
                    break;
                case 17:
                    map.put(6, value);
                    break;
                case 18:
                    map.put(7, value);
                    break;
                case 19:
                    map.put(8, value);
                    break;
                case 20:
                    map.put(9, value);
                    break;
                case 21:
                    sv.setPedalSensorMagnets(value);
                    break;
                case 22:
                    sv.setPedalPulseDutyCycle(value);
                    break;
                case 23:
                    sv.setStartAfterMagnets(value);
                    break;
                case 24:
                    sv.setThrottleLimitedByPASLevels(value);
                    break;
                case 25:
                    sv.setThrottleMaxSpeed(value);
                    break;
                case 33:
                    sv.setBatteryCapacity(value / 10.0);
                    break;
                case 34:
                    sv.setTotalPasLevels(value);
                    break;
            }
        }
        sv.setLevelLimitHashMap(map);
        BluetoothData.settingValue = sv;
        ToastUtils.TextToast(getApplicationContext(), getString(R.string.import_success));
        if(currentProtocolType == 4 || settingProtocolType == 4){//如果当前协议为4，重新初始化bms等一起蓝牙相关标志位
            Intent toMainActivityintent = new Intent(MonitorActivity.this, MainActivity.class);
            startActivity(toMainActivityintent);
            BaseApplication.getInstance().clearActivities();
        }
    }

    /**
     * Starts a session when a mini-display status frame reports power on. It combines the power-on
     * reply's steps with getBluetoothData's, but always resets the counters, zeroes receiveFlag,
     * and sends five rounds of battery queries with 200 ms pauses on the calling thread before
     * polling starts.
     */
    private void initDataByMiniDisplay() {
        startCounter();
        // 初始化数据
        lowPowerFlag = 0;
        lowPowerTimer = new Timer();
        TimerTask lowPowerTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (lowPowerFlag == 5) {
                    lowPowerFlag = 10;
                    cancel();
                    lowPowerTimer.cancel();
                } else {
                    lowPowerFlag++;
                }
            }
        };
        lowPowerTimer.schedule(lowPowerTimerTask, 1000, 1000);
        setScreen(true);
        updateChart(true);
        mileage = 0;
        dataTotalNum = 0;
        useGPS = true;
        speed = 0;
        setViewData();
        BluetoothData.getInstance().initInput();
        BluetoothData.getInstance().sendOutData();
        BluetoothData.getInstance().mainLoop(0, 0);
        setLight();
        if (null != timer) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        }
        // The battery queries are skipped once a BMS reply has set either support flag.
        for (int i = 0; i < 5; i++) {
            if (!isSupportUARTBMS && !isSupportBMS) {
                sendMessage(CustomUtil.HexString2Bytes("4616010d046e"), false);
                sendMessage(CustomUtil.HexString2Bytes("3a160d010b2f000d0a"), false);
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        receiveFlag = 0;
        if (BluetoothData.settingValue.getContorllerProtocolType() == 4) {
            BFList.clear();
            try {
                getBFDataOfRepeat();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            getNormalDataOfRepeat();
        }
        saveData();
    }
}
