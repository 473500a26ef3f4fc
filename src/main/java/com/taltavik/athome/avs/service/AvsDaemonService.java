/*
 * Keeps the main app process alive from a separate sticky service: a worker thread checks every 20
 * seconds whether the app process is listed and, unless the user has quit, kills any recorded
 * stale pid and relaunches the app 2 seconds later on the main thread. Both onCreate and
 * onStartCommand register the heartbeat receiver and call startDaemon, and the flag and null
 * checks keep repeated calls from doubling either. The receiver copies the userquit extra into
 * userQuit, which the worker reads on its next pass, and a stop extra runs stopDaemon, which
 * releases the player, receiver and thread before killing this process.
 */
package com.taltavik.athome.avs.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import de.mindpipe.android.logging.log4j.LogConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.taltavik.athome.avs.AvsApplication;
import com.taltavik.athome.avs.R;
import com.taltavik.athome.avs.util.CommonUtil;
import com.taltavik.athome.avs.util.DeviceUtil;

import java.io.File;

public class AvsDaemonService extends Service {
    private Logger log;

    private MediaPlayer bgmPlayer;

    /**
     * Limits registerReceiver and unregisterReceiver to one call each per registration, whether
     * entry comes through onCreate, onStartCommand or both.
     */
    private boolean receiverRegistered;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Thread daemonThread;

    /**
     * False until a heartbeat broadcast says otherwise; while false, the worker relaunches the app
     * whenever it finds it gone.
     */
    private boolean userQuit;

    private BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.taltavik.android.intent.app_heartbeat".equals(intent.getAction())) {
                if (null != intent) {
                    // Every heartbeat overwrites the flag, so a later broadcast without the extra
                    // sets it back to false.
                    userQuit = intent.getBooleanExtra("userquit", false);
                    if (intent.getBooleanExtra("stop", false)) {
                        stopDaemon();
                    }
                }
            }
        }

    };


    static{
        // Runs once when the class loads, so the app context must already be available; any
        // failure only prints a stack trace.
        LogConfigurator config = new LogConfigurator();
        try{
            config.setFileName(DeviceUtil.getStoragePath(AvsApplication.getAppContext()) + File.separator + "log/avs_dmn.log");
            config.setRootLevel(Level.DEBUG);
            config.setMaxBackupSize(0);
            config.setFilePattern("%d - [%p::%c::%t(%F:%L)] - %m%n");
            // 2 * 1024 * 1024 = 2,097,152 bytes is the file size limit, set together with zero
            // backups.
            config.setMaxFileSize(2 * 1024 * 1024L);
            config.configure();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log = Logger.getLogger("AvsDaemonService");
        log.debug("onCreate:"+ Process.myPid());

        log.debug("version:" + CommonUtil.getVersionName(this)+","
                + "device:" + Build.MANUFACTURER + "_" + Build.MODEL +","
                + "sdk:"+ Build.VERSION.SDK_INT +","
                + "os:" + Build.VERSION.RELEASE+","
                + "abi:" + Build.CPU_ABI);

        if (!receiverRegistered) {
            registerReceiver(heartbeatReceiver, new IntentFilter("com.taltavik.android.intent.app_heartbeat"));
            receiverRegistered = true;
        }

        startDaemon();
    }

    private boolean isHuawei;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        isHuawei = DeviceUtil.isHuaweiDevice();
        log.info("isHuawei:" + isHuawei);

        // The device check runs on every start command, but the looping player is created only
        // once and lives until stopDaemon stops it.
        if (isHuawei && bgmPlayer == null) {
            bgmPlayer = MediaPlayer.create(this, R.raw.bgm);
            bgmPlayer.setLooping(true);
            bgmPlayer.start();
        }

        // Any exception from building the notification or from startForeground is printed, and the
        // service carries on without foreground status.
        if (!DeviceUtil.isGingerbreadOrBelow()){
            try {
                Notification notification = new Notification(R.drawable.applicationlogo, getText(R.string.appName),
                        System.currentTimeMillis());
                Intent notificationIntent = new Intent();
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                notification.setLatestEventInfo(this, getText(R.string.appName),getText(R.string.appName), pendingIntent);
                startForeground(11111, notification);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (!receiverRegistered) {
            registerReceiver(heartbeatReceiver, new IntentFilter("com.taltavik.android.intent.app_heartbeat"));
            receiverRegistered = true;
        }

        startDaemon();
        // START_STICKY lets the system recreate the service after its process dies, which runs
        // onStartCommand again so the receiver and the worker return.
        return Service.START_STICKY;
    }

    /**
     * Runs from the receiver and from onDestroy; the null and flag checks let a repeated call skip
     * what is already released, and the process is killed only after the worker has been stopped.
     */
    private void stopDaemon() {
        int pid = Process.myPid();
        log.debug("stopservice pid:" + pid);
        stopForeground(true);
        stopSelf();
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer = null;
        }
        if (receiverRegistered) {
            unregisterReceiver(heartbeatReceiver);
            receiverRegistered = false;
        }

        if (daemonThread != null) {
            // Clearing running ends the loop at its next check, and interrupt cuts the 20-second
            // sleep short; join then waits at most 2 seconds.
            running = false;
            daemonThread.interrupt();
            try {
                daemonThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            daemonThread = null;
        }

        Process.killProcess(pid);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        log.debug("onDestroy");
        super.onDestroy();
        stopDaemon();
    }

    private boolean running;

    /**
     * Always sets running, but creates a thread only when none exists, so onCreate and
     * onStartCommand share one worker.
     */
    private void startDaemon() {
        running = true;
        if (daemonThread == null) {
            daemonThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        while (running) {
                            boolean avsRunning = ProcessHelper.isAvsRunning();
                            if (!avsRunning) {
                                log.debug("userquit：" + userQuit);
                                // After a user quit, the service leaves the foreground, stops and
                                // kills its own process instead of relaunching.
                                if (userQuit) {
                                    stopForeground(true);
                                    stopSelf();
                                    daemonThread = null;
                                    Process.killProcess(Process.myPid());
                                } else {
                                    // readPid returns 0 if the pid file is missing or unreadable,
                                    // and in that case nothing is killed before the relaunch.
                                    int avsPid = ProcessHelper.readPid();
                                    log.debug("avs not running,pid is " + avsPid);
                                    if (avsPid > 0) {
                                        Process.killProcess(avsPid);
                                    }
                                    log.debug("restart avs after 2s");
                                    // The launch runs 2 seconds later on the main looper; with the
                                    // 20-second sleep below, each pass posts at most one launch.
                                    handler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            ProcessHelper.launchAvs(AvsDaemonService.this);
                                        }
                                    }, 2000);
                                }
                            }
                            // An interrupt from stopDaemon throws here; the empty catch and the
                            // finally turn it into a logged exit.
                            Thread.sleep(20000);
                        }

                    } catch (Exception e) {
                    } finally {
                        log.debug("daemon thread will exit");
                    }
                }
            });
            daemonThread.start();
            log.debug("daemon thread start");
        }
    }

}
