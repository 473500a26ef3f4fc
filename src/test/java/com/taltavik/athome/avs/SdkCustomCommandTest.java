/*
 * Drives custom JSON commands from a connected viewer through CustomCommandHandler to an app
 * Handler and back. The Handler stores a copy of every message it gets. It answers the battery
 * request (what 1002) with level 77 through sendBatteryLevelRsp. This lets one test check the full
 * round trip and another check that bad or unhandled requests produce neither a message nor a
 * reply.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taltavik.athome.avs.ui.command.CustomCommandHandler;
import com.taltavik.rvs.streamer.RemoteViewer;
import com.taltavik.rvs.streamer.Streamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkCustomCommandTest {
    private final List<Message> received = new ArrayList<>();
    private CustomCommandHandler commands;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept for the
            // assertions.
            received.add(Message.obtain(msg));
            if (msg.what == 1002) {
                // The remoteCID and requestid from the request's data are passed back, so the
                // reply goes to the asking viewer under the same id.
                commands.sendBatteryLevelRsp(msg.getData().getLong("remoteCID"),
                        msg.getData().getLong("requestid"), 77);
            }
        }
    };

    /**
     * Runs both before and after each test. It destroys the streamer and clears the handler
     * singleton, so getInstance binds to this test's Handler and not to one left over from an
     * earlier test.
     */
    @Before
    @After
    public void freshHandler() {
        Streamer.getStreamer().destroy();
        ReflectionHelpers.setStaticField(CustomCommandHandler.class, "instance", null);
    }

    @Test
    public void viewerRequestReachesTheAppAndTheReplyReachesTheViewer() {
        RemoteViewer viewer = SdkSupport.connectedViewer(5001);
        commands = CustomCommandHandler.getInstance(RuntimeEnvironment.getApplication(), handler);

        viewer.sendCustomJson("{\"msgname\":\"getBatteryLevelReq\",\"requestid\":42,\"param\":{}}");
        // Runs the work posted on the main looper, so the request reaches the Handler and its
        // reply reaches the viewer before the assertions.
        ShadowLooper.idleMainLooper();

        assertEquals(1002, received.get(0).what);
        assertEquals(5001, received.get(0).getData().getLong("remoteCID"));
        // The reply carries the request name with Rsp, the same requestid 42, status 0, and the
        // level 77 supplied by the Handler.
        assertEquals("[{\"msgname\":\"getBatteryLevelRsp\",\"requestid\":42,\"param\":{\"status\":0,\"batterylevel\":77}}]",
                viewer.getCustomReplies().toString());
    }

    @Test
    public void brokenAndUnknownRequestsAreDroppedWithoutReply() {
        RemoteViewer viewer = SdkSupport.connectedViewer(5002);
        commands = CustomCommandHandler.getInstance(RuntimeEnvironment.getApplication(), handler);

        viewer.sendCustomJson("{\"msgname\":\"setCurResolutionReq\",\"requestid\":1,\"param\":{}}");
        viewer.sendCustomJson("{\"msgname\":\"rebootReq\",\"requestid\":2}");
        viewer.sendCustomJson("not json");
        viewer.sendCustomJson("{\"msgname\":\"setNightVisionConfigReq\",\"requestid\":3,"
                + "\"param\":{\"nightvisionconfigset\":[{\"cameraindex\":0,\"nightvisionconfig\":1}]}}");
        ShadowLooper.idleMainLooper();

        // Only the night-vision request gets through, as what 1008 with arg1 holding its config
        // value 1. The resolution request with an empty param, the reboot request and the non-JSON
        // text produce no message.
        assertEquals(1, received.size());
        assertEquals(1008, received.get(0).what);
        assertEquals(1, received.get(0).arg1);
        assertEquals(3, received.get(0).getData().getLong("requestid"));
        // Nothing is sent back, since the Handler only answers what 1002.
        assertEquals(0, viewer.getCustomReplies().size());
    }
}
