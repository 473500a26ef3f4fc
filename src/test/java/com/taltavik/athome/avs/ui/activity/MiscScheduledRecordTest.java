/*
 * Checks the scheduled-recording screens. Tests turn a slot on through the time wheels, check that
 * its times are saved to the native schedule and shown again after a reopen, push the end time
 * when the start passes it, and show storage totals and save a space limit from the seek bar. The
 * @Before step turns both slots off, so each test starts with "Off" shown in both slots. The
 * wheels are driven by touch events built in drag().
 */
package com.taltavik.athome.avs.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltavik.athome.avs.R;
import com.taltavik.rvs.jni.NativeDeviceInfo;
import com.taltavik.rvs.streamer.Streamer;
import com.taltavik.rvs.streamer.bean.ScheduleSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class MiscScheduledRecordTest {

    @Before
    public void bothSlotsOff() {
        // Both enable flags are false, which resets whatever an earlier test saved.
        Streamer.getStreamer().getMedia().setRecordDayTime(1, 0, 2, new int[]{127, 127}, new boolean[]{false, false},
                new int[]{0, 0}, new int[]{86340, 86340}, new int[]{2, 2});
        // The main looper is idled so the reset has taken effect before the screen is built.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void slotSwitchedOnWithTimesIsSavedShownAndReadBack() {
        ActivityController<ScheduledRecordActivity> controller = Robolectric.buildActivity(ScheduledRecordActivity.class).setup();
        ScheduledRecordActivity record = controller.get();
        TextView first = record.findViewById(R.id.schedule_first_slot_text);
        assertEquals("Off", first.getText().toString());

        record.findViewById(R.id.schedule_first_slot).performClick();
        Intent next = shadowOf(record).getNextStartedActivity();
        // The first slot opens the picker with index 0. The default of 1 makes a missing extra
        // fail.
        assertEquals(0, next.getIntExtra("index", 1));
        ScheduledSelectTimeActivity select = Robolectric.buildActivity(ScheduledSelectTimeActivity.class, next).setup().get();
        select.findViewById(R.id.wheel_select_progress_img).performClick();
        // The start wheels begin at 00:00, so 8 items up on the hours wheel and 30 up on the
        // minutes wheel give 08:30.
        drag(select, R.id.wheel_start_hour, 8);
        drag(select, R.id.wheel_start_minute, 30);
        // The end wheels begin at 23:59, so dragging down gives 23 − 6 = 17 and 59 − 14 = 45,
        // which is 17:45.
        drag(select, R.id.wheel_end_hour, -6);
        drag(select, R.id.wheel_end_minute, -14);
        assertEquals("08:30", ((TextView) select.findViewById(R.id.wheel_select_start_time)).getText().toString());
        assertEquals("17:45", ((TextView) select.findViewById(R.id.wheel_select_end_time)).getText().toString());
        // Confirming saves the slot, closes the picker and updates the first screen's label.
        select.findViewById(R.id.add_device_title_right_button).performClick();
        assertTrue(select.isFinishing());

        assertEquals("08:30-17:45", first.getText().toString());
        assertEquals(record.getResources().getColor(R.color.scheduled_slot_on), first.getCurrentTextColor());
        ScheduleSetting[] saved = NativeDeviceInfo.getInstance().getStreamerRecordSchedule(0).getScheduleSettings();
        assertTrue(saved[0].isEnable());
        // 8 × 3600 + 30 × 60 = 30,600 s, and the end is 17 × 3600 + 45 × 60 = 63,900 s.
        assertEquals(8 * 3600 + 30 * 60, saved[0].getStartSecond());
        assertEquals(17 * 3600 + 45 * 60, saved[0].getEndSecond());
        assertFalse(saved[1].isEnable());
        controller.destroy();

        // A new instance of the screen must read the saved schedule back, not keep it from the old
        // one.
        ActivityController<ScheduledRecordActivity> again = Robolectric.buildActivity(ScheduledRecordActivity.class).setup();
        assertEquals("08:30-17:45", ((TextView) again.get().findViewById(R.id.schedule_first_slot_text)).getText().toString());
        assertEquals("Off", ((TextView) again.get().findViewById(R.id.schedule_second_slot_text)).getText().toString());
        again.destroy();
    }

    @Test
    public void startMovedPastEndPushesEndTenMinutesLaterInSecondSlot() {
        ActivityController<ScheduledRecordActivity> controller = Robolectric.buildActivity(ScheduledRecordActivity.class).setup();
        controller.get().findViewById(R.id.schedule_second_slot).performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        ScheduledSelectTimeActivity select = Robolectric.buildActivity(ScheduledSelectTimeActivity.class, next).setup().get();
        select.findViewById(R.id.wheel_select_progress_img).performClick();
        // The end hour goes down 18 from 23, to 05:59. Moving the start to 07:00 then puts it past
        // the end.
        drag(select, R.id.wheel_end_hour, -18);
        drag(select, R.id.wheel_start_hour, 7);
        assertEquals("07:00", ((TextView) select.findViewById(R.id.wheel_select_start_time)).getText().toString());
        // The end is pushed to ten minutes after the new start: 07:00 + 10 min = 07:10, or 7 ×
        // 3600 + 600 = 25,800 s.
        assertEquals("07:10", ((TextView) select.findViewById(R.id.wheel_select_end_time)).getText().toString());
        select.findViewById(R.id.add_device_title_right_button).performClick();

        assertEquals("07:00-07:10", ((TextView) controller.get().findViewById(R.id.schedule_second_slot_text)).getText().toString());
        assertEquals("Off", ((TextView) controller.get().findViewById(R.id.schedule_first_slot_text)).getText().toString());
        ScheduleSetting[] saved = NativeDeviceInfo.getInstance().getStreamerRecordSchedule(0).getScheduleSettings();
        // Only the slot that was edited is enabled. The first slot stays off.
        assertFalse(saved[0].isEnable());
        assertTrue(saved[1].isEnable());
        assertEquals(7 * 3600 + 600, saved[1].getEndSecond());
        controller.destroy();
    }

    @Test
    public void storageTotalsShownAndSpaceLimitFromSeekBarSaved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        // 8,000,000 blocks of 4096 bytes, 2,000,000 of them free; 0.5 GB already recorded.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8_000_000, 2_000_000, 2_000_000);
        File recordDir = new File(app.getExternalFilesDir("").getAbsolutePath() + "/AtHome.Recorded.Files/record");
        recordDir.mkdirs();
        try (RandomAccessFile video = new RandomAccessFile(new File(recordDir, "a.mp4"), "rw")) {
            video.setLength(500_000_000L);
        }

        ActivityController<ScheduledRecordActivity> controller = Robolectric.buildActivity(ScheduledRecordActivity.class).setup();
        ScheduledRecordActivity record = controller.get();
        TextView total = record.findViewById(R.id.schedule_total_capacity_text);
        // The totals arrive later, so the label is polled for up to 200 × 10 ms while the main
        // looper is idled.
        for (int i = 0; i < 200 && total.getText().length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
        }
        assertEquals("Total: 32.77GB", total.getText().toString());
        assertEquals("Available: 8.69GB", ((TextView) record.findViewById(R.id.schedule_available_capacity_text)).getText().toString());

        SeekBar seekBar = record.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        listener.onStopTrackingTouch(seekBar);
        // A touch that does not change the progress saves no limit.
        assertNull(app.getSharedPreferences("athome_avs", 0).getString("setSize", null));
        listener.onStartTrackingTouch(seekBar);
        // The resulting "3.48GB" matches 40% of the 8.692 GB available: 3.4768 rounds to 3.48.
        listener.onProgressChanged(seekBar, 40, true);
        listener.onStopTrackingTouch(seekBar);
        assertEquals("Space limit: 3.48GB", ((TextView) record.findViewById(R.id.schedule_size_limit_text)).getText().toString());
        assertEquals("3.48GB", app.getSharedPreferences("athome_avs", 0).getString("setSize", null));
        controller.destroy();
    }

    /** Drags a wheel by whole items, as a finger would: up for later items, down for earlier ones. */
    private static void drag(ScheduledSelectTimeActivity activity, int wheelId, int items) {
        android.view.View wheel = activity.findViewById(wheelId);
        // One wheel item is 36 dp, converted here to pixels with the screen density.
        float step = 36 * activity.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        float y = 500;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < Math.abs(items); i++) {
            // A positive count moves the finger up, toward later items, and a negative count moves
            // it down. Every event uses the same time t.
            y -= Math.signum(items) * step;
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        // The finger is lifted where the last move ended, so the wheel settles on that item.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
    }
}
