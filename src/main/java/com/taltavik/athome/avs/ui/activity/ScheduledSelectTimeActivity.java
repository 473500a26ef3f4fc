/*
 * Lets the user edit one of two daily recording time windows, picked by the "index" extra, with an
 * enable toggle and four hour and minute wheels that drive "HH:mm" start and end labels. onCreate
 * loads the device schedule, binds the views, fills the labels and wheels from the chosen setting,
 * and then registers the click handler. Each wheel change rewrites one label and pushes the other
 * end ten minutes away whenever the end would fall before the start. Save converts the labels'
 * strings back to seconds of the day, posts a MessageEvent on EventBus, and sends both slots to
 * the device, with the other slot's loaded values carried over unchanged.
 */
package com.taltavik.athome.avs.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.modelBean.MessageEvent;
import com.taltavik.athome.avs.ui.view.wheel.widget.OnWheelChangedListener;
import com.taltavik.athome.avs.ui.view.wheel.widget.WheelScrollListener;
import com.taltavik.athome.avs.ui.view.wheel.widget.WheelView;
import com.taltavik.athome.avs.ui.view.wheel.widget.adapters.NumericWheelAdapter;
import com.taltavik.athome.avs.ui.view.wheel.widget.adapters.WheelAdapter;
import com.taltavik.rvs.jni.NativeDeviceInfo;
import com.taltavik.rvs.streamer.Media;
import com.taltavik.rvs.streamer.Streamer;
import com.taltavik.rvs.streamer.bean.RvsTimeRecordInfo;
import com.taltavik.rvs.streamer.bean.ScheduleSetting;

import org.greenrobot.eventbus.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 选择时间界面
 */
public class ScheduledSelectTimeActivity extends BaseActivity {
    private Button backButton;
    private WheelView startHourWheel, startMinuteWheel
            , endHourWheel, endMinuteWheel;
    /**
     * Set by showTimeText and then used by refreshUi as the wheels' starting positions.
     */
    private int startHour = 0, startMinute = 0, endHour = 0, endMinute = 0;
    private ImageView enableSwitch;
    private Button saveButton;
    private TextView modeLabel, startTimeView, endTimeView, titleView;
    private LinearLayout detailLayout;
    private Media media;
    private Intent intent;
    private int settingIndex;
    private boolean enabled;
    /**
     * Seconds since midnight, for example 08:30 is 30600.
     */
    private int startSecond, endSecond;
    private ScheduleSetting currentSetting, firstSetting, secondSetting;
    /**
     * True when the latest wheel change came from a start wheel; it decides which label is edited
     * and which side gets adjusted.
     */
    private boolean startTimeSelected;
    /**
     * "HH:mm" strings written by onWheelValueChanged and read by the save branch of onClick.
     */
    private String startTime, endTime;

