/*
 * Checks a remote text resource for a newer version code and, if it finds one, offers the user an
 * APK download through the system DownloadManager. checkUpdate reads the installed code and starts
 * CheckVersionTask, which fetches the text off the main thread. onPostExecute compares the fetched
 * text with the installed code and may call showUpdateDialog. The optional UpdateListener gets
 * show before the dialog appears and updateFinish after either button is pressed.
 */
package com.ixreno.forerider.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ixreno.forerider.helper.SharePreferencesHelper;
import com.ixreno.foreriderPro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class UpdateManager {
    private static final String TAG = UpdateManager.class.getSimpleName();

    ///你服务器上的apk路径
    private String url_path = "http://updates.example/forerider.apk";

    /**
     * The context is used to read the version code, load strings, build the dialog and get the
     * download service.
     */
    public UpdateManager(Context mContext) {
        this.mContext = mContext;
    }

    private Context mContext;
    private UpdateListener updateListener;

    public UpdateListener getUpdateListener() {
        return updateListener;
    }

    /**
     * May stay null; each callback site checks for null first.
     */
    public void setUpdateListener(UpdateListener mListener) {
        updateListener = mListener;
    }

    public interface UpdateListener {
        void show();

        void updateFinish();
    }


    /**
     * Returns immediately; any dialog appears later from onPostExecute on the main thread.
     */
    public void checkUpdate() {
        String currentVersion = CustomUtil.getVersionCode(mContext);
        // 查询网络是否有新的版本
        new CheckVersionTask().execute(currentVersion);
    }

    /**
     * 显示更新对话框
     */
    private void showUpdateDialog(String currentVersionCode, String newVersionCode) {
        // 显示自定义界面到主activity
        if (updateListener != null) {
            updateListener.show();
        }

        Dialog noticeDialog = new AlertDialog.Builder(mContext)
                .setTitle(mContext.getResources().getString(R.string.app_update))
                .setMessage(mContext.getResources().getString(R.string.have_new_version))
                .setPositiveButton(mContext.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The download is enqueued before the dialog closes, and updateFinish is
                        // called after both.
                        downloadApk();
                        dialog.dismiss();
                        if (updateListener != null) {
                            updateListener.updateFinish();
                        }
                    }
                })
                .setNegativeButton(mContext.getResources().getString(R.string.not_update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (updateListener != null) {
                            updateListener.updateFinish();
                        }
                    }
                }).create();
        // Back presses and outside touches cannot close it, so it ends only through one of the two
        // buttons, each of which calls updateFinish.
        noticeDialog.setCancelable(false);
        noticeDialog.show();
    }

    /**
     * 下载apk文件
     */
    private void downloadApk() {
        // "download" is the value of Context.DOWNLOAD_SERVICE.
        DownloadManager mDownloadManager = (DownloadManager) mContext.getSystemService("download");
        Uri url = Uri.parse(url_path);
        DownloadManager.Request request = new DownloadManager.Request(url);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        // The download is left out of the system Downloads list.
        request.setVisibleInDownloadsUi(false);
        long id = mDownloadManager.enqueue(request);
        // The id returned by enqueue is stored as a long, so the enqueued download can be
        // identified later.
        SharePreferencesHelper.saveData(mContext, "ForceRiderSharedPreferences_v1", "update_download_id", id);//保存id
    }

    class CheckVersionTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            URL url = null;
            HttpURLConnection urlConnection = null;
            InputStream in = null;
            // readLine strips line terminators and lines are appended with no separator, so a
            // multi-line response becomes one string.
            StringBuffer responseMsgBuffer = new StringBuffer();
            try {
                url = new URL("http://updates.example/version.txt");
                urlConnection = (HttpURLConnection) url.openConnection();
                // This is a static default that affects HttpURLConnection instances created
                // afterwards.
                HttpURLConnection.setFollowRedirects(true);
                // Only the connect timeout is set, at 2000 ms. A timeout surfaces below as
                // SocketTimeoutException.
                urlConnection.setConnectTimeout(2000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/4.0(compatible;MSIE 6.0;Windows 2000)");
                in = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(in, "UTF-8");//采用UTF-8编码读取版本号
                BufferedReader br = new BufferedReader(isr);
                String responseLine = "";
                while ((responseLine = br.readLine()) != null) {
                    responseMsgBuffer.append(responseLine);
                }


            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage(), e);
                return "";
            } catch (SocketTimeoutException e) {
                Log.e(TAG, e.getMessage(), e);
                // The sentinel differs from "" but both count as failure in onPostExecute.
                return "timeout";
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                return "";
            } finally {
                // Runs on success and after each caught exception.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return responseMsgBuffer.toString();
        }

        @Override
        protected void onPostExecute(String data) {
            // Empty text, the timeout sentinel and text starting with "<" (for example an HTML
            // page) are ignored with no dialog.
            if (data.length() != 0 && !data.equals("timeout") && !data.startsWith("<")) {
                String currentVersionCode = CustomUtil.getVersionCode(mContext);
                // Version codes are whole numbers: a longer one is newer, and one of equal length
                // is compared digit by digit.
                if (data.length() > currentVersionCode.length()
                        || data.length() == currentVersionCode.length() && data.compareTo(currentVersionCode) > 0) {
                    // For example, with installed "99", fetched "100" is longer and shows the
                    // dialog. With installed "105", fetched "112" has equal length and compares
                    // greater, so it also shows. Fetched "98" against "99" shows nothing.
                    showUpdateDialog(CustomUtil.getVersionCode(mContext), data);
                }
            }
            super.onPostExecute(data);
        }

    }
}
