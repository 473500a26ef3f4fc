/*
 * Covers the keep-alive parts outside the activities: the daemon service relaunching an app that
 * died, the heartbeat monitor restarting a missing daemon and logging memory, the boot receiver
 * honouring the self-start preference, and the device-admin and upgrade receivers. Tests send real
 * broadcasts through the application and check the results with Robolectric's shadows of
 * ActivityManager, Process, services and the log. setUp clears ProcessHelper's cached
 * ActivityManager. tearDown puts back the log directory that one test redirects.
 */
package com.taltavik.athome.avs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.taltavik.rvs.streamer.util.LogUtil;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiscKeepAliveTest {
    /**
     * The launcher activity's class name, expected on every relaunch and boot start.
     */
    private static final String LOADING = "com.taltavik.athome.avs.ui.activity.LoadingActivity";
    private static final String HEARTBEAT = "com.taltavik.android.intent.app_heartbeat";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // ProcessHelper keeps the first ActivityManager it meets; each test has a new application.
        Field am = ProcessHelper.class.getDeclaredField("activityManager");
        am.setAccessible(true);
        // With the field set to null, ProcessHelper has to fetch this test's ActivityManager the
        // next time it needs one.
        am.set(null, null);
    }

    @After
    public void tearDown() {
        // This undoes the redirect to the temporary folder, which TemporaryFolder deletes after
        // the test.
        LogUtil.setLogDir(null);
    }

    @Test
    public void daemonGoesForegroundAndRelaunchesAppThatDied() {
        // No processes are listed and pid 4321 is saved. The test then expects that pid to be
        // killed and the launcher to be started again.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        ProcessHelper.savePid(4321);

        AvsDaemonService daemon = Robolectric.buildService(AvsDaemonService.class).create().startCommand(0, 1).get();
        assertEquals(11111, shadowOf(daemon).getLastForegroundNotificationId());
        String logFile = null;
        // The root logger's appenders are scanned and the last FileAppender's file is kept, to
        // check the daemon's log name.
        for (Object appender : Collections.list(Logger.getRootLogger().getAllAppenders())) {
            if (appender instanceof FileAppender) {
                logFile = ((FileAppender) appender).getFile();
            }
        }
        assertTrue(logFile, logFile.endsWith("log/avs_dmn.log"));

        Intent launch = null;
        // Each round advances the main looper 2 s and sleeps 20 ms, for at most 100 rounds, until
        // the relaunch intent appears.
        for (int i = 0; i < 100 && launch == null; i++) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            launch = shadowOf(app).getNextStartedActivity();
            sleep();
        }
        assertNotNull(launch);
        assertEquals(LOADING, launch.getComponent().getClassName());
        // A service can start an activity only with FLAG_ACTIVITY_NEW_TASK, because it has no task
        // of its own.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(4321));

        // A heartbeat carrying the "stop" extra makes the daemon stop itself.
        app.sendBroadcast(new Intent(HEARTBEAT).putExtra("stop", true));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(daemon).isStoppedBySelf());
    }

    @Test
    public void heartbeatRestartsMissingDaemonLogsMemoryAndExitEndsDaemon() throws Exception {
        // Robolectric's process list holds only the app's main process: the daemon is missing.
        HeartbeatMonitor monitor = new HeartbeatMonitor(app, new Handler(Looper.getMainLooper()));
        monitor.start();
        Intent started = null;
        // The loop polls up to 100 times, 20 ms apart, for the monitor to start the daemon
        // service.
        for (int i = 0; i < 100 && started == null; i++) {
            ShadowLooper.idleMainLooper();
            started = shadowOf(app).getNextStartedService();
            sleep();
        }
        assertNotNull(started);
        assertEquals(AvsDaemonService.class.getName(), started.getComponent().getClassName());

        File logDir = tmp.newFolder();
        LogUtil.setLogDir(logDir.getPath());
        // The memory task is run directly rather than waiting for its schedule. It writes its line
        // to log/ich_run_0.log under the chosen directory.
        monitor.memoryTask.run();
        assertTrue(new String(Files.readAllBytes(new File(logDir, "log/ich_run_0.log").toPath()))
                .contains("AvailMemory"));

        // The daemon is built from the intent the monitor sent, so stopping the monitor can be
        // seen ending it.
        AvsDaemonService daemon = Robolectric.buildService(AvsDaemonService.class, started).create().startCommand(0, 1).get();
        monitor.stop();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(daemon).isStoppedBySelf());
        // Stopping the monitor also kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Thirty seconds later nothing has been started again, so an exit is not treated as a
        // death to recover from.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void bootStartsAppOnlyWhenSelfStartIsOn() {
        // Without the "bootcompleted" preference, boot starts nothing. With it set to true, boot
        // starts the launcher.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.getSharedPreferences("athome_avs", Context.MODE_PRIVATE).edit().putBoolean("bootcompleted", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(LOADING, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deviceAdminBroadcastsActiveStateAndUpgradeAlarmReachesItsReceiver() {
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        ShadowLooper.idleMainLooper();
        assertTrue(lastActive(true));
        // The disable action is delivered by calling onReceive directly rather than by a
        // broadcast.
        new DeviceReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertFalse(lastActive(true));

        app.sendBroadcast(new Intent("com.taltavik.athome.avs.intent.action.VERSION_UPGRADE"));
        ShadowLooper.idleMainLooper();
        // The upgrade receiver is only checked for having run, through its log tag.
        assertTrue(ShadowLog.getLogsForTag("VersionUpgradeReceiver").stream()
                .anyMatch(l -> l.msg.contains("onReceive")));
    }

    /**
     * Returns the ACTIVE extra of the most recent DeviceReceiver broadcast. A missing extra reads
     * as !fallback, so with true passed it reads as false.
     */
    private boolean lastActive(boolean fallback) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = null;
        for (Intent i : sent) {
            if ("com.taltavik.athome.avs.service.DeviceReceiver".equals(i.getAction())) {
                last = i;
            }
        }
        assertNotNull(last);
        return last.getBooleanExtra("ACTIVE", !fallback);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
