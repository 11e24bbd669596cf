package com.ixreno.forerider.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;

import com.ixreno.forerider.db.DatabaseHelper;
import com.ixreno.forerider.util.CustomUtil;
import com.ixreno.forerider.util.DialogUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of the top-level screens (device list, password, dashboard). Subclasses set their own
 * content view; this class only registers the screen, applies the chosen language and offers
 * the database helper, the progress dialog and the keep-screen-on switch.
 */
public abstract class BaseActivty extends Activity {

    private DatabaseHelper dataHelper = null;

    protected Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered so that clearActivities and exit can close this screen.
        BaseApplication.getInstance().addActivity(this);
        super.onCreate(savedInstanceState);
        // Applied before the subclass inflates its layout.
        CustomUtil.switchLanguage(this);
    }

    /**
     * Gets the database helper lazily; it is released once in onDestroy.
     */
    protected DatabaseHelper getHelper() {
        if (dataHelper == null) {
            dataHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return dataHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dataHelper != null) {
            OpenHelperManager.releaseHelper();
            dataHelper = null;
        }
    }

    /**
     * @param isOpen true keeps the screen on, false lets it turn off
     */
    protected void setScreen(boolean isOpen) {
        if (isOpen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows a progress dialog unless one is showing already.
     */
    protected void startProgressDialog(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = DialogUtil.showProgressDialog(this, message);
        }
    }

    protected void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
