/*
 * Shared base for the app's screens, giving them a back button, toasts, alert dialogs and an
 * upgrade check. checkUpgradeVersion starts a chain: versionUrlHandler parses the reply into the
 * shared versionInfo and, for two codes, fetches a message with upgradeInfoHandler. That handler
 * stores the message and shows an optional or forced dialog, and "upgrade now" passes the download
 * to ForceUpdateTask. A failed request, or choosing "later", arms an alarm broadcast carrying an
 * operation code. versionUpgradeReceiver maps that code back to the step to retry, so a retry only
 * works while the same versionInfo is still held.
 */
package com.taltavik.athome.avs.ui.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.util.CommonUtil;
import com.taltavik.athome.avs.util.InfoBean;
import com.taltavik.athome.avs.common.ForceUpdateTask;
import com.taltavik.athome.avs.common.UpdateUtils;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONObject;

public class BaseActivity extends Activity implements View.OnClickListener {

    private static String TAG = BaseActivity.class.getSimpleName();
    public AsyncHttpClient httpClient = new AsyncHttpClient();
    protected String userName;
    protected String password;
    protected String deviceName;
    private InfoBean versionInfo;
    protected String cid;
    protected boolean checkingUpgrade = false;
    boolean dialogShowing = false;

    public ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns a random user name and a six-digit password. nextInt(899) yields 0 to 898, so names
     * run from user100 to user998. nextInt(899999) gives passwords from 100000 to 999998.
     */
    protected String[] generateUserNameAndPwd() {
        String psw;
        Random ran = new SecureRandom();
        String user = "user"+(100 + ran.nextInt(999 - 100));
        psw = "" + (100000 + ran.nextInt(999999 - 100000));
        return new String[]{user,psw};
    }

    /**
     * The layout must contain R.id.back. Clicks land in onClick below, which finishes the
     * activity; ConfigActivity's override calls super so this still works there.
     */
    public void initBackButton(){
        Button backButton=(Button)findViewById(R.id.back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Text toasts stay up for the long duration, and resource-id toasts for the short one.
     */
    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    protected void showToast(int resid) {
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
    }

    /**
     * If CommonUtil yields no URL for this cid, nothing is requested and no retry alarm is armed.
     */
    public void checkUpgradeVersion(String cid) {
        String checkUpgradeVersionUrl =CommonUtil.getCheckUpgradeUrl(this, cid);
        if(checkUpgradeVersionUrl != null){
            Log.i(TAG, "checkUpgradeVersionUrl:"+checkUpgradeVersionUrl);
            httpClient.get(checkUpgradeVersionUrl, versionUrlHandler);
        }
    }

    /**
     * Handles the version-check reply. A failure arms retry operation 1. On success the JSON is
     * parsed, and only the codes "1001" and "1010" go on to fetch the message at msgurl (stored as
     * type); any other code ends the chain.
     */
    private AsyncHttpResponseHandler versionUrlHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
            Log.w(TAG, "requestUpdateCheckVersion()------>onFailure()---->statusCode"+statusCode+"responseBody="+responseBody);
            scheduleUpgradeAlarm(1);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String responseString = CommonUtil.decodeUtf8(responseBody);
            Log.i(TAG, "requestUpdateCheckVersion()------>onSuccess()---->responseString="+responseString);
            // The reply is only processed when the request URI has a non-empty path.
            if (!TextUtils.isEmpty(getRequestURI().getPath())) {
                versionInfo = parseVersionInfo(responseBody);
                String upgradeName = versionInfo.getName();
                if(versionInfo != null && !TextUtils.isEmpty(upgradeName)&&("1001".equals(upgradeName) || "1010".equals(upgradeName))){
                    httpClient.get(versionInfo.getType(), upgradeInfoHandler);
                }
            }
        }
    };