    private RvsTimeRecordInfo recordTimeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduled_select_time_layout);
        // Order matters: loadSchedule sets settingIndex and the two settings, initViews reads
        // settingIndex and binds the views, and refreshUi needs both of these before it can run.
        loadSchedule();

        initViews();

        refreshUi();

        setListeners();
    }

    /**
     * load the schedule data
     */
    private void loadSchedule() {
        media = Streamer.getStreamer().getMedia();
        intent = getIntent();

        // default is 1 of setting
        settingIndex = intent.getIntExtra("index", 1);

        // A null result is replaced with an empty info object so the defaults below can fill it
        // in.
        recordTimeInfo = NativeDeviceInfo.getInstance().getStreamerRecordSchedule(0);
        if (recordTimeInfo == null) {
            recordTimeInfo = new RvsTimeRecordInfo();
        }
        if (recordTimeInfo.getScheduleSettings() == null) {
            // Defaults used when the device reports no settings: disabled, 0 to 86340 (23*3600 +
            // 59*60, that is 23:59), interval 2 and week flag 127. Both array slots refer to the
            // same object.
            ScheduleSetting[] settings = new ScheduleSetting[2];
            ScheduleSetting scheduleSetting = new ScheduleSetting();
            scheduleSetting.setEnable(false);
            scheduleSetting.setStartSecond(0);
            scheduleSetting.setEndSecond(86340);
            scheduleSetting.setIntervalValue(2);
            scheduleSetting.setWeekFlag(127);
            settings[0] = scheduleSetting;
            settings[1] = scheduleSetting;
            recordTimeInfo.setScheduleSettings(settings);
        }
        // Assumes the settings array has at least two entries.
        firstSetting = recordTimeInfo.getScheduleSettings()[0];
        secondSetting = recordTimeInfo.getScheduleSettings()[1];
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.scheduled_sub_back_btn);
        saveButton = (Button) findViewById(R.id.add_device_title_right_button);
        titleView = (TextView) findViewById(R.id.add_device_title_text);

        modeLabel = (TextView) findViewById(R.id.wheel_select_mode_label);
        // Index 0 shows the mode 0 label; any other index shows the mode 1 label.
        if (settingIndex == 0) {
            modeLabel.setText(R.string.scheduled_recorded_mode_0);
        } else {
            modeLabel.setText(R.string.scheduled_recorded_mode_1);
        }

        startTimeView = (TextView) findViewById(R.id.wheel_select_start_time);
        endTimeView = (TextView) findViewById(R.id.wheel_select_end_time);

        enableSwitch = (ImageView) findViewById(R.id.wheel_select_progress_img);

        //滚轮
        startHourWheel = (WheelView) findViewById(R.id.wheel_start_hour);
        startMinuteWheel = (WheelView) findViewById(R.id.wheel_start_minute);
        detailLayout = (LinearLayout) findViewById(R.id.wheel_select_detail);

        //滚轮
        endHourWheel = (WheelView) findViewById(R.id.wheel_end_hour);
        endMinuteWheel = (WheelView) findViewById(R.id.wheel_end_minute);
    }


    private void setListeners() {
        // The activity itself handles clicks; onClick dispatches on the view id.
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        enableSwitch.setOnClickListener(this);
    }

    /**
     * show the time string
     */
    private void showTimeText(int start, int end, TextView startTextView, TextView endTextView) {
        // Splits a second count into hours and minutes, for example 30600 gives m = 510 and h = 8,
        // so m becomes 510 - 480 = 30 and the label reads "08:30". Leftover seconds are dropped.
        // It also stores the parts in the four hour and minute fields.
        int t = start;
        int m = start / 60;
        int h = t / 3600;
        m = m - h * 60;
        startHour = h;
        startMinute = m;
        String sh = h < 10 ? "0" + h : h + "";
        String sm = m < 10 ? "0" + m : m + "";
        t = end;
        m = end / 60;
        h = t / 3600;
        m = m - h * 60;
        endHour = h;
        endMinute = m;
        String eh = h < 10 ? "0" + h : h + "";
        String em = m < 10 ? "0" + m : m + "";
        startTextView.setText(sh + ":" + sm);
        endTextView.setText(eh + ":" + em);
    }


    /**
     * update the ui view
     */
    private void refreshUi() {
        titleView.setText(getResources().getString(R.string.scheduled_recorded_title_text));
        saveButton.setText(R.string.scheduled_recorded_save_text);

        // Index 0 edits firstSetting; any other value edits secondSetting.
        if (settingIndex == 0) {
            currentSetting = firstSetting;
        } else {
            currentSetting = secondSetting;
        }

        enabled = currentSetting.isEnable();
        if (enabled) {
            detailLayout.setVisibility(View.VISIBLE);
        } else {
            detailLayout.setVisibility(View.GONE);
        }
        enableSwitch.setSelected(enabled);
        // A disabled setting shows the full-day range 00:00 to 23:59 (82740 seconds) instead of
        // its stored times.
        if (enabled) {
            startSecond = currentSetting.getStartSecond();
            endSecond = currentSetting.getEndSecond();
        } else {
            startSecond = 0;
            endSecond = 23 * 3600 + 59 * 60;
        }
        showTimeText(startSecond, endSecond, startTimeView, endTimeView);

        // This must run after showTimeText, which sets startHour and the other fields. Because
        // every range starts at 0, a wheel's item index equals its value.
        setupWheel(startHourWheel, 0, 23, startHour);
        setupWheel(startMinuteWheel, 0, 59, startMinute);

        setupWheel(endHourWheel, 0, 23, endHour);
        setupWheel(endMinuteWheel, 0, 59, endMinute);
    }

    /**
     * setup the wheel view
     */
    private void setupWheel(WheelView wheelView, int min, int max, int current) {
        // The adapter lists min through max. The change listener passes the wheel's view id on, so
        // one handler serves all four wheels, and the scroll callbacks do nothing.
        WheelAdapter adapter = new NumericWheelAdapter(this, min, max);
        adapter.setTextColor(getResources().getColor(R.color.com_common_text));
        wheelView.setViewAdapter(adapter);
        OnWheelChangedListener changeListener = new OnWheelChangedListener() {
            @Override
            public void onWheelChanged(WheelView wheel, int oldValue, int newValue) {
                int id = wheel.getId();
                onWheelValueChanged(id, newValue);
            }
        };
        WheelScrollListener scrollListener = new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
            }
        };
        wheelView.setOnWheelChangedListener(changeListener);
        wheelView.setOnWheelScrollListener(scrollListener);
        wheelView.setCurrentItem(current);
    }

    /**
     * wheel value change callback
     */
    private void onWheelValueChanged(int id, int value) {
        // Treats every id other than the two start wheels as an end-wheel change.
        startTimeSelected = (id == R.id.wheel_start_hour || id == R.id.wheel_start_minute);

        // Uses the current label text as the base, so only the part that changed is replaced.
        startTime = startTimeView.getText().toString();
        endTime = endTimeView.getText().toString();

        String[] startTimes = startTime.split(":");
        String[] endTimes = endTime.split(":");
        // For example, if the end hour wheel moves to 7 while the end label reads "18:45", endTime
        // becomes "07:45".
        if (id == R.id.wheel_start_hour || id == R.id.wheel_end_hour) {
            if (startTimeSelected) {
                if (startTimes.length == 2) {
                    if (value < 10) {
                        startTimes[0] = "0" + value;
                    } else {
                        startTimes[0] = value + "";
                    }
                    startTime = startTimes[0] + ":" + startTimes[1];
                }
            } else {
                if (endTimes.length == 2) {
                    if (value < 10) {
                        endTimes[0] = "0" + value;
                    } else {
                        endTimes[0] = value + "";
                    }
                    endTime = endTimes[0] + ":" + endTimes[1];
                }
            }
        } else if (id == R.id.wheel_start_minute || id == R.id.wheel_end_minute) {
            if (startTimeSelected) {
                if (startTimes.length == 2) {
                    if (value < 10) {
                        startTimes[1] = "0" + value;
                    } else {
                        startTimes[1] = value + "";
                    }
                    startTime = startTimes[0] + ":" + startTimes[1];
                }
            } else {
                if (endTimes.length == 2) {
                    if (value < 10) {
                        endTimes[1] = "0" + value;
                    } else {
                        endTimes[1] = value + "";
                    }
                    endTime = endTimes[0] + ":" + endTimes[1];
                }
            }
        }

        // SimpleDateFormat parses "HH:mm" as that time on the epoch date in the default time zone.
        // All four values share that base, so only comparisons between them are meaningful.
        long startMillis = parseTime(startTime);
        long endMillis = parseTime(endTime);
        long maxMillis = parseTime("23" + ":59");
        long minMillis = parseTime("00:00");
        if (startTimeSelected) {
            startTimeView.setText(startTime.substring(0, 5));

            // For example, start 22:00 with end 21:00 moves the end to 22:10. A start after 23:49
            // cannot fit ten minutes, so the end is clamped to 23:59.
            if (endMillis < startMillis) {
                long addMillis = 10 * 60 * 1000;
                long latestStartMillis = maxMillis - addMillis;
                if (startMillis <= latestStartMillis) {
                    long endTimeMillis = startMillis + addMillis;
                    String newEndTime = formatTime(endTimeMillis);

                    endTimeView.setText(newEndTime);
                    endTime = newEndTime;
                    String[] newEndTimes = endTime.split(":");
                    if (newEndTimes.length == 2) {
                        int endAreaHour = Integer.parseInt(newEndTimes[0]);
                        int endAreaMinute = Integer.parseInt(newEndTimes[1]);
                        // Moves the end wheels to match the new label; item index equals the hour
                        // or minute value.
                        endHourWheel.setCurrentItem(endAreaHour);
                        endMinuteWheel.setCurrentItem(endAreaMinute);
                    }
                } else if (startMillis > latestStartMillis) {
                    endTimeView.setText("23:59");
                    endTime = "23:59";
                    endHourWheel.setCurrentItem(23);
                    endMinuteWheel.setCurrentItem(59);
                }
            }
        } else {
            endTimeView.setText(endTime.substring(0, 5));
            // Mirrors the start case: the start becomes end minus ten minutes, for example end
            // 09:00 with start 10:00 gives 08:50. If that would not be after 00:00 (end at 00:10
            // or earlier), the start is set to 00:00.
            if (endMillis < startMillis) {
                long addMillis = 10 * 60 * 1000;
                long newStartMillis = endMillis - addMillis;
                if (newStartMillis > minMillis) {
                    String newStartTime = formatTime(newStartMillis);
                    System.out.println(newStartTime);
                    startTimeView.setText(newStartTime);
                    startTime = newStartTime;
                    String[] newStartTimes = startTime.split(":");
                    if (newStartTimes.length == 2) {
                        int startTimeHour = Integer.parseInt(newStartTimes[0]);
                        int startTimeMinute = Integer.parseInt(newStartTimes[1]);
                        startHourWheel.setCurrentItem(startTimeHour);
                        startMinuteWheel.setCurrentItem(startTimeMinute);
                    }
                } else {
                    startTimeView.setText("00:00");
                    startTime = "00:00";
                    startHourWheel.setCurrentItem(0);
                    startMinuteWheel.setCurrentItem(0);
                }
            }
        }
    }

    /**
     * parse the time string
     */
    public long parseTime(String time) {
        // On a parse failure the stack trace is printed and 0 is returned.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        long millis = 0;
        try {
            millis = df.parse(time).getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return millis;
    }

    @Override
    public void onClick(View v) {
        // BaseActivity gets each click first.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.scheduled_sub_back_btn) {
            finish();
        } else if (id == R.id.add_device_title_right_button) {
            // Converts "HH:mm" back to seconds, for example "08:30" gives 8*3600 + 30*60 = 30600.
            String[] startTimes = startTime.split(":");
            String[] endTimes = endTime.split(":");
            startSecond = Integer.parseInt(startTimes[0]) * 3600 + Integer.parseInt(startTimes[1]) * 60;
            endSecond = Integer.parseInt(endTimes[0]) * 3600 + Integer.parseInt(endTimes[1]) * 60;
            MessageEvent messageEvent = new MessageEvent();
            messageEvent.setType("scheduled");
            // Sends the message as "start-end" in seconds, for example "30600-82740", with the
            // enabled flag. Code 99 marks slot 0 and code 100 marks the other slot.
            messageEvent.setMessage(startSecond + "-" + endSecond);
            messageEvent.setaBoolean(enabled);
            if (settingIndex == 0) {
                messageEvent.setCode(99);
                //将订阅事件分发出去
                EventBus.getDefault().post(messageEvent);
                // Sends both slots at once: the edited slot with week flag 127 and interval 2, and
                // the other slot's week flag, enable state and times as loaded.
                media.setRecordDayTime(1, 0, 2,
                        new int[]{127, secondSetting.getWeekFlag()},
                        new boolean[]{enabled, secondSetting.isEnable()},
                        new int[]{startSecond, secondSetting.getStartSecond()},
                        new int[]{endSecond, secondSetting.getEndSecond()}, new int[]{2, 2});
            } else {
                messageEvent.setCode(100);
                //将订阅事件分发出去
                EventBus.getDefault().post(messageEvent);
                media.setRecordDayTime(1, 0, 2,
                        new int[]{firstSetting.getWeekFlag(), 127},
                        new boolean[]{firstSetting.isEnable(), enabled},
                        new int[]{firstSetting.getStartSecond(), startSecond},
                        new int[]{firstSetting.getEndSecond(), endSecond}, new int[]{2, 2});
            }
            finish();
        } else if (id == R.id.wheel_select_progress_img) {
            // The toggle only changes local state and the detail visibility; nothing reaches the
            // device until save.
            enabled = !enabled;
            enableSwitch.setSelected(enabled);
            if (enabled) {
                detailLayout.setVisibility(View.VISIBLE);
            } else {
                detailLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * format the time
     */
    public String formatTime(long millis) {
        // "00:00" is returned if formatting throws. It uses the same pattern and default zone as
        // parseTime, so parseTime("22:00") plus 600000 formats as "22:10".
        String str = "00:00";
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        try {
            str = df.format(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
}
