package com.taltavik.athome.avs.ui.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.taltavik.rvs.streamer.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Focuses the camera on a point a viewer chose in the picture.
 */
public class CameraFocusHelper {
	private static final String logTag = "CameraFocusHelper";
	/** Half the side of the focus area, in the camera's -1000..1000 area coordinates. */
	private static final int AREA_HALF = 100;

	private static final Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Log.i(logTag, "focus done:" + success);
			LogUtil.writeLog("focus done:" + success);
		}
	};

	/**
	 * x and y are a point in the preview picture, in pixels from its top left corner. Where the
	 * camera takes focus (and metering) areas, the area around the point is set; then one auto
	 * focus runs. A camera without auto focus is left as it is.
	 */
	public static void focusAt(AppCamera camera, double x, double y) {
		if (camera == null) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		if (params == null || params.getPreviewSize() == null) {
			Log.e(logTag, "focusAt: no camera parameters");
			LogUtil.writeLog("focusAt: no camera parameters");
			return;
		}
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes == null || !(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
				|| focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))) {
			Log.i(logTag, "focusAt: camera has no auto focus");
			LogUtil.writeLog("focusAt: camera has no auto focus");
			return;
		}
		Camera.Size size = params.getPreviewSize();
		int cx = clamp((int) Math.round(x * 2000 / size.width) - 1000);
		int cy = clamp((int) Math.round(y * 2000 / size.height) - 1000);
		Rect rect = new Rect(clamp(cx - AREA_HALF), clamp(cy - AREA_HALF),
				clamp(cx + AREA_HALF), clamp(cy + AREA_HALF));
		List<Camera.Area> areas = new ArrayList<Camera.Area>();
		areas.add(new Camera.Area(rect, 1000));
		if (params.getMaxNumFocusAreas() > 0) {
			params.setFocusAreas(areas);
		}
		if (params.getMaxNumMeteringAreas() > 0) {
			params.setMeteringAreas(areas);
		}
		String mode = params.getFocusMode();
		if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) && !Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
			params.setFocusMode(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)
					? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_MACRO);
		}
		Log.i(logTag, "focusAt " + x + "," + y + " -> " + rect.toShortString());
		LogUtil.writeLog("focusAt " + x + "," + y + " -> " + rect.toShortString());
		camera.setParameters(params);
		camera.requestAutoFocus(focusCallback);
	}

	private static int clamp(int v) {
		return Math.max(-1000, Math.min(1000, v));
	}
}
