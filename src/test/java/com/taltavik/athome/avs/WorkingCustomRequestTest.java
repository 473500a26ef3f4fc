/*
 * Exercises the custom JSON requests a connected viewer sends to the running camera screen that
 * WorkingRig starts, with pending work run through WorkingRig.idle and WorkingRig.cameraDone. The
 * ask helper sends one request with a fresh id and runs pending work. It then checks for exactly
 * one new reply with the matching Rsp name, the same id and status 0, and returns that reply's
 * param. Most tests read a setting, change it, read it back, and check its effect on the video
 * frames, the preferences or the frame processor.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltavik.rvs.streamer.RemoteViewer;
import com.umeng.onlineconfig.OnlineConfigAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The custom JSON requests a viewer sends, each answered with its reply. */
@RunWith(RobolectricTestRunner.class)
public class WorkingCustomRequestTest {
	private final WorkingRig rig = new WorkingRig();
	private RemoteViewer viewer;
	/**
	 * Ids start above 100 and rise by one per ask, so each reply is matched to its own request.
	 */
	private long requestId = 100;

	@Before
	public void setUp() {
		// Runs before start, so tests can add a battery broadcast or preferences between this and
		// rig.start().
		WorkingRig.phone();
	}

	@After
	public void tearDown() {
		rig.stop();
	}

	private void start() {
		rig.start();
		viewer = rig.viewer();
	}

	/** Sends a request and returns the param of its reply, checking name and request id. */
	private JsonObject ask(String name, String param) {
		// For example, ask("getBatteryLevel", null) as the first call sends
		// {"msgname":"getBatteryLevelReq","requestid":101}. A non-null param is appended as
		// ,"param":… before the closing brace.
		long id = ++requestId;
		int before = viewer.getCustomReplies().size();
		viewer.sendCustomJson("{\"msgname\":\"" + name + "Req\",\"requestid\":" + id
				+ (param == null ? "" : ",\"param\":" + param) + "}");
		WorkingRig.idle(100);
		// Also finishes pending camera work, for requests whose reply or effect waits on the
		// camera.
		WorkingRig.cameraDone();
		List<String> replies = viewer.getCustomReplies();
		// Exactly one new reply per request; an extra or missing reply fails here before the name
		// and id checks.
		assertEquals(before + 1, replies.size());
		JsonObject reply = JsonParser.parseString(replies.get(replies.size() - 1)).getAsJsonObject();
		assertEquals(name + "Rsp", reply.get("msgname").getAsString());
		assertEquals(id, reply.get("requestid").getAsLong());
		JsonObject p = reply.getAsJsonObject("param");
		assertEquals(0, p.get("status").getAsInt());
		return p;
	}

	private int first(JsonObject param, String set, String key) {
		// Reads key from the first element of the named array; for example,
		// {"curresolutionset":[{"cameraindex":0,"curresolution":1}]} gives 1.
		return param.getAsJsonArray(set).get(0).getAsJsonObject().get(key).getAsInt();
	}

	@Test
	public void focusGoesToThePointWithoutReply() {
		start();
		Camera.Parameters params = WorkingRig.camera().getParameters();
		// Sets the shadow parameters' maximum number of focus areas to 1 by reflection and writes
		// them back before the focus request.
		ReflectionHelpers.callInstanceMethod(shadowOf(params), "setMaxNumFocusAreas",
				ReflectionHelpers.ClassParameter.from(int.class, 1));
		WorkingRig.camera().setParameters(params);
		// Tries up to 20 rounds; completing that focus through the callback lets setFocus start a
		// new one.
		for (int i = 0; i < 20 && !shadowOf(WorkingRig.camera()).hasRequestedAutoFocus(); i++) {
			WorkingRig.cameraDone(); // the preview's own focus request, on a busy machine
		}
		shadowOf(WorkingRig.camera()).invokeAutoFocusCallback(true, WorkingRig.camera());

		viewer.sendCustomJson("{\"msgname\":\"setFocusReq\",\"requestid\":1,\"param\":{\"focusPointX\":480,\"focusPointY\":120}}");
		WorkingRig.idle(100);
		WorkingRig.cameraDone();

		// Uses Android's focus-area form (left,top,right,bottom,weight): a 200-wide square around
		// (500,-500) with weight 1000.
		assertEquals("(400,-600,600,-400,1000)", WorkingRig.camera().getParameters().get("focus-areas"));
		assertTrue(shadowOf(WorkingRig.camera()).hasRequestedAutoFocus());
		assertTrue(viewer.getCustomReplies().isEmpty());
	}

	@Test
	public void batteryLevel() {
		// Sent before start, so level 57 is already there when the screen reads the battery.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
		start();

		assertEquals(57, ask("getBatteryLevel", null).get("batterylevel").getAsInt());
	}

