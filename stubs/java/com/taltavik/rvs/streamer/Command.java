/*
 * Stand-in for the command part of the maker's streaming SDK (native), which can't be had: viewer
 * commands from RemoteViewer reach the app's callbacks on the main thread, and the app's answers
 * (process results, custom data) go back to the viewer that asked.
 */
package com.taltavik.rvs.streamer;

import com.taltavik.rvs.streamer.callback.CommandCallback;
import com.taltavik.rvs.streamer.callback.CustomCommandListener;
import com.taltavik.rvs.streamer.callback.CustomDataRecvCallback;
import com.taltavik.rvs.streamer.callback.SwtichColorModeCmdCallback;

public class Command {

    public enum ResultCode {
        OK, UNSUPPORT
    }

    private final Streamer streamer;
    private CommandCallback callback;
    private SwtichColorModeCmdCallback colorModeCallback;
    private CustomDataRecvCallback customDataRecvCallback;

    Command(Streamer streamer) {
        this.streamer = streamer;
    }

    public void setCallback(CommandCallback callback) {
        this.callback = callback;
    }

    public void setColormodeCmdCallback(SwtichColorModeCmdCallback callback) {
        this.colorModeCallback = callback;
    }

    public void setCustomDataRecvCallback(CustomDataRecvCallback callback) {
        this.customDataRecvCallback = callback;
    }

    /** The answer to a viewer command, for the viewer remoteCid. */
    public void submitProcessResult(long remoteCid, long requestId, int cmdId, ResultCode result) {
        RemoteViewer viewer = streamer.findViewer(remoteCid);
        if (viewer != null) {
            viewer.receiveProcessResult(requestId, cmdId, result);
        }
    }

    /** Custom data (UTF-8 JSON) for the viewer remoteCid. */
    public void sendCustomData(long remoteCid, byte[] data) {
        RemoteViewer viewer = streamer.findViewer(remoteCid);
        if (viewer != null) {
            viewer.receiveCustomData(null, data);
        }
    }

    /** Custom data with a tag, the answer to a custom command. */
    public void sendCustomData(long remoteCid, String tag, byte[] data) {
        RemoteViewer viewer = streamer.findViewer(remoteCid);
        if (viewer != null) {
            viewer.receiveCustomData(tag, data);
        }
    }

    // ---- the cloud side, used by RemoteViewer ----

    void customData(final long cid, final byte[] data) {
        Streamer.post(new Runnable() {
            public void run() {
                if (customDataRecvCallback != null) {
                    customDataRecvCallback.onReceiveCustomData(cid, data);
                }
            }
        });
    }

    /** A custom command goes to the file manager and to the custom data receiver. */
    void customCommand(final long cid, final int type, final String text) {
        Streamer.post(new Runnable() {
            public void run() {
                CustomCommandListener fileManager = streamer.fileManagerListener();
                if (fileManager != null) {
                    fileManager.onCustomCommandListener(cid, type, text);
                }
                if (customDataRecvCallback != null) {
                    customDataRecvCallback.onCustomCommandListener(cid, type, text);
                }
            }
        });
    }

    void switchCamera(final long cid, final long requestId, final int cmdId) {
        Streamer.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onSwitchFrontRearCamera(cid, requestId, cmdId);
                }
            }
        });
    }

    void switchTorch(final long cid, final long requestId, final int cmdId) {
        Streamer.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onSwitchTorch(cid, requestId, cmdId);
                }
            }
        });
    }

    void switchColorMode(final long cid, final long requestId, final int cmdId) {
        Streamer.post(new Runnable() {
            public void run() {
                if (colorModeCallback != null) {
                    colorModeCallback.onSwtichColorMode(cid, requestId, cmdId);
                }
            }
        });
    }

    void ptz(final long cid, final int method, final int part, final int operation, final int first,
            final int second) {
        Streamer.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onPTZorMove(cid, method, part, operation, first, second);
                }
            }
        });
    }

    /** New credentials from a viewer: the app stores them, then is told that they changed. */
    void setUserInfo(final String userName, final String password) {
        Streamer.post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.onSetUserInfo(userName, password);
                }
                if (streamer.callback() != null) {
                    streamer.callback().onUpdateUserName();
                }
            }
        });
    }
}
