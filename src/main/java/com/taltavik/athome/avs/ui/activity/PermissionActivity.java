/*
 * Shows the app's permission checklist: whether the app is exempt from battery optimization, a
 * shortcut to the app's system settings page, and a request for the overlay (SYSTEM_ALERT_WINDOW)
 * permission. The battery row is drawn as either a request button or a done label, decided by
 * isBatteryOptimizationIgnored. That check runs in updateViews at creation and again in
 * onActivityResult when the system request with code 1000 returns. The other buttons hand off to
 * system settings or the XXPermissions library and update no views here.
 */
package com.taltavik.athome.avs.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.taltavik.athome.avs.R;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

public class PermissionActivity extends BaseActivity {
    private TextView backButton, introView, titleView;
    /**
     * batteryButton and batteryDoneView are always set to opposite visibilities, so exactly one of
     * them shows.
     */
    private TextView batteryButton, overlayButton, batteryDoneView, brandButton;

    //打开本应用的设置详情页
    private void openAppSettings(String brand) {
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * 控件初始化
     */
    private void findViews() {
        backButton = (TextView) findViewById(R.id.button_cancel);
        introView = (TextView) findViewById(R.id.reset_pattern);
        titleView = (TextView) findViewById(R.id.top_title);
        batteryButton = (TextView) findViewById(R.id.battery_optimization_permission_text);
        overlayButton = (TextView) findViewById(R.id.accessibility_text);
        batteryDoneView = (TextView) findViewById(R.id.battery_optimization_permission_text_done);
        brandButton = (TextView) findViewById(R.id.setup_permission_text);
    }

    /**
     * Returns false when the PowerManager service is null, which shows the request button rather
     * than the done label.
     */
    private boolean isBatteryOptimizationIgnored() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean ignore = false;
        String packageName = getPackageName();
        if (pm != null) {
            ignore = pm.isIgnoringBatteryOptimizations(packageName);
        }
        return ignore;
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        overlayButton.setOnClickListener(this);
        batteryButton.setOnClickListener(this);
        overlayButton.setOnClickListener(this);
        brandButton.setOnClickListener(this);
    }

    private void updateViews() {
        introView.setVisibility(View.GONE);
        titleView.setText(R.string.permission_title);
        // Decides the battery row once at creation; the return from the system dialog is handled
        // by onActivityResult.
        if (isBatteryOptimizationIgnored()) {
            batteryButton.setVisibility(View.GONE);
            batteryDoneView.setVisibility(View.VISIBLE);
        } else {
            batteryButton.setVisibility(View.VISIBLE);
            batteryDoneView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must precede setContentView, and findViews must run before
        // updateViews and setListeners, which dereference its fields.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        findViews();
        updateViews();
        setListeners();
    }

    public void requestIgnoreBatteryOptimization() {
        // Any exception from building or starting the request, such as no activity handling the
        // action on the device, is caught and printed, so the screen stays open with the button
        // still visible.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS); // 请求将应用加入电池优化白名单
            intent.setData(Uri.parse("package:" + getPackageName()));
            // 1000 is the request code that onActivityResult checks; results with other codes
            // change no views.
            startActivityForResult(intent,1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not read; the exemption is queried again, so a user who declined
        // still sees the request button.
        if(requestCode == 1000)
        {
            if (isBatteryOptimizationIgnored()) {
                batteryButton.setVisibility(View.GONE);
                batteryDoneView.setVisibility(View.VISIBLE);
            }else{
                batteryButton.setVisibility(View.VISIBLE);
                batteryDoneView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.button_cancel:
                finish();
                break;
            case R.id.setup_permission_text:
                openAppSettings(Build.BRAND);
                break;
            case R.id.accessibility_text:
                // Both callbacks are empty, so granting or denying changes nothing on this screen.
                XXPermissions.with(this).permission(Manifest.permission.SYSTEM_ALERT_WINDOW).request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {

                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {

                    }
                });
                break;
            case R.id.battery_optimization_permission_text:
                requestIgnoreBatteryOptimization();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
