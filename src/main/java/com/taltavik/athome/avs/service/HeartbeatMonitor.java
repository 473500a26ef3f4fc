/*
 * Watches the daemon process from the app side. start launches a thread that checks every 30
 * seconds whether the :daemon process is listed and, if it is not, posts startService for
 * AvsDaemonService to the supplied handler; a Timer also logs available memory. stop ends that
 * thread and cancels the timer, then broadcasts the heartbeat action with stop and userquit set,
 * and AvsDaemonService's receiver uses that broadcast to record the quit and shut itself down.
 */
package com.taltavik.athome.avs.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;

import com.taltavik.athome.avs.util.DeviceUtil;
import com.taltavik.rvs.streamer.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatMonitor {
    private static final String LOG_TAG = HeartbeatMonitor.class.getSimpleName();
    private Context context;
    /**
     * The handler the restart is posted through, so startService runs on that handler's thread
     * rather than on the polling thread.
     */
    private Handler handler;

    public HeartbeatMonitor(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    Timer memoryTimer;
    TimerTask memoryTask = new TimerTask() {
        @Override
        public void run() {
            // formatFileSize turns the byte count from DeviceUtil into a readable size string for
            // both log outputs.
            String memStr = Formatter.formatFileSize(context,
                    DeviceUtil.getAvailableMemory(context));
            Log.i(LOG_TAG, "AvailMemory：" + memStr);
            LogUtil.writeLog("AvailMemory：" + memStr);
        }
    };

    private boolean running;
    private Thread heartbeatThread;

    public void start() {
        //检查剩余内存
        try {
            // The first memory log comes after 10 min, then one every 5 min. memoryTask is a
            // single TimerTask, which can be scheduled only once, so a later start() keeps the
            // timer it has, even one that stop() cancelled.
            if (memoryTimer == null) {
                memoryTimer = new Timer();
                memoryTimer.schedule(memoryTask, 10 * 60000, 5 * 60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setting running before the null check lets a call after stop() start a fresh thread,
        // while a call during a live run reuses the existing one.
        running = true;
        if (heartbeatThread == null) {
            heartbeatThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        while (running) {
                            boolean daemonRunning = ProcessHelper.isDaemonRunning();
                            if (!daemonRunning) {
                                Log.i(LOG_TAG, "restart daemon");
                                LogUtil.writeLog("restart daemon");
                                // Any exception from startService is swallowed, and the next check
                                // 30 seconds later tries again.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            context.startService(new Intent(context, AvsDaemonService.class));
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                            }
                            // An interrupt from stop() throws here and leaves the loop through the
                            // empty catch, so the finally still logs the exit.
                            Thread.sleep(30000);
                        }

                    } catch (Exception e) {
                    } finally {
                        Log.i(LOG_TAG, "heartbeat thread will exit");
                        LogUtil.writeLog("heartbeat thread will exit");
                    }
                }
            });
            try {
                heartbeatThread.start();
                Log.i(LOG_TAG, "heartbeat thread start");
                LogUtil.writeLog("heartbeat thread start");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Joins the polling thread for at most 2 seconds before broadcasting, so this side stops
     * restarting the daemon before the daemon is told to quit.
     */
    public void stop() {
        if (heartbeatThread != null) {
            running = false;
            heartbeatThread.interrupt();
            try {
                heartbeatThread.join(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            heartbeatThread = null;
        }

        if (memoryTimer != null) {
            memoryTimer.cancel();
        }

        Intent intent = new Intent("com.taltavik.android.intent.app_heartbeat");
        intent.putExtra("stop", true);
        // userquit=true also makes the daemon's worker shut down rather than relaunch if it finds
        // the app gone before stopDaemon has run.
        intent.putExtra("userquit", true);
        context.sendBroadcast(intent);
    }
}
