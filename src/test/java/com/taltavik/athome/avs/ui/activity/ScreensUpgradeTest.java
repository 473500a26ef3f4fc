package com.taltavik.athome.avs.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.View;

import com.taltavik.athome.avs.R;
import com.vendor.update.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The upgrade check against the loopback stand-in of the update server, from a BaseActivity screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensUpgradeTest {

    private static final String ACTION = "com.taltavik.athome.avs.intent.action.VERSION_UPGRADE";
    private static final byte[] APK = "PK\u0003\u0004 stand-in apk".getBytes();
    private UpdateServer server;
    private AboutActivity screen;

    private void check(String latest, String minimum) throws Exception {
        check(latest, minimum, APK);
    }

    private void check(String latest, String minimum, byte[] apk) throws Exception {
        server = new UpdateServer(latest, minimum, "Faster video", apk).start(0);
        System.setProperty("avs.update.server", server.baseUrl());
        screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        screen.checkUpgradeVersion("123456789");
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("avs.update.server");
        if (server != null) {
            server.stop();
        }
    }

    private static <T> T await(Callable<T> what) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T value = what.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private static AlertDialog awaitDialog() throws Exception {
        return await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    private Intent nextAlarm(int operation) {
        AlarmManager am = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        long fourHours = SystemClock.elapsedRealtime() + 4 * 3600 * 1000L;
        assertTrue(alarm.getTriggerAtMs() <= fourHours && alarm.getTriggerAtMs() > fourHours - 60000);
        Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ACTION, intent.getAction());
        assertEquals(operation, intent.getIntExtra("VERSION_UPGRADE_AGAIN_OPERATION_CODE", -1));
        return intent;
    }

    @Test
    public void anOlderVersionIsOfferedTheUpgradeWhichDownloadsAndAsksToInstall() throws Exception {
        check("1.1", "1.0");
        AlertDialog dialog = awaitDialog();
        assertNotNull(dialog);
        ShadowAlertDialog shown = Shadows.shadowOf(dialog);
        assertEquals(screen.getString(R.string.update_title), shown.getTitle().toString());
        assertEquals("Faster video", shown.getMessage().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(screen.getString(R.string.upgrade_later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        ShadowActivity.IntentForResult install = await(shadow::getNextStartedActivityForResult);
        assertNotNull(install);
        assertEquals(1, install.requestCode);
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        File apk = new File(install.intent.getData().getPath());
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals(100, ((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).getProgress());

        shadow.receiveResult(install.intent, Activity.RESULT_OK, null);
        nextAlarm(3);
    }

    @Test
    public void aDownloadTheServerRefusesIsNotInstalledAndSaysSo() throws Exception {
        check("1.1", "1.1", null);
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(screen.getString(R.string.upgrade_failed), await(ShadowToast::getTextOfLatestToast));
        assertNull(Shadows.shadowOf(screen).getNextStartedActivityForResult());
    }

    @Test
    public void aForcedUpgradeHasNoLater() throws Exception {
        check("1.1", "1.1");
        AlertDialog dialog = awaitDialog();
        assertNotNull(dialog);
        assertEquals(screen.getString(R.string.upgrade_force_content), Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals(screen.getString(R.string.upgrade_now), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void theLatestVersionGetsNoDialog() throws Exception {
        check("1.0", "0.9");
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theAlarmChecksAgainAndShowsTheDialogAgain() throws Exception {
        UpdateServer gone = new UpdateServer("1.1", "1.0", "", APK).start(0);
        gone.stop();
        System.setProperty("avs.update.server", gone.baseUrl());
        screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        screen.cid = "123456789";
        screen.registerReceiver(screen.versionUpgradeReceiver, new IntentFilter(ACTION));
        screen.checkUpgradeVersion(screen.cid);
        assertNotNull(await(() -> Shadows.shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm()));
        nextAlarm(1);

        server = new UpdateServer("1.1", "1.0", "Faster video", APK).start(0);
        System.setProperty("avs.update.server", server.baseUrl());
        Shadows.shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        AlertDialog dialog = awaitDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        PendingIntent again = Shadows.shadowOf((AlarmManager) screen.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation;
        nextAlarm(3);
        again.send();
        dialog = awaitDialog();
        assertNotNull(dialog);
        assertEquals("Faster video", Shadows.shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        screen.sendBroadcast(new Intent(ACTION).putExtra("VERSION_UPGRADE_AGAIN_OPERATION_CODE", 2));
        dialog = awaitDialog();
        assertNotNull(dialog);
        assertEquals("Faster video", Shadows.shadowOf(dialog).getMessage().toString());
    }
}
