/*
 * Shows the two scheduled recording time slots and lets the user choose how much storage
 * recordings may use. loadSchedules reads the schedule from NativeDeviceInfo, falling back to
 * disabled defaults, fills both slot labels, and starts a background thread that runs
 * computeStorage. That thread measures the volume and the recordings folder, writes the size texts
 * and totalSize into fields, and posts message 99 so updateStorageViews draws them on the main
 * thread. Slot edits arrive as EventBus "scheduled" events between onCreate and onDestroy. The
 * seek bar limit is saved to SharedPreferences under "setSize" as text such as "6.00GB".
 */
package com.taltavik.athome.avs.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.modelBean.MessageEvent;
import com.taltavik.athome.avs.utils.FileUtils;
import com.taltavik.rvs.jni.NativeDeviceInfo;
import com.taltavik.rvs.streamer.bean.RvsTimeRecordInfo;
import com.taltavik.rvs.streamer.bean.ScheduleSetting;

import java.io.File;
import java.text.DecimalFormat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScheduledRecordActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
    private TextView totalView, availableView, titleView, firstSlotText, secondSlotText, limitView, remainingView;
    private Button backButton, clearButton;
    private RelativeLayout firstSlotLayout, secondSlotLayout;
    private RvsTimeRecordInfo recordInfo;
    private ScheduleSetting[] scheduleSettings;
    private ScheduleSetting firstSchedule, secondSchedule;
    private SharedPreferences prefs;
    private SeekBar seekBar;
    /**
     * Sizes are in GB with 1000-based units; totalSize is free space plus what the recordings
     * folder already uses, and recordLimit is the limit shown on screen.
     */
    private double totalSize, usedSize, recordLimit, selectedSize;
    private boolean firstEnabled, secondEnabled;
    /**
     * Size texts end in "GB" so parseSizeGb can read them back; after computeStorage,
     * availableSizeText holds totalSize rather than the free space alone.
     */
    private String totalSizeText, availableSizeText, selectedSizeText;
    private StatFs statFs;
    private int blockSize, blockCount, availableBlocks;


    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 99) {
                updateStorageViews(); //存储信息计算完成后刷新视图
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_record);
        findViews();
        // findViews must run first because loadSchedules and setListeners use the views it finds;
        // EventBus registration comes last and is undone in onDestroy.
        loadSchedules();
        setListeners();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 控件初始化
     */
    private void findViews() {
        backButton = (Button) findViewById(R.id.button_cancel);
        clearButton = (Button) findViewById(R.id.reset_pattern);
        clearButton.setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.top_title);
        titleView.setText(R.string.scheduled_title);
        firstSlotLayout = (RelativeLayout) findViewById(R.id.schedule_first_slot);
        secondSlotLayout = (RelativeLayout) findViewById(R.id.schedule_second_slot);
        firstSlotText = (TextView) findViewById(R.id.schedule_first_slot_text);
        secondSlotText = (TextView) findViewById(R.id.schedule_second_slot_text);
        limitView = (TextView) findViewById(R.id.schedule_size_limit_text);
        totalView = (TextView) findViewById(R.id.schedule_total_capacity_text);
        availableView = (TextView) findViewById(R.id.schedule_available_capacity_text);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        remainingView = (TextView) findViewById(R.id.schedule_remaining_capacity_text);
    }

    private void setListeners() {
        firstSlotLayout.setOnClickListener(this);
        secondSlotLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
    }

    private void loadSchedules() {
        prefs = getSharedPreferences("athome_avs", MODE_PRIVATE);
        recordInfo = NativeDeviceInfo.getInstance().getStreamerRecordSchedule(0);
        // With no record info both slots take the defaults below, and storage is still computed.
        if (null == recordInfo) {
            recordInfo = new RvsTimeRecordInfo();
        }
        scheduleSettings = recordInfo.getScheduleSettings();

        if (null == scheduleSettings) {
            //没有计划设置时使用默认值
            firstSchedule = new ScheduleSetting();
            firstSchedule.setEnable(false);
            firstSchedule.setStartSecond(0);
            // 60*60*24-60 = 86340 seconds, which showTimeRange would display as 23:59, but both
            // default slots are disabled, so their labels show the off text.
            firstSchedule.setEndSecond(60 * 60 * 24 - 60);
            firstSchedule.setIntervalValue(2);
            firstSchedule.setWeekFlag(127);
            secondSchedule = new ScheduleSetting();
            secondSchedule.setEnable(false);
            secondSchedule.setStartSecond(0);
            secondSchedule.setEndSecond(60 * 60 * 24 - 60);
            secondSchedule.setIntervalValue(2);
            secondSchedule.setWeekFlag(127);
        } else {
            // A non-null array must hold at least two entries, since indexes 0 and 1 are read
            // without a length check.
            firstSchedule = scheduleSettings[0];
            secondSchedule = scheduleSettings[1];
        }
        firstEnabled = firstSchedule.isEnable();
        if (firstEnabled) {
            showTimeRange(firstSchedule.getStartSecond(), firstSchedule.getEndSecond(), firstSlotText);
        } else {
            firstSlotText.setTextColor(getResources().getColor(R.color.scheduled_slot_off));
            firstSlotText.setText(getString(R.string.scheduled_off));
        }
        secondEnabled = secondSchedule.isEnable();
        if (secondEnabled) {
            showTimeRange(secondSchedule.getStartSecond(), secondSchedule.getEndSecond(), secondSlotText);
        } else {
            secondSlotText.setTextColor(getResources().getColor(R.color.scheduled_slot_off));
            secondSlotText.setText(getString(R.string.scheduled_off));
        }
        //获取录像容量大小
        new Thread() {
            @Override
            public void run() {
                super.run();
                computeStorage();
            }
        }.start();
    }

    //字符转换double
    private double parseSizeGb(String size) {
        // DecimalFormat uses the locale's decimal separator, so a text like "1,50GB" becomes
        // "1.50GB" before parsing.
        if (size.contains(",")) {
            size = size.replace(",", ".");
        }
        // The last two characters are taken as the unit, so input must be a number followed by a
        // two-letter unit: "1.50GB" gives 1.5 and "500MB" gives 0.5. Any other suffix is treated
        // as a million times smaller than GB, and a shorter or non-numeric text throws.
        String value = size.substring(0, size.length() - 2).trim();
        double sizeGb;
        if (size.contains("GB")) {
            sizeGb = Double.parseDouble(value);
        } else if (size.contains("MB")) {
            sizeGb = Double.parseDouble(value);
            sizeGb = sizeGb / 1000.0;
        } else {
            sizeGb = Double.parseDouble(value);
            sizeGb = sizeGb / 1000.0;
            sizeGb = sizeGb / 1000.0;
        }
        return sizeGb;
    }

    //计算手机录像外部存储空间容量
    @SuppressLint("StringFormatInvalid")
    private void computeStorage() {
        // Falls back to the internal data partition when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        } else {
            statFs = new StatFs(Environment.getDataDirectory().getPath());
        }
        blockSize = statFs.getBlockSize();
        blockCount = statFs.getBlockCount();
        availableBlocks = statFs.getAvailableBlocks();
        DecimalFormat format = new DecimalFormat("0.00");
        // This is computed in int arithmetic before becoming a double, so each division drops its
        // remainder. For example, 30,000,000 blocks of 4096 bytes give 30000*4096/1000 = 122880,
        // then /1000 = 122.88 GB.
        double sizeGb = blockCount / 1000 * blockSize / 1000;
        sizeGb = sizeGb / 1000;
        totalSizeText = format.format(sizeGb) + "GB";
        format = new DecimalFormat("0.00");
        sizeGb = availableBlocks / 1000 * blockSize / 1000;
        sizeGb = sizeGb / 1000;
        availableSizeText = format.format(sizeGb) + "GB";
        // Without mounted storage there is no external files folder, so nothing is recorded there.
        File externalFiles = getExternalFilesDir("");
        long folder_size = externalFiles == null ? 0 : FileUtils.getFolderSize(new File(externalFiles.getAbsolutePath() + "/AtHome.Recorded.Files/record"));
        format = new DecimalFormat("0.00");
        // Bytes are divided by 1000 three times, so 2,500,000,000 bytes become 2.5 GB. The value
        // is then formatted to two decimals and parsed back, which rounds usedSize to 0.01 GB.
        sizeGb = folder_size;
        sizeGb = sizeGb / 1000;
        sizeGb = sizeGb / 1000;
        sizeGb = sizeGb / 1000;
        usedSize = parseSizeGb(format.format(sizeGb) + "GB");//AtHome.Recorded.Files 缓存
        double availableSizeNow = parseSizeGb(availableSizeText);
        // The available figure shown is free space plus what recordings already occupy: 10.00 GB
        // free and 2.50 GB used give "12.50GB", which replaces availableSizeText.
        totalSize = availableSizeNow + usedSize;
        format = new DecimalFormat("0.00");
        availableSizeText = format.format(totalSize) + "GB";
        handler.sendEmptyMessage(99);
    }

    /**
     * Hours are seconds/3600 and minutes are the leftover whole minutes, each padded to two
     * digits, and extra seconds are dropped; for example, 3600 and 86340 give "01:00-23:59".
     */
    private void showTimeRange(int startSecond, int endSecond, TextView textView) {
        String startHour = startSecond / 3600 < 10 ? ("0" + startSecond / 3600) : ("" + startSecond / 3600);
        String startMinute = (startSecond / 60 - startSecond / 3600 * 60) < 10 ? ("0" + (startSecond / 60 - startSecond / 3600 * 60)) : ("" + (startSecond / 60 - startSecond / 3600 * 60));
        String endHour = endSecond / 3600 < 10 ? ("0" + endSecond / 3600) : ("" + endSecond / 3600);
        String endMinute = (endSecond / 60 - endSecond / 3600 * 60) < 10 ? ("0" + (endSecond / 60 - endSecond / 3600 * 60)) : ("" + (endSecond / 60 - endSecond / 3600 * 60));
        textView.setTextColor(this.getResources().getColor(R.color.scheduled_slot_on));
        textView.setText(startHour + ":" + startMinute + "-" + endHour + ":" + endMinute);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.schedule_first_slot:
                // Both slots open the same screen and differ only in the "index" extra, 0 for the
                // first slot and 1 for the second.
                Intent intent = new Intent(this, ScheduledSelectTimeActivity.class);
                intent.putExtra("index", 0);
                startActivity(intent);
                break;
            case R.id.schedule_second_slot:
                intent = new Intent(this, ScheduledSelectTimeActivity.class);
                intent.putExtra("index", 1);
                startActivity(intent);
                break;
            case R.id.button_cancel:
                finish();
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent evt) {
        if (evt.getType().equals("scheduled")) {
            String str = evt.getMessage();
            // The message must be two integers joined by "-", such as "3600-7200", which shows
            // 01:00-02:00; any other format throws on index or parse.
            String[] times = str.split("-");
            int startSeconds = Integer.parseInt(times[0]);
            int endSeconds = Integer.parseInt(times[1]);
            boolean flag = evt.isaBoolean();
            int code = evt.getCode();
            // Code 99 updates the first slot and 100 the second, and other codes are ignored; for
            // either slot, a false flag shows the off text instead of the range.
            switch (code) {  //根据第一槽跟第二槽判断是否关闭，如果关闭了，就重新设置他的内容并且改变字体颜色
                case 99:
                    firstEnabled = flag;
                    if (firstEnabled) {
                        showTimeRange(startSeconds, endSeconds, firstSlotText);
                    } else {
                        firstSlotText.setText(getResources().getString(R.string.scheduled_off));
                        firstSlotText.setTextColor(getResources().getColor(R.color.scheduled_slot_off));
                    }
                    break;
                case 100:
                    secondEnabled = flag;
                    if (secondEnabled) {
                        showTimeRange(startSeconds, endSeconds, secondSlotText);
                    } else {
                        secondSlotText.setText(getResources().getString(R.string.scheduled_off));
                        secondSlotText.setTextColor(getResources().getColor(R.color.scheduled_slot_off));
                    }
                    break;
            }
        }
    }

    private void updateStorageViews() { //设置视图
        // "0.00GB" is both the default and the marker for no saved limit; in that case the limit
        // is half of availableSizeText, so 12.50GB gives 6.25.
        String savedSize = prefs.getString("setSize", "0.00GB");
        if (savedSize.equals("0.00GB")) {
            recordLimit = parseSizeGb(availableSizeText) / 2;//recordLimit 默认可用空间的一半
        } else {
            recordLimit = parseSizeGb(savedSize);
        }
        // recordLimit is concatenated as a raw double, so 6.25 shows as "6.25GB" but a saved "1GB"
        // shows as "1.0GB".
        limitView.setText(String.format(getString(R.string.scheduled_space_limit), (recordLimit + "GB")));
        totalView.setText(getString(R.string.scheduled_total) + totalSizeText);
        availableView.setText(getString(R.string.scheduled_available) + availableSizeText);
        // Remaining is the total minus the limit, clamped at zero so a saved limit above the
        // current total never shows a negative size.
        double remainingSize = totalSize - recordLimit;
        if (remainingSize < 0.0) {
            remainingSize = 0.0;
        }
        //剩余容量
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String format = decimalFormat.format(remainingSize) + "GB";
        remainingView.setText(getString(R.string.scheduled_remaining) + format);

        double availableSize = parseSizeGb(availableSizeText);
        // Since availableSizeText now holds totalSize, the bar shows the limit as a share of the
        // total: 6.25 of 12.50 sets progress 50, and the int cast drops any fraction.
        double limitRatio = recordLimit / availableSize;

        seekBar.setProgress((int) (limitRatio * 100.0));
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress in updateStorageViews also triggers this callback, so returning when
        // fromUser is false keeps that call from rewriting the labels or selectedSizeText.
        if (!fromUser) {
            return;
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        //总容量乘以滑动比，除以100，解析后即为设置的容量
        selectedSizeText = decimalFormat.format(totalSize * progress / 100.0) + "GB";
        selectedSize = parseSizeGb(selectedSizeText);
        String format;
        // A selection of 1 GB or less is shown as the 1GB minimum, with the remaining size
        // computed from 1.0.
        if (selectedSize <= 1.0) {
            limitView.setText(String.format(getString(R.string.scheduled_space_limit), "1GB"));
            format = new DecimalFormat("0.00").format(totalSize - 1.0) + "GB";
        } else {
            double remainingSize = totalSize - selectedSize;
            if (remainingSize < 0.0) {
                remainingSize = 0.0;
            }
            limitView.setText(String.format(getString(R.string.scheduled_space_limit), selectedSizeText));
            format = new DecimalFormat("0.00").format(remainingSize) + "GB";
        }
        remainingView.setText(getString(R.string.scheduled_remaining) + format);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A touch that moved nothing chose no size, and the saved limit stays.
        if (selectedSizeText == null) {
            return;
        }
        // Below 1 GB the text "1GB" is saved, and exactly 1.0 saves "1.00GB"; both parse back to
        // 1.0, so the "0.00GB" marker is never written here.
        if (selectedSize < 1.0) {
            prefs.edit().putString("setSize", "1GB").commit();
        } else {
            prefs.edit().putString("setSize", selectedSizeText).commit();
        }
    }
}