    /**
     * Handles the message fetch by storing the raw text as the remark on the shared versionInfo.
     * Code "1001" shows that text in an optional dialog, while "1010" shows the fixed
     * forced-upgrade string instead. A failure arms operation 2, which fetches again from the same
     * msgurl.
     */
    private AsyncHttpResponseHandler upgradeInfoHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
            Log.w(TAG, "requestUpdateCheckVersion()------>onFailure()---->statusCode"+statusCode+"responseBody="+responseBody);
            scheduleUpgradeAlarm(2);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String responseString = CommonUtil.decodeUtf8(responseBody);
            Log.i(TAG, "requestUpdateCheckVersion()------>onSuccess()---->responseString="+responseString);
            if (!TextUtils.isEmpty(getRequestURI().getPath())) {
                if(versionInfo != null){
                    versionInfo.setRemark(responseString);
                    String upgradeName = versionInfo.getName();
                    if("1001".equals(upgradeName)){
                        showUpgradeDialog(versionInfo.getRemark(),false);
                    }else if("1010".equals(upgradeName)){
                        showUpgradeDialog(getString(R.string.upgrade_force_content), true);
                    }
                }
            }
        }
    };

    /**
     * Maps JSON keys onto the bean: code to name, version to value, msgurl to type, downurl to
     * path. Absent keys leave their fields unset. On a parse error the trace is printed and the
     * partly filled bean is still returned, never null.
     */
    private InfoBean parseVersionInfo(byte[] response) {
        InfoBean infoBean = new InfoBean();
        JSONObject json;
        try {
            json = new JSONObject(new String(response, "utf-8"));
            if(json.has("code")){
            	infoBean.setName(json.getString("code"));;
            }
            if(json.has("version")){
            	infoBean.setValue(json.getString("version"));;
            }
            if(json.has("msgurl")){
            	infoBean.setType(json.getString("msgurl"));;
            }
            if(json.has("downurl")){
            	infoBean.setPath(json.getString("downurl"));;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return infoBean;
    }

    /**
     * The dialog cannot be cancelled, so back cannot dismiss it. With force true it offers only
     * "upgrade now". Otherwise "later" arms operation 3, which shows the same remark again after
     * the delay. Any exception while building or showing the dialog is logged and swallowed.
     */
    public void showUpgradeDialog(String info, boolean force){
        try {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.update_title));
            builder.setMessage(info).setCancelable(false);
            if(force){
                builder.setPositiveButton(getString(R.string.upgrade_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUpgradeDownload();
                    }
                });
            }else{
                builder.setPositiveButton(getString(R.string.upgrade_now), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startUpgradeDownload();
                    }
                }).setNegativeButton(getString(R.string.upgrade_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        scheduleUpgradeAlarm(3);
                    }
                });
            }
            // A dialog is not shown for an activity that is already finishing.
            if(!isFinishing()){
                builder.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "Wrong has occured when showVersionUpgradeDialog");
        }
    }

    /**
     * The download target is the storage directory joined directly to the APK file name.
     * ForceUpdateTask receives the downurl first and the path second. Nothing starts if no version
     * info was parsed.
     */
    private void startUpgradeDownload() {
        String filePath = UpdateUtils.getStorageDir(BaseActivity.this)+ UpdateUtils.getApkFileName();
        if(versionInfo != null){
            new ForceUpdateTask(BaseActivity.this).execute(new String[]{versionInfo.getPath(),filePath});
        }
    }

    /**
     * Arms a one-shot alarm that broadcasts VERSION_UPGRADE with an operation code: 1 runs the
     * check again, 2 fetches the message again, 3 shows the dialog again. Each call uses request
     * code 0 with FLAG_UPDATE_CURRENT, so all calls share one PendingIntent and overwrite its
     * extra. AlarmManager.set replaces any pending alarm for it, so only the latest operation
     * survives.
     */
    private void scheduleUpgradeAlarm(int operation) {
        Intent versionUpgradeIntent = new Intent("com.taltavik.athome.avs.intent.action.VERSION_UPGRADE");
        versionUpgradeIntent.putExtra("VERSION_UPGRADE_AGAIN_OPERATION_CODE",operation);
        PendingIntent operationIntent = PendingIntent.getBroadcast(this, 0, versionUpgradeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // fire again after 4 hours
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+(14400000L), operationIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 returning RESULT_OK puts the optional dialog off by arming operation 3.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
            case 1:
                scheduleUpgradeAlarm(3);
                break;
            }
        }
    }

    /**
     * A missing extra reads as -1, which falls to default and does nothing. Case 1 uses the cid
     * field. Cases 2 and 3 need the versionInfo from an earlier reply held by this same object.
     */
    protected BroadcastReceiver versionUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                int operationCode = intent.getIntExtra("VERSION_UPGRADE_AGAIN_OPERATION_CODE", -1);
                Log.i(TAG, "versionUpgradeReceiver----->onReceive()-->operationCode="+operationCode);
                switch (operationCode) {
                case 1:
                    checkUpgradeVersion(cid);
                    break;
                case 2:
                    if(versionInfo != null){
                        httpClient.get(versionInfo.getType(), upgradeInfoHandler);
                    }
                    break;
                case 3:
                    if(versionInfo != null){
                        showUpgradeDialog(versionInfo.getRemark(),false);
                    }
                    break;

                default:
                    break;
                }
            }
        }
    };

    /**
     * For example, "abc" gives "CID: abc".
     */
    protected String formatCidLabel(String cid) {
        return "CID: " + cid;
    }

    /**
     * Builds a cancellable dialog from resource ids. When isFinish is true, pressing its button
     * also finishes the activity.
     */
    public void showAlertDialog(int title,int message,int buttonText,final boolean isFinish){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.create().dismiss();
                if(isFinish){
                    BaseActivity.this.finish();
                }
            }
        });
        builder.show();
    }

}
