/*
 * The three methods differ only in logcat level. d(Foo.class, "run", "ok") logs "run: ok" under
 * tag Foo and writes "Foo.run: ok" to LogUtil, so the run log keeps the class name that logcat
 * carries in the tag.
 */
package com.taltavik.rvs.internal;

import android.util.Log;

import com.taltavik.rvs.streamer.util.LogUtil;

/** The SDK's logger: "Class.method: message" to logcat and to the run log. */
public class RvsLog {

    public static void d(Class<?> cls, String method, String msg) {
        Log.d(cls.getSimpleName(), method + ": " + msg);
        LogUtil.writeLog(cls.getSimpleName() + "." + method + ": " + msg);
    }

    public static void i(Class<?> cls, String method, String msg) {
        Log.i(cls.getSimpleName(), method + ": " + msg);
        LogUtil.writeLog(cls.getSimpleName() + "." + method + ": " + msg);
    }

    public static void e(Class<?> cls, String method, String msg) {
        Log.e(cls.getSimpleName(), method + ": " + msg);
        LogUtil.writeLog(cls.getSimpleName() + "." + method + ": " + msg);
    }
}
