/*
 * Wraps subclass screens in a shared frame. onCreate registers the activity with the application,
 * keeps the screen on, applies the language and inflates a container holding a common title bar
 * and a content frame. It then hands control to the subclass through onCreateEqually, where
 * content is usually added with setCustomContentView. A one-second timer polls the application's
 * auto-close flag and, while it is set, brings MonitorActivity to the front. A lazily obtained
 * ORMLite helper and the timer are both released in onDestroy.
 */
package com.ixreno.forerider.activity.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixreno.forerider.activity.MonitorActivity;
import com.ixreno.forerider.base.BaseApplication;
import com.ixreno.forerider.db.DatabaseHelper;
import com.ixreno.forerider.helper.Constant;
import com.ixreno.forerider.helper.ICustomTitleManager;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.DialogUtil;
import com.ixreno.foreriderPro.R;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 底层基类Activity的封装
 *
 */
public abstract class BaseAppActivity extends Activity implements ICustomTitleManager
{
	/** 自定义布局的模板容器 **/
	protected FrameLayout mContentContainer;
	/** 自定义用户布局的填充器 **/
	protected LayoutInflater mLayoutInflater;
	
	private LinearLayout mTitleContainer;
	private LinearLayout mLeftMenuContainer;
	private TextView mLeftTitleText;
	
	/**
	 * Null until getHelper first runs; onDestroy releases through OpenHelperManager only when a
	 * helper was obtained, so each acquisition is matched by one release.
	 */
	private DatabaseHelper dataHelper = null;
	
	protected Dialog progressDialog;

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//将当前Activity保存到Application
		BaseApplication.getInstance().addActivity(this);
		super.onCreate(savedInstanceState);
		setScreen(true);
		// Runs before any layout below is inflated.
		CustomUtil.switchLanguage(this);
		mLayoutInflater = LayoutInflater.from(this);
		setContentView(R.layout.ui_layout_container);
		
		mTitleContainer = (LinearLayout) findViewById(R.id.title_container);
		mContentContainer = (FrameLayout) findViewById(R.id.content_container);
		// The title bar must exist before onCreateEqually, because subclasses call setLeftMenu
		// there, which writes to mLeftTitleText.
		initCunstomTitle(mTitleContainer);
		
		// Exceptions from subclass setup are printed and swallowed, so onCreate still goes on to
		// start the auto-close timer even if the content failed to build.
		try {
			Constant.setCurrentContext(this);
			onCreateEqually(savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//每秒检查是否需要自动关闭，是则回到监控界面
		timer = new Timer();	
		// Runs on the timer's own thread, so starting the activity is posted to the UI thread;
		// while the flag stays true, every tick starts MonitorActivity again.
		task = new TimerTask() {
			
			@Override
			public void run() {

				boolean autoClose = BaseApplication.getInstance().isAutoClose();
				if (autoClose) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Intent intent = new Intent(getApplicationContext(), MonitorActivity.class);
							// CLEAR_TOP finishes the activities above an existing MonitorActivity
							// in the task instead of stacking another copy on top.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					});
				}

			}
		};
		// First check at once, then every 1000 ms until onDestroy cancels the timer.
		timer.schedule(task, 0, 1000);
	}
	
	/**
	 * 类似于系统onCreate()的生命周期函数，但可预先初始化自定义标题
	 * @param savedInstanceState
	 */
	protected abstract void onCreateEqually(Bundle savedInstanceState) throws Exception;
	
	/**
	 * 通过布局资源设置自定义的View
	 * @param layoutID
	 */
	protected void setCustomContentView(int layoutID)
	{
		setCustomContentView(layoutID, null);
	}
	
	/**
	 * 通过布局资源设置自定义的View
	 * @param layoutID 布局资源ID
	 * @param layoutParams 自定义的模板容器的布局参数
	 */
	protected void setCustomContentView(int layoutID, RelativeLayout.LayoutParams layoutParams)
	{
		if( layoutParams != null )
			mContentContainer.setLayoutParams(layoutParams);
		
		// Inflated without a parent and then appended, so each call adds one more child to the
		// frame rather than replacing the previous content.
		mContentContainer.addView(mLayoutInflater.inflate(layoutID, null));
	}
	
	/**
	 * 绑定全部view
	 */
	protected abstract void bindViews();
		
	
	private void initCunstomTitle(ViewGroup container)
	{
		OnTitleClickListener onClick = new OnTitleClickListener();
		
		View view = mLayoutInflater.inflate(R.layout.ui_common_title, null);
		container.addView(view);
		
		mLeftMenuContainer = (LinearLayout) view.findViewById(R.id.ll_title_left_container);
		mLeftTitleText = (TextView) view.findViewById(R.id.title_left_text);	
		
		mLeftMenuContainer.setOnClickListener(onClick);
	}

	
	/**
	 * Only the left container is given this listener, so any other id is ignored.
	 */
	class OnTitleClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {

			int view_id = v.getId();
			if( view_id == R.id.ll_title_left_container )
				onLeftMenuClick();
		}
		
	}
	
	@Override
	public void setLeftMenu(String menuText) {

		mLeftTitleText.setText(menuText);
		mLeftTitleText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLeftMenuClick() {

		// Default left-menu action; subclasses override onLeftMenuClick to change it.
		finish();
	}
	
	
	
	/**
	 * 通过db helper manager获取数据库db helper
	 */
	protected DatabaseHelper getHelper() {
		if (dataHelper == null) {
			dataHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return dataHelper;
	}

	@Override
	protected void onDestroy() {
		// Cancelled first so no further tick can start MonitorActivity once destruction has begun.
		timer.cancel();
		super.onDestroy();
		if (dataHelper != null) {
			OpenHelperManager.releaseHelper();
			dataHelper = null;
		}
	}
	
	/**
	 * 设置界面屏幕变亮常亮
	 * @param isOpen true to keep screen on, false to allow it to turn off
	 */
	protected void setScreen(boolean isOpen) {
		// Any exception from the window is ignored, and the keep-on flag then stays as it was.
		try {
			if (isOpen) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Exception e) {

		}
	}

	
	/**
	 * 显示进度条
	 * @param message
	 */
	protected void startProgressDialog(String message){
		// A new dialog is created only when none is showing, so calls made while one is visible
		// keep the first message.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = DialogUtil.showProgressDialog(this,message);
		}
	}
	/**
	 * 关闭进度条
	 */
	protected void stopProgressDialog(){
		// Safe to call with no dialog or an already closed one; it then does nothing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	
	private TimerTask task;
	private Timer timer;
}
