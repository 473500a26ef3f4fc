/*
 * Keeps one shared instance that links native stream recording to a Java callback. setCallback
 * stores the callback and passes it to native code, onOpenFile remembers each file path by handle,
 * and onCloseFile reports that path to the callback, then drops it.
 */
package com.taltavik.rvs.jni;

import com.taltavik.rvs.streamer.callback.RecordFilesCallback;

import java.util.HashMap;
import java.util.Map;

public class NativeMonitor {
    private static NativeMonitor instance;
    /**
     * Keys are boxed Long handles, added on open and removed on close.
     */
    private Map fileMap = new HashMap();
    private RecordFilesCallback callback;

    private NativeMonitor() {
    }

    public static NativeMonitor getInstance() {
        if (instance == null)
            instance = new NativeMonitor();
        return instance;
    }

    public void setCallback(RecordFilesCallback callback) {
        this.callback = callback;
        setRecordCallback(callback);
    }

    private String onGetRecordFilePath(String streamName) {

        // Returns null when no callback is set.
        return null != callback ? callback.onRecordFileOpen(streamName) : null;
    }

    private void onCloseFile(long fileHandle) {
        
        if (callback != null) {
            // A handle never opened gives the callback a null path.
            callback.onRecordFileClose((String) fileMap.get(fileHandle));
        }
        fileMap.remove(fileHandle);
        
    }

    private void onOpenFile(String filePath, long fileHandle) {
        fileMap.put(fileHandle, filePath);
    }

    public native int init();

    public native int destroy();

    public native int setRecordCallback(RecordFilesCallback callback);

    public native int stopStream(long streamerHandle);

}