	@Test
	public void resolutionIsReadAndSetTo720p() {
		start();
		assertEquals(1, first(ask("getCurResolution", null), "curresolutionset", "curresolution"));

		ask("setCurResolution", "{\"curresolutionset\":[{\"cameraindex\":0,\"curresolution\":4}]}");
		WorkingRig.frame(1280, 720, 90);

		assertEquals(4, first(ask("getCurResolution", null), "curresolutionset", "curresolution"));
		// 1280*720 luma bytes plus half as many chroma bytes comes to 1,382,400, so the streamed
		// frame is at the new size.
		assertEquals(1280 * 720 * 3 / 2, viewer.getLastVideoFrame().length);
		// The chosen resolution is also saved under last_resolution.
		assertEquals(4, WorkingRig.prefs().getInt("last_resolution", 0));
	}

	@Test
	public void videoQualitySetChangesTheBitrate() {
		start();
		assertEquals(1, first(ask("getVideoQualityLevel", null), "videoqualitylevelset", "videoqualitylevel"));

		ask("setVideoQualityLevel", "{\"videoqualitylevelset\":[{\"cameraindex\":0,\"videoqualitylevel\":2}]}");

		// The bitrate is read by reflection from the screen's frameProcessor; level 2 gives
		// 1024*1000 = 1,024,000.
		Object handler = ReflectionHelpers.getField(rig.working, "frameProcessor");
		assertEquals(1024 * 1000, (int) ReflectionHelpers.getField(handler, "bitrate"));
		assertEquals(2, first(ask("getVideoQualityLevel", null), "videoqualitylevelset", "videoqualitylevel"));
	}

	@Test
	public void nightVisionBrightensTheVideo() {
		start();
		assertEquals(0, first(ask("getNightVisionConfig", null), "nightvisionconfigset", "nightvisionconfig"));

		ask("setNightVisionConfig", "{\"nightvisionconfigset\":[{\"cameraindex\":0,\"nightvisionconfig\":1}]}");
		// A frame is fed after the switch, so the first luma byte the viewer gets shows the
		// brightening.
		WorkingRig.frame(640, 480, 64);

		assertEquals(128, viewer.getLastVideoFrame()[0] & 0xff); // gamma 0.5: 64 -> 128
		assertEquals(1, first(ask("getNightVisionConfig", null), "nightvisionconfigset", "nightvisionconfig"));
	}

	@Test
	public void powerSaveModeIsKept() {
		start();
		assertEquals(0, ask("getPowerSaveMode", null).get("powersavemode").getAsInt());

		ask("setPowerSaveMode", "{\"powersavemode\":1}");

		assertEquals(1, ask("getPowerSaveMode", null).get("powersavemode").getAsInt());
	}

	@Test
	public void connectionStateTellsNetworkAndLan() {
		start();

		JsonObject param = ask("getAvsConnection", null);

		assertEquals(2, param.get("nettype").getAsInt()); // Robolectric's phone is on mobile data
		assertEquals(1, param.get("connection").getAsInt()); // the viewer is on the same LAN
		assertEquals(0, param.get("tx").getAsLong());
	}

	@Test
	public void backgroundStateFollowsThePurchaseCheck() {
		// The preference is written before start, so the screen finds it in the online config
		// preferences from the beginning.
		RuntimeEnvironment.getApplication().getSharedPreferences(OnlineConfigAgent.PREFS, 0).edit()
				.putString("ForbiddenRunningInBackgroundWhenNotPurchaseCloudServiceChannel", "all").commit();
		start();
		assertEquals(0, ask("getAvsBackgroundState", null).get("backgroundstate").getAsInt());

		rig.controller.pause().stop(); // the user leaves the app; nothing was bought

		// Once the screen is paused and stopped, the reported state turns to 1.
		assertEquals(1, ask("getAvsBackgroundState", null).get("backgroundstate").getAsInt());
	}

	@Test
	public void requestThatCantBeParsedIsDropped() {
		start();

		// A focus request with a fractional X, a resolution set with no entries, and non-JSON text
		// are all dropped without a reply.
		viewer.sendCustomJson("{\"msgname\":\"setFocusReq\",\"requestid\":2,\"param\":{\"focusPointX\":0.5,\"focusPointY\":1}}");
		viewer.sendCustomJson("{\"msgname\":\"setCurResolutionReq\",\"requestid\":3,\"param\":{}}");
		viewer.sendCustomJson("not json");
		WorkingRig.idle(100);

		assertTrue(viewer.getCustomReplies().isEmpty());
		// The broken set left the resolution at 1, and the next request is still answered.
		assertEquals(1, first(ask("getCurResolution", null), "curresolutionset", "curresolution"));
	}
}
