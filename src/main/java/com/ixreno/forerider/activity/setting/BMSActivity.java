/*
 * Reads battery-management data over a Bluetooth LE link and shows it as two lists, a warning
 * banner and per-cell voltage bars. On start, a timer sends a probe in the 0x46 0x16 request
 * format every 400 ms. A reply with header 0x47 0x16 selects that protocol; five probes without
 * one fall back to the 0x3a 0x16 format. getData then rebuilds the lists and a single background
 * thread sends one request after another, each followed by a 200 ms pause. Replies arrive through
 * the broadcast receiver, which reassembles split frames, decodes them by type code and writes the
 * text into fixed list positions before refreshing the adapters.
 */
package com.ixreno.forerider.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixreno.forerider.ViewUtil.VerticalProgressBar;
import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.adapter.BMSMessageAdapter;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.model.BMSMessage;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.MathUtil;
import com.ixreno.forerider.util.ToastUtils;
import com.ixreno.foreriderPro.R;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BMSActivity extends BaseAppActivity {
    private PullToRefreshScrollView mPullRefreshScrollView;
    private static final String TAG = BMSActivity.class.getSimpleName();
    /**
     * Message code that makes the main-thread handler call getData(false); the timer thread uses
     * it because it cannot touch views.
     */
    private static final int TO_GET_DATA = 1;
    private ListView infoListView, batteryListView;
    private LinearLayout warningLayout, cellsInfoLayout, cellsLayout, batteryLayout;
    private TextView warningTextView;
    private List<BMSMessage> messageList, infoList;
    private List<Boolean> warningIndex;
    private BMSMessageAdapter adapter, batteryAdapter;
    /**
     * One worker thread, so a whole request sequence is sent in order and a second sequence queues
     * behind the first instead of interleaving.
     */
    private final ExecutorService singleTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Cells filled so far from 0x24 and 0x25 replies; reset at the start of each load and shown in
     * item 8.
     */
    private int numOfCellscount = 0;
    /**
     * The two limits map a cell voltage onto the 0–100 progress bar in addView.
     */
    private double MAX_CELL_VALUE = 4.2; //单体电压上限
    private double MIN_CELL_VALUE = 2.8; //单体电压下限
	/**
	 * Probe ticks since the last 0x47 0x16 reply; the probe timer gives up once this exceeds 4.
	 */
	private int notReceiveTimeUart = 0;
	/**
	 * Requests sent since the last 0x3a 0x16 reply; getBMSMessage closes the screen once this
	 * exceeds 4.
	 */
	private int notReceiveTimeBms = 0;
	/**
	 * Set from the header of each reply and read by the timer, the worker thread and the decoder
	 * to pick frame layout and request format.
	 */
	private boolean isUartBMS = false;
    /**
     * Bytes of a frame that is shorter than its length field says; the next notification is
     * appended to it.
     */
    private byte[] tempByteArray = null;
    /**
     * Set only by a warning reply, to whether the high warning byte is nonzero.
     */
    private boolean isHasError = false;

    @Override
    protected void onCreateEqually(Bundle savedInstanceState) throws Exception {
        setLeftMenu(getString(R.string.setting_back_title));
        setCustomContentView(R.layout.ui_setting_bms);

        // Registered before any request is sent so no reply is missed; it is unregistered in
        // onDestroy.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        bindViews();
    }

    @Override
    protected void onResume() {
        // The flag is cleared only in onDestroy, so it stays set while the screen is paused.
        BaseApplication.getInstance().setInBMS(true);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        BaseApplication.getInstance().setInBMS(false);
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void bindViews() {
        mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // A pull reloads with the protocol found earlier; the probe is not repeated.
                getData(true);
            }
        });

        warningLayout = (LinearLayout) findViewById(R.id.ll_warning);
        warningTextView = (TextView) findViewById(R.id.tv_warning);

        // 列表
        infoListView = (ListView) findViewById(R.id.bms_info_list);
        cellsInfoLayout = (LinearLayout) findViewById(R.id.cell_info_layout);
        cellsLayout = (LinearLayout) findViewById(R.id.ll_cells);

        batteryLayout = (LinearLayout) findViewById(R.id.ll_battery_info);
        batteryListView = (ListView) findViewById(R.id.battery_info_list);

        //信息列表
        String[] titles = getResources().getStringArray(R.array.uart_bms_text_array);
        // These UART titles only fill the screen until getData replaces both lists with the titles
        // for the detected protocol.
        messageList = new ArrayList<BMSMessage>();
        for (int i = 0; i < titles.length; i++) {
            BMSMessage message = new BMSMessage();
            message.setMessageName(titles[i]);
            message.setMessageValue("");
            messageList.add(message);
        }
        adapter = new BMSMessageAdapter(this, messageList);
        infoListView.setAdapter(adapter);
        CustomUtil.setListViewHeightBasedOnChildren(infoListView);

        String[] batteryTitles = getResources().getStringArray(R.array.uart_battery_text_array);
        infoList = new ArrayList<BMSMessage>();
        for (int i = 0; i < batteryTitles.length; i++) {
            BMSMessage message = new BMSMessage();
            message.setMessageName(batteryTitles[i]);
            message.setMessageValue("");
            infoList.add(message);
        }
        batteryAdapter = new BMSMessageAdapter(this, infoList);
        batteryListView.setAdapter(batteryAdapter);
        CustomUtil.setListViewHeightBasedOnChildren(batteryListView);

        // The dialog stays up until the last reply of a sequence, 0x23 or the cell voltages, is
        // handled.
        startProgressDialog(getString(R.string.loading));
        checkProtocal();
    }

    /**
     * Must run on the main thread, since it changes visibility and swaps adapters before starting
     * the request sequence.
     */
    private void getData(boolean isRefresh) {
        if (isRefresh) {
            // These values are cleared on the list that is about to be replaced.
            for (int i = 0; i < messageList.size(); i++) {
                messageList.get(i).setMessageValue("");
            }
        }
        String[] titles;
        if (isUartBMS) {
            cellsInfoLayout.setVisibility(View.GONE);
            batteryLayout.setVisibility(View.VISIBLE);
            titles = getResources().getStringArray(R.array.uart_bms_text_array);
        } else {
            batteryLayout.setVisibility(View.GONE);
            titles = getResources().getStringArray(R.array.bms_text_array);
        }
        // A new list with empty values: getBMSMessage keeps retrying a position while its value is
        // still empty.
        messageList = new ArrayList<BMSMessage>();
        for (int i = 0; i < titles.length; i++) {
            BMSMessage message = new BMSMessage();
            message.setMessageName(titles[i]);
            message.setMessageValue("");
            messageList.add(message);
        }
        adapter = new BMSMessageAdapter(this, messageList);
        infoListView.setAdapter(adapter);
        CustomUtil.setListViewHeightBasedOnChildren(infoListView);

        if (isUartBMS) {
            String[] batteryTitles = getResources().getStringArray(R.array.uart_battery_text_array);
            infoList = new ArrayList<>();
            for (int i = 0; i < batteryTitles.length; i++) {
                BMSMessage message = new BMSMessage();
                message.setMessageName(batteryTitles[i]);
                message.setMessageValue("");
                infoList.add(message);
            }
            batteryAdapter = new BMSMessageAdapter(this, infoList);
            batteryListView.setAdapter(batteryAdapter);
            CustomUtil.setListViewHeightBasedOnChildren(batteryListView);
        }

        // The request sequence starts only after the lists exist, because replies are written by
        // index into them.
        if (isUartBMS) {
            getUartBMS();
        } else {
            getBMS();
        }
    }

    /**
     * The task runs on the timer thread; it stops on its first run after a UART reply has set
     * isUartBMS.
     */
    private void checkProtocal() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isUartBMS) {
                    this.cancel();
                    timer.cancel();
                } else {
                    // Probe with type 0x00; its UART reply is what starts the data load in
                    // doWithReceiveData.
                    getUARTBMSMessage(0x00, 0x04, -1);
                    notReceiveTimeUart++;
                    // The fifth unanswered tick ends probing, about two seconds after start.
                    if (notReceiveTimeUart > 4) {
                        this.cancel();
                        timer.cancel();
                        isUartBMS = false;

                        handler.sendEmptyMessage(TO_GET_DATA);
                    }
                }
            }
        }, 0, 400);
    }

    /**
     * Sends each UART request once. The third argument is not used by getUARTBMSMessage; it
     * matches the list index the reply fills.
     */
    private void getUartBMS() {
        numOfCellscount = 0;
        singleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getUARTBMSMessage(0x10, 0x04, 0);     //total voltage
                getUARTBMSMessage(0x0f, 0x04, 1);     //total current
                getUARTBMSMessage(0x0d, 0x04, 2);     //soc
                getUARTBMSMessage(0x09, 0x04, 3);     //回滚电压

                getUARTBMSMessage(0x0a, 0x02, 4);
				getUARTBMSMessage(0x17, 0x04, 5);     //实时循环计数
				getUARTBMSMessage(0x0e, 0x04, 6);     //healthy
				getUARTBMSMessage(0x08, 0x02, 7);     //temp

				// Warning reply fills the banner, not a list item.
				getUARTBMSMessage(0x16, 0x04, -1);    //warning

                getUARTBMSMessage(0x18, 0x04, 0);     //BMSID
                getUARTBMSMessage(0x19, 0x04, 1);     //hardware
                getUARTBMSMessage(0x1b, 0x04, 2);     //start Date
                getUARTBMSMessage(0x1c, 0x04, 3);     //inspect date
                getUARTBMSMessage(0x1d, 0x06, 4);     //software
                getUARTBMSMessage(0x20, 0x0c, 5);     //original producer
                getUARTBMSMessage(0x21, 0x0c, 6);     //product model
                getUARTBMSMessage(0x22, 0x0c, 7);     //produce date
                getUARTBMSMessage(0x23, 0x0c, 8);     //production batch num
            }
        });
    }

    /**
     * Each request here is retried until its list slot is filled; the two cell-voltage requests
     * use -1, so each is sent four times.
     */
    private void getBMS() {
        numOfCellscount = 0;
        singleTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getBMSMessage(0x10, 0x01, 0x0b, 0);     //total voltage
                getBMSMessage(0x0f, 0x01, 0x0b, 1);     //total current
                getBMSMessage(0x0d, 0x01, 0x00, 2);     //soc
                getBMSMessage(0x09, 0x01, 0x0b, 3);     //回滚电压
                getBMSMessage(0x0a, 0x01, 0x00, 4);
				getBMSMessage(0x17, 0x01, 0x0b, 5);     //实时循环计数
                getBMSMessage(0x47, 0x01, 0x00, 6);     //healthy
                getBMSMessage(0x08, 0x01, 0x0b, 7);     //temp
                getBMSMessage(0x24, 0x01, 0x00, -1);     //cell voltage
                getBMSMessage(0x25, 0x01, 0x00, -1);     //cell voltage
            }
        });
    }

    /**
     * Runs on the main thread, so reply decoding can update views directly.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                ToastUtils.TextToast(getApplicationContext(), getString(R.string.disconnected));
                finish();
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] txValue = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");

                String receivedData = CustomUtil.byte2hex(txValue);
                Log.d(TAG, receivedData);

                doWithReceiveData(txValue);
            }
        }
    };

    /**
     * Created while the activity is built on the main thread, so messages from the timer are
     * handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			if (msg.what == TO_GET_DATA) {
				getData(false);
			}
        }
    };

    /**
     * Decodes one reply frame, possibly joined with a stored fragment, and writes the value into
     * the item its type code selects.
     */
    private void doWithReceiveData(byte[] data) {
        byte[] receivedData = data;

        // 拼接上一次未收完的数据
        if (tempByteArray != null) {
            // Joins the stored fragment ahead of the new bytes so the header check sees the frame
            // start.
            receivedData = new byte[tempByteArray.length + data.length];
            System.arraycopy(tempByteArray, 0, receivedData, 0, tempByteArray.length);
            System.arraycopy(data, 0, receivedData, tempByteArray.length, data.length);
        }

        CustomUtil.byte2hex(receivedData);

        // Eight bytes is the smallest input read past this point; shorter input is not decoded.
        if (receivedData.length < 8) {
            return;
        }

        String value = "";
        byte type = 0x00;
        byte dataLength = 0x00;
		// Legacy frame: [2] type, [3] payload length, 16-bit value little-endian in [4] and [5].
		if (receivedData[0] == 0x3a && receivedData[1] == 0x16) {
			notReceiveTimeBms = 0;
			isUartBMS = false;
			dataLength = receivedData[3];
			// With a length byte of 4, at least 8 bytes are needed; fewer are kept as a fragment.
			if (receivedData.length < dataLength + 4) {
				tempByteArray = receivedData;
				return;
			} else {
				tempByteArray = null;
			}
			// Bytes 0x2c 0x01 in [4] and [5] give "012c", which parses to 300.
			value = CustomUtil.byteToString(receivedData[5]) + CustomUtil.byteToString(receivedData[4]);
			type = receivedData[2];
		} else if (receivedData[0] == 0x47 && receivedData[1] == 0x16) {
			notReceiveTimeUart = 0;
			isUartBMS = true;

			dataLength = receivedData[4];
			type = receivedData[3];

			// Type 0x00 answers the probe, so loading starts in this protocol and nothing else is
			// decoded.
			if (type == 0x00) {
				handler.sendEmptyMessage(TO_GET_DATA);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getData(false);
					}
				});
				return;
			}

			// The payload runs from [5] to [dataLength + 4].
			if (receivedData.length < dataLength + 5) {
				tempByteArray = receivedData;
				return;
			} else {
				tempByteArray = null;
			}
			// Reads the payload last byte first; payload 01 02 03 04 gives "04030201".
			value = getHexData(receivedData, dataLength, false);
			Log.d(TAG, value);
		}

        //判断返回的数据 赋值给相应的Item
		switch (type) {

			//以下信息为   监控信息
			case 0x08:
				//温度
				if (Integer.valueOf(value, 16) > 2731) {
					// Raw values above 2731 are offset before scaling: 3000 gives (3000 - 2731) /
					// 10 = 26.9; 250 gives 25.0.
					double temperatureValue = Integer.valueOf(value, 16) - 2731;
					temperatureValue = temperatureValue / 10;
					messageList.get(7).setMessageValue(MathUtil.formatDouble(temperatureValue));
				} else {
					double temperatureValue = Integer.valueOf(value, 16);
					temperatureValue = temperatureValue / 10;
					messageList.get(7).setMessageValue(MathUtil.formatDouble(temperatureValue));
				}
				break;
			case 0x0a:
				//负数时要取反码 +1
				int current = Integer.valueOf(value, 16);
				// Bit 15 set means a negative 16-bit value; the complement below yields its
				// magnitude.
				if ((current & 0x8000) != 0) {
					// For 0xFFFF, ~current keeps 0 in its low 16 bits, the char cast keeps those,
					// +1 gives 1, shown as 0.001.
					double realCurrent = (char) ~current + 1;
					realCurrent = realCurrent / 1000;
					messageList.get(4).setMessageValue(MathUtil.formatThreeDouble(realCurrent));
				} else {
					double realCurrent = current;
					realCurrent = realCurrent / 1000;
					messageList.get(4).setMessageValue(MathUtil.formatThreeDouble(realCurrent));
				}
				break;
			case 0x17:
				//循环次数
				messageList.get(5).setMessageValue("" + Integer.valueOf(value, 16));
				break;
			case 0x47:
				//健康状态 0.0无效
				messageList.get(6).setMessageValue("" + Integer.valueOf(value, 16));
				break;
			case 0x0e:
				messageList.get(6).setMessageValue("" + Integer.valueOf(value, 16));
				break;
			case 0x0d:
				//SOC , 转化成10进制
				messageList.get(2).setMessageValue("" + Integer.valueOf(value, 16));
				break;
			case 0x0f:
				// Parsed as unsigned, with no sign handling, then divided by 1000.
				double totalCurrent = Integer.valueOf(value, 16);
				totalCurrent = totalCurrent / 1000;
				messageList.get(1).setMessageValue(MathUtil.formatThreeDouble(totalCurrent));
				break;
			case 0x10:
				//总电压
				double realTotalVoltage = Integer.valueOf(value, 16);
				// Raw 0xCE4 is 3300, shown as 3.300.
				realTotalVoltage = realTotalVoltage / 1000;
				messageList.get(0).setMessageValue(MathUtil.formatThreeDouble(realTotalVoltage));
				break;
			case 0x09:
				double backVoltage = Integer.valueOf(value, 16);
				backVoltage = backVoltage / 1000;
				messageList.get(3).setMessageValue(MathUtil.formatThreeDouble(backVoltage));
				break;

			//以下信息为   warning信息
			case 0x16:
				//warning信息
				String high = CustomUtil.byteToString(receivedData[6]);
				// The warning bytes are read at fixed offsets [6] and [7] for both frame formats.
				String low = CustomUtil.byteToString(receivedData[7]);
				// Set from the high byte, while only the low byte selects warning texts.
				isHasError = Integer.valueOf(high, 16) != 0;

				// The ninth bit keeps toBinaryString from dropping leading zeros, so index i is bit
				// 7 - i. A low byte of 0x05 gives "00000101" and selects warningArray[5] and [7].
				String warningBits = Integer.toBinaryString(Integer.valueOf(low, 16) | 0x100).substring(1);

				// Rebuilt on each warning reply with one flag per bit, most significant bit first.
				this.warningIndex = new ArrayList<Boolean>();
				String warning = "";
				String[] warningArray = getResources().getStringArray(R.array.warning_text_array);
				for (int i = 0; i < warningBits.length(); i++) {
					if (warningBits.charAt(i) == '1') {
						this.warningIndex.add(i, true);
						warningLayout.setVisibility(View.VISIBLE);
						// The banner is shown as soon as any bit is set; texts are joined with
						// commas, trimmed below.
						warning = warning + warningArray[i] + ",";
					} else {
						this.warningIndex.add(i, false);
					}
				}

				// A reply with no bits set hides the earlier warning.
				if (warning.length() > 0) {
					warningTextView.setText(warning.substring(0, warning.length() - 1));
				} else {
					warningLayout.setVisibility(View.GONE);
				}
				break;


			//以下信息为  电池管理信息
			case 0x18:
				//BMSID
				double bmsId = Integer.valueOf(value, 16);
				// Raw 12345 is shown as 12.345.
				bmsId = bmsId / 1000;
				infoList.get(0).setMessageValue(MathUtil.formatThreeDouble(bmsId));
				break;
			case 0x19:
				//硬件版本号
				double BMSHardwareVersion = Integer.valueOf(value, 16);
				BMSHardwareVersion = BMSHardwareVersion / 1000;
				infoList.get(1).setMessageValue(MathUtil.formatThreeDouble(BMSHardwareVersion));
				break;
			case 0x1b:  //startDate
				// Each byte is turned into its decimal value; the year gets the prefix "20", and
				// month and day are not zero-padded.
				String year = "20" + Integer.valueOf(CustomUtil.byteToString(receivedData[5]), 16);
				String month = "" + Integer.valueOf(CustomUtil.byteToString(receivedData[6]), 16);
				String day = "" + Integer.valueOf(CustomUtil.byteToString(receivedData[7]), 16);
				infoList.get(2).setMessageValue(year + "-" + month + "-" + day);
				break;
			case 0x1c:
				//inspectDate
				String date = getHexData(receivedData, 4, true);
				// Four payload bytes in received order as hex digits, shown as they are.
				infoList.get(3).setMessageValue(date);
				break;
			case 0x1d:
				//版本号
				break;
			case 0x20:
				//原始制造商
				Log.d(TAG, getHexData(receivedData, dataLength, true));
				// Payload bytes in received order are joined as hex and passed to
				// MathUtil.convertHexToString.
				String producer = MathUtil.convertHexToString(getHexData(receivedData, dataLength, true));
				infoList.get(4).setMessageValue(producer);
				break;
			case 0x21:
				//产品型号
				String productModel = MathUtil.convertHexToString(getHexData(receivedData, dataLength, true));
				infoList.get(5).setMessageValue(productModel);
				break;
			case 0x22:
				//生产日期
				String produceDate = MathUtil.convertHexToString(getHexData(receivedData, dataLength, true));
				infoList.get(6).setMessageValue(produceDate);
				break;
			case 0x23:
				// 生产批号
				String batchNum = MathUtil.convertHexToString(getHexData(receivedData, dataLength, true));
				infoList.get(7).setMessageValue(batchNum);
				// 0x23 is the last request of the UART sequence, so its reply ends loading.
				stopProgressDialog();
				mPullRefreshScrollView.onRefreshComplete();
				break;

			case 0x24:
				//单体电压    从第九条开始是单体电压
				int cellCount = dataLength / 2;
				// Items 0–7 are readings and 8 is the cell count, so cells start at 9.
				int cellPosition = 9;
				// Steps two payload bytes per cell; a length byte of 6 gives three cells, written
				// to items 9, 10 and 11.
				for (int i = 0; i <= dataLength && cellPosition < cellCount + 9; i = i + 2, cellPosition++) {
					String cellInfos;
					if (isUartBMS) {
						// Cell voltage is little-endian; UART payload starts one byte later than
						// legacy.
						cellInfos = CustomUtil.byteToString(receivedData[i + 6]) + CustomUtil.byteToString(receivedData[i + 5]);
					} else {
						cellInfos = CustomUtil.byteToString(receivedData[i + 5]) + CustomUtil.byteToString(receivedData[i + 4]);
						Log.e("cellInfos", cellInfos);
					}

					// Allows at most seven cells, items 9–15, from this reply type.
					if (cellPosition == 16) {
						break;
					}

					// getBMS sends this request four times; filled slots are skipped so repeats
					// neither overwrite nor recount.
					if (!messageList.get(cellPosition).getMessageValue().equals("")) {
						continue;
					}

					messageList.get(cellPosition).setMessageValue("" + Integer.valueOf(cellInfos, 16));
					numOfCellscount++;
				}
				break;

			case 0x25:
				//单体电压
				if (numOfCellscount > 7) {
					// Once more than seven cells are counted, later copies of this reply return
					// here without a list refresh.
					return;
				}

				// The second batch continues after the cells from 0x24 and stops at the end of the
				// list, which the first reply trims to the cells read.
				int currentPosition = 9 + numOfCellscount;
				cellCount = dataLength / 2;
				// After seven cells from 0x24, numOfCellscount 7 and length byte 6 give items
				// 16–18 and position 19.
				int position = currentPosition + cellCount;

				for (int i = 0; i <= dataLength && currentPosition < position; i = i + 2) {
					String cellInfos;
					if (isUartBMS) {
						cellInfos = CustomUtil.byteToString(receivedData[i + 8]) + CustomUtil.byteToString(receivedData[i + 7]) +
								CustomUtil.byteToString(receivedData[i + 6]) + CustomUtil.byteToString(receivedData[i + 5]);
					} else {
						cellInfos = CustomUtil.byteToString(receivedData[i + 5]) + CustomUtil.byteToString(receivedData[i + 4]);
						Log.e("cellInfos", cellInfos);
					}

					// Stops at the end of the list, which a previous 0x25 reply may have trimmed.
					if (currentPosition >= messageList.size()) {
						break;
					}
					if (!messageList.get(currentPosition).getMessageValue().equals("")) {
						currentPosition++;
						continue;
					}

					messageList.get(currentPosition).setMessageValue("" + Integer.valueOf(cellInfos, 16));
					currentPosition++;
					numOfCellscount++;
				}

				// Item 8 shows how many cells were filled from both replies.
				messageList.get(8).setMessageValue(String.valueOf(numOfCellscount));

				// Drops title slots past the last cell so addView draws no bars for cells that
				// were not sent.
				for (int i = messageList.size() - 1; i >= position; i--) {
					messageList.remove(i);
				}

				// Redraws all cell bars from item 9 to the end on each accepted 0x25 reply.
				addView();
				break;
		}

        // Every decoded reply refreshes the lists, since values were set on the list items in
        // place.
        adapter.notifyDataSetChanged();

        if (batteryAdapter != null) {
            batteryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Connected and services-discovered are not added here, so their branches in the receiver
     * never run.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("android.bluetooth.device.action.UUID");
        return intentFilter;
    }

    /**
     * Builds one bar per cell from item 9 on; the values must already be numeric strings in
     * millivolts.
     */
    private void addView() {
        cellsInfoLayout.setVisibility(View.VISIBLE);
        cellsLayout.removeAllViews();

        for (int i = 9; i < messageList.size(); i++) {
            BMSMessage message = messageList.get(i);
            // Stored values are millivolts; 3500 becomes 3.5 V.
            double cellValue = Double.valueOf(message.getMessageValue()) / 1000;
            int vertivalValue;

            if (cellValue < MIN_CELL_VALUE) {
                vertivalValue = 0;
            } else {
                // Percentage between the limits: 3.5 V gives 0.7 / 0.014 = 50; values above 4.2 V
                // give more than 100.
                vertivalValue = (int) ((cellValue - MIN_CELL_VALUE) / ((MAX_CELL_VALUE - MIN_CELL_VALUE) / 100.0));
            }

            View layout = LayoutInflater.from(this).inflate(R.layout.ui_setting_cells_layout, null);
            TextView tvCellValue = (TextView) layout.findViewById(R.id.tv_cell_value);
            TextView tvCellName = (TextView) layout.findViewById(R.id.tv_cell_name);
            VerticalProgressBar vpbCellValue = (VerticalProgressBar) layout.findViewById(R.id.pb_cell);

            tvCellValue.setText(MathUtil.formatThreeDouble(cellValue) + "V");
            tvCellName.setText(message.getMessageName());
            vpbCellValue.setProgress(vertivalValue);
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so spacing is not scaled to screen density.
            ll.setMargins(50, 0, 50, 0);
            layout.setLayoutParams(ll);

            cellsLayout.addView(layout);
        }
        // The cell bars end loading in the legacy path, as reply 0x23 does in UART.
        stopProgressDialog();
        mPullRefreshScrollView.onRefreshComplete();
    }

    /**
     * Reads dataLength payload bytes from index 5 as hex. With true they keep received order; with
     * false they are read last byte first, giving a little-endian value.
     */
    private String getHexData(byte[] receivedData, int dataLength, boolean isNeedReverse) {
        StringBuilder hexStr = new StringBuilder();
        if (isNeedReverse) {
            for (int i = 5; i < dataLength + 5; i++) {
                hexStr.append(CustomUtil.byteToString(receivedData[i]));
            }
        } else {
            for (int i = dataLength + 4; i > 4; i--) {
                hexStr.append(CustomUtil.byteToString(receivedData[i]));
            }
        }
        return hexStr.toString();
    }

    /**
     * Sends one legacy request up to four times, 200 ms apart, until the reply fills item
     * position; with a negative position all four are sent.
     */
    private void getBMSMessage(int cmd, int size, int data, int position) {
        try {
            // 22 is the 0x16 header byte: cmd 0x10, size 1, data 0x0b give 50, sent as low byte
            // 0x32, high byte 0x00.
            int CHECK_SUM = cmd + 22 + size + data;
            byte[] send = new byte[9];

            int tryToSend = 0;
            // The slot check reads the current messageList, so a reply that arrives during the
            // pause ends the retries.
            while (tryToSend < 4 && (position < 0 || messageList.get(position).getMessageValue().equals(""))) {
                tryToSend++;
                send[0] = 0x3a;
                send[1] = 0x16;
                send[2] = (byte) cmd;
                send[3] = (byte) size;
                send[4] = (byte) data;
                send[5] = (byte) (CHECK_SUM & 0xff);
                send[6] = (byte) (CHECK_SUM >>> 8);
                send[7] = 0x0d;
                send[8] = 0x0a;

				// Counts every send; only a legacy reply resets it, so five sends in a row without
				// one trigger the close below.
				notReceiveTimeBms++;
				if (MonitorActivity.mBluetoothLeService != null) {
					MonitorActivity.mBluetoothLeService.WriteValue(send, false);
				} else {
					stopProgressDialog();
					ToastUtils.TextToast(getApplicationContext(), getString(R.string.disconnected));
					finish();
				}

				// The loop keeps running after finish until the slot fills or four tries are used.
				if (notReceiveTimeBms > 4) {
					ToastUtils.ShortTextToast(getApplicationContext(), getString(R.string.no_support_bms_fuc));
					stopProgressDialog();
					finish();
				}
                // The pause gives the reply time to arrive before the slot is checked again.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends one UART request; only cmd and size go into the frame, and the data argument is
     * ignored.
     */
    private void getUARTBMSMessage(int cmd, int size, int data) {
        byte[] send = new byte[6];
        send[0] = 0x46;
        send[1] = 0x16;
        send[2] = 0x01;
        send[3] = (byte) cmd;
        send[4] = (byte) size;
        // Low byte of the sum of the five bytes: 0x46 + 0x16 + 0x01 + 0x10 + 0x04 gives 0x71.
        send[5] = (byte) (send[0] + send[1] + send[2] + send[3] + send[4]);

        if (MonitorActivity.mBluetoothLeService != null) {
            MonitorActivity.mBluetoothLeService.WriteValue(send, false);
        } else {
            stopProgressDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.TextToast(getApplicationContext(), getString(R.string.disconnected));
                    finish();
                }
            });
        }

        // The pause spaces requests 200 ms apart on the worker thread, or paces the probe timer.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
