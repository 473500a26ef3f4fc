/*
 * Stand-in for the support library's MultiDexApplication, which is not served as a jar. The
 * platform loads every dex file itself from API 21 on, so a plain Application does the same job.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
