/*
 * Stand-in for the maker's streaming SDK core (its cloud login and native streamer), which can't
 * be had. The "cloud" is this process: login always succeeds, a CID is drawn at the first login
 * and kept, and viewers are RemoteViewer objects that connect with the CID, user name and
 * password. Identity and settings are kept in rvs_streamer.properties under the files folder
 * given to init. Callbacks reach the app on the main thread.
 */
package com.taltavik.rvs.streamer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taltavik.rvs.streamer.callback.CustomCommandListener;
import com.taltavik.rvs.streamer.callback.PayStatusCallback;
import com.taltavik.rvs.streamer.callback.StreamerCallback;
import com.taltavik.rvs.streamer.constant.LoginError;
import com.taltavik.rvs.streamer.constant.LoginState;
import com.taltavik.rvs.streamer.constant.RemoteViewerState;
import com.taltavik.rvs.streamer.constant.RvsError;
import com.taltavik.rvs.streamer.constant.RvsSessionState;
import com.taltavik.rvs.streamer.param.Capacity;
import com.taltavik.rvs.streamer.util.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class Streamer {
    private static final String SETTINGS_FILE = "rvs_streamer.properties";
    private static Streamer streamer;

    private final Media media = new Media(this);
    private final Command command = new Command(this);
    private final List<RemoteViewer> viewers = new CopyOnWriteArrayList<>();
    private final Properties settings = new Properties();
    private File settingsFile;
    private String cachePath = "";
    private boolean inited;
    private volatile boolean loggedIn;
    private int maxSessionNum = 16;
    private StreamerCallback callback;
    private PayStatusCallback payStatusCallback;
    private CustomCommandListener fileManagerListener;

    public static synchronized Streamer getStreamer() {
        if (streamer == null) {
            streamer = new Streamer();
        }
        return streamer;
    }

    private Streamer() {
    }

    public Media getMedia() {
        return media;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Loads the kept identity from filesDir, sends the run log to storageDir/log and serves
     * storageDir to viewers through RvsFileManager.
     */
    public synchronized boolean init(Context context, String appVersion, String filesDir, String storageDir) {
        if (filesDir == null || storageDir == null) {
            return false;
        }
        if (inited) {
            logout();
        }
        LogUtil.setLogDir(storageDir);
        LogUtil.writeLog("Streamer init, app version " + appVersion);
        settingsFile = new File(filesDir, SETTINGS_FILE);
        settings.clear();
        if (settingsFile.exists()) {
            try (FileInputStream in = new FileInputStream(settingsFile)) {
                settings.load(in);
            } catch (Exception e) {
                LogUtil.writeLog("Streamer settings unreadable: " + e);
            }
        }
        File cache = new File(storageDir);
        cache.mkdirs();
        cachePath = cache.getPath();
        inited = true;
        RvsFileManager.getInstance();
        return true;
    }

    public void setDebugEnable(boolean enable) {
    }

    public void setLoginInfo(String companyId, String companyKey, String appId, String extra) {
        LogUtil.writeLog("Streamer login info for app " + appId);
    }

    public void setMaxSessionNum(int num) {
        maxSessionNum = num;
    }

    public void setCapacity(Capacity capacity) {
        LogUtil.writeLog("Streamer capacity " + capacity);
    }

    public void setCallback(StreamerCallback callback) {
        this.callback = callback;
    }

    public void setPayStatusCallback(PayStatusCallback callback) {
        this.payStatusCallback = callback;
    }

    public void setFileManagerCustomCommandListener(CustomCommandListener listener) {
        this.fileManagerListener = listener;
    }

    /** Reports CONNECTING, draws the CID on the first login, announces it, then reports CONNECTED. */
    public void login() {
        if (!inited) {
            return;
        }
        post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onLoginResult(LoginState.CONNECTING, 0, LoginError.NOERR);
                }
            }
        });
        final long cid;
        synchronized (this) {
            if (getCID().isEmpty()) {
                SecureRandom random = new SecureRandom();
                settings.setProperty("cid", String.valueOf(100000000L + (long) (random.nextDouble() * 900000000L)));
                save();
            }
            cid = Long.parseLong(getCID());
        }
        post(new Runnable() {
            public void run() {
                if (!inited) {
                    return;
                }
                loggedIn = true;
                LogUtil.writeLog("Streamer logged in, cid " + cid);
                media.startRecordSchedule();
                if (callback != null) {
                    callback.onUpdateCID(cid);
                    callback.onLoginResult(LoginState.CONNECTED, 100, LoginError.NOERR);
                }
            }
        });
    }

    /** Ends the cloud session: every viewer is dropped. No callback follows. */
    public void logout() {
        loggedIn = false;
        for (RemoteViewer viewer : viewers) {
            viewer.dropped();
        }
        viewers.clear();
        media.reset();
        post(new Runnable() {
            public void run() {
                media.stopRecordSchedule();
            }
        });
    }

    public void destroy() {
        logout();
        inited = false;
        callback = null;
        payStatusCallback = null;
    }

    /** Every line of the run log is already written out; nothing is left to close. */
    public void closeLog() {
    }

    public int getAvsCloudFlag() {
        return 0;
    }

    /** The device's CID in decimal, "" until the first login. */
    public synchronized String getCID() {
        return settings.getProperty("cid", "");
    }

    public synchronized String getDeviceName() {
        return settings.getProperty("deviceName", "");
    }

    public synchronized void setDeviceName(String deviceName) {
        settings.setProperty("deviceName", deviceName == null ? "" : deviceName);
        save();
    }

    /** {user, password}, or null when none is set. */
    public synchronized String[] getUserNameAndPwd() {
        String user = settings.getProperty("userName");
        String password = settings.getProperty("password");
        return user == null || password == null ? null : new String[]{user, password};
    }

    public synchronized void setUserNameAndPwd(String userName, String password) {
        settings.setProperty("userName", userName == null ? "" : userName);
        settings.setProperty("password", password == null ? "" : password);
        save();
    }

    /** Whether the connected viewer remoteCid reached this device on the local network. */
    public boolean isInSameLocalNetwork(long remoteCid) {
        RemoteViewer viewer = findViewer(remoteCid);
        return viewer != null && viewer.isSameLocalNetwork();
    }

    /** The folder viewers may browse with custom commands 4, 5 and 6 (RvsFileManager). */
    public String getCachePath() {
        return cachePath;
    }

    // ---- the cloud side, used by RemoteViewer, Media and Command ----

    synchronized String setting(String key) {
        return settings.getProperty(key);
    }

    synchronized void putSetting(String key, String value) {
        settings.setProperty(key, value);
        save();
    }

    private void save() {
        if (settingsFile == null) {
            return;
        }
        settingsFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(settingsFile)) {
            settings.store(out, "rvs streamer");
        } catch (Exception e) {
            LogUtil.writeLog("Streamer settings not saved: " + e);
        }
    }

    StreamerCallback callback() {
        return callback;
    }

    CustomCommandListener fileManagerListener() {
        return fileManagerListener;
    }

    List<RemoteViewer> viewers() {
        return viewers;
    }

    RemoteViewer findViewer(long cid) {
        for (RemoteViewer viewer : viewers) {
            if (viewer.getCid() == cid) {
                return viewer;
            }
        }
        return null;
    }

    /** Null when the viewer may connect, otherwise why not. */
    synchronized String attach(final RemoteViewer viewer, String cid, String userName, String password) {
        String[] account = getUserNameAndPwd();
        if (!loggedIn) {
            return "device offline";
        } else if (!getCID().equals(cid)) {
            return "unknown cid";
        } else if (account == null || !account[0].equals(userName) || !account[1].equals(password)) {
            return "wrong user name or password";
        } else if (viewers.contains(viewer)) {
            return "already connected";
        } else if (viewers.size() >= maxSessionNum) {
            return "too many viewers";
        }
        viewers.add(viewer);
        final int count = viewers.size();
        post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onSessionStateChange(viewer.getCid(), RvsSessionState.CONNECTED);
                    callback.onRemoteViewerStateChange(viewer.getCid(), RemoteViewerState.ONLINE, RvsError.NOERR);
                }
            }
        });
        media.channelOpened(viewer, count);
        return null;
    }

    synchronized void detach(final RemoteViewer viewer) {
        if (!viewers.remove(viewer)) {
            return;
        }
        media.channelClosed(viewer, viewers.size());
        post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onSessionStateChange(viewer.getCid(), RvsSessionState.DISCONNECTED);
                    callback.onRemoteViewerStateChange(viewer.getCid(), RemoteViewerState.OFFLINE, RvsError.NOERR);
                }
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
