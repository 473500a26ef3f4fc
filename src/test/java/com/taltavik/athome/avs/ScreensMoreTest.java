/*
 * Checks the More screen's menu: which activity each item starts, how the store link falls back
 * when nothing can open it, the codec dialog and the restart prompt after it, and sending zipped
 * logs by mail. The @Before method builds a fresh screen and its shadow, and started() reads the
 * next intent through that shadow. The log tests write files into the app's storage "log" folder,
 * then wait for the chooser intent that the screen starts in the background.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

import com.taltavik.athome.avs.ui.activity.AboutActivity;
import com.taltavik.athome.avs.ui.activity.ChangeActivity;
import com.taltavik.athome.avs.ui.activity.DisclaimerActivity;
import com.taltavik.athome.avs.ui.activity.HelpActivity;
import com.taltavik.athome.avs.ui.activity.MoreActivity;
import com.taltavik.athome.avs.ui.activity.RecordedVideoActivity;
import com.taltavik.athome.avs.ui.activity.Working;
import com.taltavik.athome.avs.util.DeviceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensMoreTest {

    private MoreActivity more;
    private ShadowActivity shadow;

    @Before
    public void start() {
        more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        shadow = Shadows.shadowOf(more);
    }

    /**
     * Clicks the item and returns the class name of the activity it started. It throws if nothing
     * was started.
     */
    private String started(int item) {
        more.findViewById(item).performClick();
        return shadow.getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Back on More goes forward to Working rather than simply popping the screen, and it also
     * finishes More.
     */
    @Test
    public void eachItemOpensItsScreenAndBackGoesToWorking() {
        assertEquals(ChangeActivity.class.getName(), started(R.id.cp_view));
        assertEquals(HelpActivity.class.getName(), started(R.id.help_view));
        assertEquals(RecordedVideoActivity.class.getName(), started(R.id.video_intro_view));
        assertEquals(AboutActivity.class.getName(), started(R.id.aboutus_view));
        assertEquals(DisclaimerActivity.class.getName(), started(R.id.mianze_view));
        assertEquals(Working.class.getName(), started(R.id.back));
        assertTrue(more.isFinishing());
    }

    @Test
    public void rateOpensTheStoreOrSaysThereIsNone() {
        // With activity checking on, starting an intent that no activity resolves fails. The
        // screen answers with the no-store toast and records no started intent.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        more.findViewById(R.id.rate_view).performClick();
        assertNull(shadow.getNextStartedActivity());
        assertEquals(more.getString(R.string.no_app_store_installed), ShadowToast.getTextOfLatestToast());

        // Registers an activity whose filter handles VIEW with the "market" scheme, so the same
        // click now resolves and starts a details link for the app's package.
        Shadows.shadowOf(more.getPackageManager()).addActivityIfNotPresent(new ComponentName("store.example", "store.example.Details"));
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(more.getPackageManager()).addIntentFilterForActivity(new ComponentName("store.example", "store.example.Details"), market);
        more.findViewById(R.id.rate_view).performClick();
        assertEquals(Uri.parse("market://details?id=com.taltavik.athome.avs"), shadow.getNextStartedActivity().getData());
    }

    @Test
    public void theCodecChoiceIsSavedAndOffersARestart() {
        SharedPreferences prefs = more.getSharedPreferences("athome_avs", 0);
        // last_resolution is set before a new screen is built, so that screen starts with the
        // saved value of 3.
        prefs.edit().putInt("last_resolution", 3).commit();
        more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        // Opening the screen neither sets a codec nor touches the resolution. Only picking
        // software decoding resets last_resolution, from 3 to 1.
        assertNull(prefs.getString("mediacodec", null));
        assertEquals(3, prefs.getInt("last_resolution", 0));
        assertEquals(View.VISIBLE, more.findViewById(R.id.config_view).getVisibility());
        more.findViewById(R.id.config_view).performClick();
        AlertDialog codec = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.change_codec_type), Shadows.shadowOf(codec).getTitle().toString());
        ((RadioButton) codec.findViewById(R.id.rb_hard)).performClick();
        assertEquals("success", prefs.getString("mediacodec", null));
        ((RadioButton) codec.findViewById(R.id.rb_soft)).performClick();
        assertEquals("fail", prefs.getString("mediacodec", null));
        assertEquals(1, prefs.getInt("last_resolution", 0));

        // Confirming the codec dialog opens a second restart dialog. Confirming that one
        // broadcasts the exit action and finishes the screen. The looper is idled after each click
        // so the dialog and the broadcast are posted before they are checked.
        codec.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(more.getString(R.string.alert_title), Shadows.shadowOf(restart).getTitle().toString());
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.taltavik.android.intent.exit", sent.get(sent.size() - 1).getAction());
        assertTrue(more.isFinishing());
    }

    /**
     * The screen collects logs from the "log" folder under DeviceUtil's storage path, and these
     * helpers work on the same folder.
     */
    private static File logDir() {
        return new File(DeviceUtil.getStoragePath(RuntimeEnvironment.getApplication()) + "/log");
    }

    /**
     * Removes files left from earlier runs so that only the files each test writes are found.
     * listFiles returns null when the folder does not exist.
     */
    private static void clearLogs() {
        File[] files = logDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * The log zip is built off the main thread. This polls for a started intent for up to 300
     * tries of 10 ms (about 3 seconds) and returns null if none appears.
     */
    private Intent awaitStarted() throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadow.getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void sendLogsZipsTheLogsForMail() throws Exception {
        clearLogs();
        logDir().mkdirs();
        // Only names ending in ".log" go into the zip, so "other.txt" checks that other files are
        // left out.
        for (String name : new String[]{"avs.log", "avs_dmn.log", "ich_run_3.log", "other.txt"}) {
            try (FileOutputStream out = new FileOutputStream(new File(logDir(), name))) {
                out.write(("log " + name).getBytes());
            }
        }
        more.findViewById(R.id.send_view).performClick();
        Intent chooser = awaitStarted();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent. Its stream URI is a file path that can be
        // opened directly as a zip.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> names = new ArrayList<String>();
        try (ZipFile file = new ZipFile(zip.getPath())) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                names.add(entry.getName());
            }
        }
        // The names are sorted because entry order in a zip is not fixed. Each entry keeps the
        // "log/" folder prefix.
        java.util.Collections.sort(names);
        assertEquals("[log/avs.log, log/avs_dmn.log, log/ich_run_3.log]", names.toString());
    }

    /**
     * With an empty log folder nothing is started, and the screen shows the no-log toast instead.
     */
    @Test
    public void sendLogsWithNoLogsSaysSo() throws Exception {
        clearLogs();
        logDir().mkdirs();
        more.findViewById(R.id.send_view).performClick();
        assertNull(awaitStarted());
        assertEquals(more.getString(R.string.no_log), ShadowToast.getTextOfLatestToast());
    }
}
