package com.taltavik.athome.avs;

import android.content.Context;

import com.taltavik.rvs.streamer.RemoteViewer;
import com.taltavik.rvs.streamer.RvsFileManager;
import com.taltavik.rvs.streamer.Streamer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Test support: the SDK as a fresh process starts it, logged in with storage under the test's
 * files dir, and a viewer on it.
 */
final class SdkSupport {

    static File storage() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "storage");
    }

    static RemoteViewer connectedViewer(long viewerCid) {
        ReflectionHelpers.setStaticField(Streamer.class, "streamer", null);
        ReflectionHelpers.setStaticField(RvsFileManager.class, "rvsFileManager", null);
        Context app = RuntimeEnvironment.getApplication();
        Streamer streamer = Streamer.getStreamer();
        streamer.init(app, "1.0", app.getFilesDir().getPath(), storage().getPath());
        streamer.setUserNameAndPwd("viewer", "pass1234");
        streamer.login();
        ShadowLooper.idleMainLooper();
        RemoteViewer viewer = new RemoteViewer(viewerCid, true);
        String refused = viewer.connect(streamer.getCID(), "viewer", "pass1234");
        if (refused != null) {
            throw new AssertionError(refused);
        }
        ShadowLooper.idleMainLooper();
        return viewer;
    }

    /** Waits up to 5 s, keeping the main looper going, until done is true. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    private SdkSupport() {
    }
}
