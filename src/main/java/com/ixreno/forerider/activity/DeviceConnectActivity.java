/*
 * Password screen for a scanned device before the monitor opens. The Device comes in as a
 * serializable intent extra and prefills the password field and remember box. A remembered device
 * tries to connect at once from onResume. connect checks the typed text against a code computed
 * from the device name. On a match it saves the password, remember choice and link time through
 * the Dao, then starts MonitorActivity with connect mode 1 and closes this screen.
 */
package com.ixreno.forerider.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixreno.forerider.base.BaseActivty;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.bean.Device;
import com.ixreno.forerider.db.TableUtil;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.ToastUtils;
import com.ixreno.foreriderPro.R;
import com.j256.ormlite.dao.Dao;

import java.text.DecimalFormat;

public class DeviceConnectActivity extends BaseActivty implements OnClickListener {

	private static final String TAG = DeviceConnectActivity.class.getSimpleName();
	private Dao<Device, Integer> deviceDao;
	private Device device;
	private CheckBox rememberBox;
	private EditText passwordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_connect);
		deviceDao = getHelper().getDao();
		device =  (Device) getIntent().getSerializableExtra("device");
		initWidgets();
		// GPS mode goes off here, while MainActivity's offline button turns it on.
		BaseApplication.getInstance().setGPSmode(false);
	}

	private void initWidgets() {
		TextView titleTextView = (TextView) findViewById(R.id.tv_title);
		titleTextView.setText(getString(R.string.enter_password)+" "+device.getName());
		TextView backTextView = (TextView) findViewById(R.id.tv_back);
		backTextView.setOnClickListener(this);
		TextView connectTextView = (TextView) findViewById(R.id.tv_connect);
		connectTextView.setOnClickListener(this);
		passwordEditText = (EditText) findViewById(R.id.et_password);
		passwordEditText.setText(device.getPassword());
		// Puts the cursor after the prefilled password.
		passwordEditText.setSelection(passwordEditText.getText().length());
		rememberBox = (CheckBox) findViewById(R.id.cb_remember);
		rememberBox.setChecked(device.isRemember());
		TextView forgetTextView = (TextView) findViewById(R.id.tv_forget_password);
		forgetTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		forgetTextView.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
        // Runs before super.onResume. A remembered device skips the form, and because connect
        // calls finish on success, the screen closes straight away; a wrong stored password only
        // shows a toast.
        if (device.isRemember()){
        	connect();
        }
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.tv_connect:
			connect();
			break;
		case R.id.tv_forget_password:
			intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("url", "http://shop.example/home/online-store/retrieve-password/");
			startActivity(intent);
			break;
		}
	}

    private void connect() {
	    try {
			// Nothing is saved unless the password matches. Any exception, such as a device name
			// shorter than four characters or a failing database update, is only logged, and the
			// screen stays open.
			if (checkPassword()) {
				device.setPassword(passwordEditText.getText().toString().trim());
				device.setRemember(rememberBox.isChecked());
				device.setLastLinkTime(CustomUtil.getDate());
				TableUtil.update(deviceDao, device);
				Intent intent = new Intent(this, MonitorActivity.class);
				// The offline demo path in MainActivity sends 0 here instead.
				intent.putExtra("CONNECT_MODE", 1);
				intent.putExtra("device",device);
				startActivity(intent);
				finish();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
    }

	// The expected password is derived from the last four characters of the device name.
	private boolean checkPassword() throws Exception {
	    // A name shorter than four characters makes substring throw, and connect catches and logs
	    // that.
	    String namePass=device.getName().substring(device.getName().length()-4);
		String password;
		   byte[] nameBytes=namePass.getBytes(); 
		   // Multiplies the four byte values, using 255 minus the second one. The modulo keeps at
		   // most the last six digits.
		   int code=(  (nameBytes[0] )  *(255-  nameBytes[1]) *  ( nameBytes[2]  ) *(  nameBytes[3] )) %1000000;
		DecimalFormat df=new DecimalFormat();
		df.applyPattern("000000");
		// The 000000 pattern pads with leading zeros, so a code of 4321 gives 004321 and short
		// codes still compare as six digits.
		password=df.format(code);
		   // Empty input, after trimming, gets its own message before the code comparison.
		   if (passwordEditText.getText().toString().trim().length() == 0) {
			ToastUtils.TextToast(getApplicationContext(), getString(R.string.please_input_password));
			return false;
		} else if (!passwordEditText.getText().toString().trim().equals(password)) {
			ToastUtils.TextToast(getApplicationContext(), getString(R.string.wrong_password));
			return false;
		} else {
			return true;
		}
	}

	private String getPassword() {
		// Same computation as checkPassword, returning the expected string without comparing it.
		String namePass=device.getName().substring(device.getName().length()-4);
		   byte[] nameBytes=namePass.getBytes(); 
		   int code=(   (nameBytes[0] ) *(255- nameBytes[1]) *(  nameBytes[2] ) *(  nameBytes[3] )) %1000000;
		DecimalFormat df=new DecimalFormat();
		df.applyPattern("000000");
		return df.format(code);
	}
}
