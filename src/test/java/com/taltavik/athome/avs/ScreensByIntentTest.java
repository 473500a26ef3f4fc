/*
 * Drives screens that are opened straight from an intent rather than from another screen, each in
 * its own Robolectric activity, and checks what they save, start or show. Some tests only click
 * views. The permission test also feeds a fake power-manager state and an activity result back
 * into the screen. The pattern test sends synthetic touch events through the draw helper, so the
 * lock view has to be laid out first.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.henleylee.lockpattern.PatternLockerView;
import com.taltavik.athome.avs.ui.activity.ConfigActivity;
import com.taltavik.athome.avs.ui.activity.DisguiseActivity;
import com.taltavik.athome.avs.ui.activity.PermissionActivity;
import com.taltavik.athome.avs.ui.activity.ShowWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The screens that nothing links, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class ScreensByIntentTest {

    /**
     * Reads the visible text of the TextView with this id. The cast fails if the id names another
     * kind of view.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each click on the codec button flips the stored "mediacodec" value, so the second click
     * undoes the first. The opt button then shows the reboot toast and closes the screen.
     */
    @Test
    public void configTogglesTheCodecPref() {
        // Reads from the same "athome_avs" preferences file that the screen writes to, so every
        // click is visible at once without reloading.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        SharedPreferences prefs = config.getSharedPreferences("athome_avs", 0);
        config.findViewById(R.id.codec_btn).performClick();
        assertEquals("success", prefs.getString("mediacodec", null));
        config.findViewById(R.id.codec_btn).performClick();
        assertEquals("fail", prefs.getString("mediacodec", null));
        config.findViewById(R.id.opt).performClick();
        assertEquals(config.getString(R.string.rebootNow), ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFinishing());
    }

    /**
     * The screen takes everything it shows from the two extras: it loads "url" into the WebView
     * and puts "title" in the header.
     */
    @Test
    public void showWebShowsTheUrlAndTitleFromTheIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowWebActivity.class)
                .putExtra("url", "file:///android_asset/taltaVikPrivacyPolicyEN.html")
                .putExtra("title", "Policy");
        // The intent has to be passed to buildActivity, because the extras are read while setup
        // runs.
        ShowWebActivity web = Robolectric.buildActivity(ShowWebActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/taltaVikPrivacyPolicyEN.html",
                Shadows.shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Policy", text(web, R.id.add_device_title_text));
        // This screen hides the header's right button, and back only finishes the activity.
        assertEquals(View.GONE, web.findViewById(R.id.add_device_title_right_button).getVisibility());
        web.findViewById(R.id.back).performClick();
        assertTrue(web.isFinishing());
    }

    /**
     * Each of the three permission rows opens a different system settings page. Only the battery
     * row is started for a result, and its result decides which of its two views is shown.
     */
    @Test
    public void permissionOpensEachSystemPage() {
        PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        assertEquals(screen.getString(R.string.permission_title), text(screen, R.id.top_title));
        assertEquals(View.GONE, screen.findViewById(R.id.battery_optimization_permission_text_done).getVisibility());

        // The battery request carries the app's own package as a "package:" URI, so the system
        // page asks about this app alone.
        screen.findViewById(R.id.battery_optimization_permission_text).performClick();
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.intent.getAction());
        assertEquals("package:" + screen.getPackageName(), asked.intent.getDataString());
        // The exemption is set on the shadow PowerManager before the result comes back, so the
        // screen finds the app exempt when it handles that result. That swaps the row for its done
        // mark.
        PowerManager pm = (PowerManager) screen.getSystemService(Context.POWER_SERVICE);
        Shadows.shadowOf(pm).setIgnoringBatteryOptimizations(screen.getPackageName(), true);
        shadow.receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.battery_optimization_permission_text_done).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.battery_optimization_permission_text).getVisibility());

        // The overlay and app-details pages are opened with plain startActivity, so they show up
        // as ordinary started intents and not as results.
        screen.findViewById(R.id.accessibility_text).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadow.getNextStartedActivity().getAction());
        screen.findViewById(R.id.setup_permission_text).performClick();
        Intent details = shadow.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + screen.getPackageName(), details.getDataString());
    }

    /** Draws through the given cells (row * 3 + column) of the 3x3 grid. */
    private static void draw(PatternLockerView view, int... cells) {
        // Every event in one drawn pattern shares the same down time t. Event times go up by one
        // per cell, and the UP event follows the last cell.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Moves to the centre of the cell: column = cell % 3 and row = cell / 3. For cell 5
            // that is column 2 and row 1, so x = 2.5 * width / 3 and y = 1.5 * height / 3.
            float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3;
            float y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
            // Only the first cell gets ACTION_DOWN. The rest are moves, so the view sees one
            // unbroken stroke.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /**
     * A pattern is saved only after it is drawn twice the same way. A pattern that is too short or
     * does not match is rejected with a message, and nothing is stored.
     */
    @Test
    public void disguiseKeepsAPatternDrawnTwice() {
        // visible() makes the lock view lay out. Without a width and height, draw would put every
        // touch at (0, 0).
        DisguiseActivity screen = Robolectric.buildActivity(DisguiseActivity.class).setup().visible().get();
        PatternLockerView locker = screen.findViewById(R.id.pattern_lock_view);
        TextView message = screen.findViewById(R.id.massage);
        SharedPreferences prefs = screen.getSharedPreferences("GUESTURECODE", 0);
        assertEquals(screen.getString(R.string.disguise_title), text(screen, R.id.top_title));
        assertTrue(locker.getWidth() > 0);

        // Three dots are one fewer than the minimum of 4 that the message is formatted with, and
        // the warning is shown in opaque red.
        draw(locker, 0, 1, 2);
        assertEquals(String.format(screen.getString(R.string.disguise_min_dots), 4), message.getText().toString());
        assertEquals(0xffff0000, message.getCurrentTextColor());

        draw(locker, 0, 1, 2, 5);
        assertEquals(screen.getString(R.string.disguise_draw_again), message.getText().toString());

        // A second pattern that differs from the first leaves the preferences empty and keeps the
        // screen open.
        draw(locker, 0, 3, 6, 7);
        assertEquals(screen.getString(R.string.disguise_patterns_differ), message.getText().toString());
        assertFalse(prefs.contains("GUESTURECODEVALUE"));
        assertFalse(screen.isFinishing());

        // Redrawing the first pattern still matches after the mismatch, so the first pattern was
        // kept. It is stored as its cell indexes joined together, here "0125".
        draw(locker, 0, 1, 2, 5);
        assertEquals("0125", prefs.getString("GUESTURECODEVALUE", null));
        assertTrue(screen.isFinishing());
    }
}
