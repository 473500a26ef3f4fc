/*
 * Declares native SDK version, setup, teardown and logging calls, and passes a native crash signal
 * on to the single registered listener.
 */
package com.taltavik.rvs.jni;

import android.content.Context;

public class NativeBase {

    public native String getSDKVersion();
    public native String getSDKBuildTime();
    public native String getSymbol();
    public native int sysInit(Context context);
    public native int sysDestroy();
    public native int enableDebug(boolean tcp);
    public native void closeLog();

    private NativeCrashListener listener;
    /**
     * A later call replaces the previous listener.
     */
    public void setNativeCrashListener(NativeCrashListener listener){
        this.listener = listener;
    }

    //native层调用该函数
    public void nativeCrashed(){
        // Does nothing when no listener is set.
        if(listener != null){
            listener.onNativeCrash();
        }
    }

    public interface NativeCrashListener{
        void onNativeCrash();
    }
}
