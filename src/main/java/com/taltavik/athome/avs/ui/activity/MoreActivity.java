/*
 * Menu screen: onCreate binds each row to onClick, which opens other screens, the app store page,
 * the codec dialog or the log sender. When the device supports codec switching, a radio group
 * inside a reused dialog reads and writes the "mediacodec" and "last_resolution" keys of the
 * "athome_avs" preferences, and confirming that dialog offers a restart that broadcasts an exit
 * intent. The log sender zips a fixed set of log files on a worker thread, then on the UI thread
 * hides the progress dialog and hands the archive to an email app. The back button and the back
 * key both open Working and finish this screen.
 */
package com.taltavik.athome.avs.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.taltavik.athome.avs.AvsApplication;
import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.util.DeviceUtil;
import com.taltavik.athome.avs.util.LogZipper;
import com.umeng.analytics.MobclickAgent;

public class MoreActivity extends BaseActivity implements
        RadioGroup.OnCheckedChangeListener {

    private View disclaimerView;// 免责声明
    private View aboutUsView;// 关于
    private View cpView;
    private View helpView;// 帮助页面
    private View configView;// 转码配置项
    private AlertDialog codecDialog;// 转码选择对话框
    private RadioGroup codecGroup;// 转码选择组
    private View codecView;// 转码选择布局
    /**
     * Read once when the codec radio group gets its initial check, and written by onCheckedChanged
     * on each later user change.
     */
    private SharedPreferences prefs;
    private View videoIntroView;// 录像列表
    private View rateView;// 评价
    private View sendView;// 发送日志
    /**
     * Created once in onCreate, shown when logs are requested and dismissed on the UI thread after
     * the zip step ends, whether or not it threw.
     */
    private ProgressDialog logProgressDialog;

    /*
     * 初始化布局
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The title feature has to be requested before setContentView adds content; the framework
        // rejects the request after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.athome_camera_about_us_page);
        // The "mediacodec" key holds "success" for hard encoding and
        // "fail" for soft encoding.
        prefs = getSharedPreferences("athome_avs", MODE_PRIVATE);
        disclaimerView = findViewById(R.id.mianze_view);
        aboutUsView = findViewById(R.id.aboutus_view);
        cpView = findViewById(R.id.cp_view);
        helpView = findViewById(R.id.help_view);
        videoIntroView = findViewById(R.id.video_intro_view);
        rateView = findViewById(R.id.rate_view);
        configView = findViewById(R.id.config_view);
        sendView = findViewById(R.id.send_view);
        logProgressDialog = new ProgressDialog(MoreActivity.this);
        // The codec layout is inflated and the row made visible only where switching is supported;
        // otherwise codecView and codecGroup stay null and configView keeps the layout's own
        // visibility.
        if (DeviceUtil.isCodecSwitchSupported()) {
            configView.setVisibility(View.VISIBLE);
            // Inflated with no parent because it becomes the dialog's content view in
            // showCodecDialog.
            codecView = LayoutInflater.from(this).inflate(
                    R.layout.codec_switch_layout, null);
            codecGroup = (RadioGroup) codecView.findViewById(R.id.codec_group);
            // Hard encoding is preselected only for the exact value "success". A missing key
            // (null) or any other value selects soft.
            if ("success".equals(prefs.getString("mediacodec", null))) {
                codecGroup.check(R.id.rb_hard);
            } else {
                codecGroup.check(R.id.rb_soft);
            }
            // The listener is attached after the initial check, so only the user's choice is
            // saved.
            codecGroup.setOnCheckedChangeListener(this);
        }

        videoIntroView.setOnClickListener(this);
        rateView.setOnClickListener(this);
        aboutUsView.setOnClickListener(this);
        helpView.setOnClickListener(this);
        cpView.setOnClickListener(this);
        disclaimerView.setOnClickListener(this);
        configView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        final Button button = (Button) findViewById(R.id.opt);
        button.setVisibility(View.GONE);

        Button backButton = (Button) findViewById(R.id.back);
        // Mirrors the back key in onKeyDown: it opens Working explicitly instead of relying on the
        // back stack, then finishes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MoreActivity.this, Working.class);
                startActivity(intent);
                finish();
            }
        });
    } /*
       * 按键处理
       * (non-Javadoc)
       * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
       */

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back, this starts Working, finishes and returns false, so the event is reported as
        // not consumed; every other key goes to the superclass.
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, Working.class);
            startActivity(intent);
            this.finish();
            ret = false;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    } /*
       * 点击处理
       * (non-Javadoc)
       * @see com.taltavik.athome.avs.ui.activity.BaseActivity#onClick(android.view.View)
       */

    @Override
    public void onClick(final View v) {
        // The base class sees each click first; the switch then acts only on this screen's ids,
        // and any other id falls to default.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cp_view:
                final Intent intent = new Intent(this, ChangeActivity.class);
                startActivity(intent);
                break;
            case R.id.help_view:
                final Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                break;
            case R.id.video_intro_view:
                final Intent videoIntent = new Intent(this, RecordedVideoActivity.class);
                startActivity(videoIntent);
                break;
            case R.id.rate_view:
                try {
                    // The market: URI points at the store page for the app's own package;
                    // startActivity throws when nothing can handle it, and the catch turns that
                    // into a toast.
                    Intent it = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.taltavik.athome.avs"));
                    startActivity(it);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.no_app_store_installed, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.config_view:
                showCodecDialog();
                break;
            case R.id.aboutus_view:
                final Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;
            case R.id.send_view:
                // Shown on the UI thread before the worker starts, so it stays up for the whole
                // zip.
                logProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Zipping runs off the UI thread; the handler passed in is messageHandler,
                        // so anything it receives is handled on the main thread.
                        final LogZipper logZipper = LogZipper.getInstance(
                                MoreActivity.this, DeviceUtil.getStoragePath(AvsApplication.getAppContext()),
                                messageHandler);
                        try {
                            // Seventeen paths are queued, all under the storage path's log folder:
                            // avs.log, avs_dmn.log and ich_run_0.log through ich_run_14.log. An
                            // exception stops the adding or zipping and is only printed; the UI
                            // step after it still runs.
                            logZipper.addFile(DeviceUtil.getStoragePath(AvsApplication.getAppContext())
                                    + "/log/avs.log");
                            logZipper.addFile(DeviceUtil.getStoragePath(AvsApplication.getAppContext())
                                    + "/log/avs_dmn.log");
                            for (int i = 0; i < 15; i++) {
                                logZipper.addFile(DeviceUtil.getStoragePath(AvsApplication.getAppContext())
                                        + "/log/ich_run_" + i + ".log");
                            }
                            logZipper.zipLogs();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Dismissing and sending touch the UI, so they are posted back to the main
                        // thread; a failure while sending, such as having no mail app, becomes the
                        // no_mail_app toast.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (logProgressDialog != null) {

                                        logProgressDialog.dismiss();
                                    }
                                    logZipper.sendLogByEmail();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    showToast(R.string.no_mail_app);
                                }
                            }
                        });
                    }
                }).start();
                break;
            case R.id.mianze_view:
                Intent in = new Intent(this, DisclaimerActivity.class);
                startActivity(in);
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Built during activity construction on the main thread, so handleMessage runs there; only
     * what value 1 is acted on, showing the no_log toast, and other values are ignored.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message m) {
            switch (m.what) {
                case 1:
                    Toast.makeText(MoreActivity.this, R.string.no_log, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /*
     * 点击选中的具体操作
     * (non-Javadoc)
     * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
     */

    @Override
    public void onCheckedChanged(RadioGroup rg, int checkId) {
        // Hard stores "success" and soft stores "fail"; any other id writes nothing. Each write is
        // committed synchronously before the method returns.
        if (checkId == R.id.rb_hard) {
            prefs.edit().putString("mediacodec", "success").commit();
        } else if (checkId == R.id.rb_soft) {
            prefs.edit().putString("mediacodec", "fail").commit();
            // Switching to soft encoding also resets last_resolution to 1.
            prefs.edit().putInt("last_resolution", 1).commit();
        }
    }

    /**
     * 显示转码对话框
     *
     */
    private void showCodecDialog() {
        // Built once and reused, so codecView belongs to a single dialog and keeps its checked
        // button between showings. The choice is already saved by onCheckedChanged when the button
        // changes, so Cancel closes the dialog without reverting it.
        if (codecDialog == null) {
            codecDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.change_codec_type).setView(codecView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showRebootDialog();
                        }
                    })
                    .setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
        }
        codecDialog.show();
    }

    /**
     * 显示重启对话框
     *
     */
    private void showRebootDialog() {
        // A fresh layout and dialog are built on each call. Reboot now broadcasts the exit action
        // and finishes this activity; later only closes the dialog.
        View layout = LayoutInflater.from(this).inflate(
                R.layout.codec_reboot_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.alert_title)
                .setView(layout).setPositiveButton(R.string.rebootNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendBroadcast(new Intent("com.taltavik.android.intent.exit"));
                        finish();
                    }
                }).setNeutralButton(R.string.rebootLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics session calls are paired, onResume here and onPause below; the named event
        // is also logged on every resume, including returns from child screens.
        MobclickAgent.onResume(this);
        MobclickAgent.onEvent(this, "about_camera_btn");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
