/*
 * Drives the app interactively under Robolectric. main starts a loopback update server when none
 * is configured, then runs the one JUnit method run. run prepares storage, Bluetooth LE and the
 * process list, starts the launcher activity, and then loops over commands read by a stdin thread.
 * Each command goes through command, or viewer for the remote viewer, and every pass calls tick:
 * it advances the main looper, feeds preview frames, lets the motor be scanned and follows
 * activity, service and toast changes. The stack, services and motor fields together hold the
 * emulated system state that these steps share.
 */
package com.taltavik.athome.avs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavik.athome.avs.ui.camera.AppCamera;
import com.taltavik.rvs.streamer.RemoteViewer;
import com.taltavik.rvs.streamer.Streamer;
import com.vendor.update.UpdateServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric from the manifest's launcher and takes one command a line on
 * standard input (see README). Started by start.sh, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriver {
	/**
	 * Started activities with the top first; only the top is resumed, and the ones below it are
	 * paused and stopped.
	 */
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Text of the last toast printed, so that follow prints each new toast only once.
	 */
	private String lastToast;
	/**
	 * Created on the first viewer command and kept for the rest of the run.
	 */
	private RemoteViewer viewer;
	/**
	 * Count of custom replies already printed; the list only grows, so entries from this index on
	 * are new.
	 */
	private int repliesShown;
	/**
	 * The same count for the viewer's process results.
	 */
	private int resultsShown;
	/**
	 * Wall-clock time of the last preview frame, used to space frames about 150 ms apart.
	 */
	private long lastFrame;
	/**
	 * Counts frames so that their fill value alternates between 100 and 150.
	 */
	private int frameCount;
	/**
	 * Running services keyed by class name, in start order; processes reads it to list their
	 * processes.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/**
	 * Start id for each startCommand, counting up from 1 across all services.
	 */
	private int startId;
	/**
	 * The simulated pan motor, set by the motor command; null until then.
	 */
	private BluetoothDevice motor;
	/**
	 * Set when the phone opens a GATT connection to the motor, which stops further scan results.
	 */
	private boolean motorConnected;

	public static void main(String[] args) {
		// Makes Robolectric instrument the Android jars at run time instead of using
		// preinstrumented ones.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		if (System.getProperty("os.arch").matches("amd64|x86_64")) {
			// Real drawing for `shot`; Robolectric's native graphics has no Linux library for Arm.
			System.setProperty("robolectric.graphicsMode", "NATIVE");
		}
		// Runs only when no server is given with -Davs.update.server; a server given there is used
		// as it is.
		if (System.getProperty("avs.update.server") == null) {
			// The update check goes to the loopback stand-in; -Dupdate.latest=1.1 makes it offer an upgrade.
			String latest = System.getProperty("update.latest", "1.0");
			try {
				UpdateServer server = new UpdateServer(latest, System.getProperty("update.minimum", "1.0"),
						"Version " + latest + " is out.", "stand-in apk".getBytes()).start(0);
				System.setProperty("avs.update.server", server.baseUrl());
			} catch (java.io.IOException e) {
				// The driver still runs if the server fails to start, just without it.
				System.out.println("update server: " + e);
			}
		}
		// Runs only the run method, through JUnit, so that the Robolectric runner builds the
		// Android environment. Failures print their trace, and the exit code becomes 1.
		Result result = new JUnitCore().run(Request.method(AppDriver.class, "run"));
		result.getFailures().forEach(f -> System.out.println("driver failed: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WorkingRig.cameras();
		// External storage reports as mounted, so the app sees usable storage under the StatFs
		// numbers below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 8 GB of storage, 5 GB of it free, in StatFs's 4096-byte blocks
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_953_125, 1_220_703, 1_220_703);
		// Declares BLE support and turns the adapter on, so the app's LE scans can find the motor.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(bluetooth()).setEnabled(true);
		// Lists the app's process before launch; the list is rebuilt whenever a service starts or
		// stops.
		processes();
		// Starts from the launcher intent that the manifest declares, as the home screen would.
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Stdin is read on its own thread, so the loop can keep ticking while no command arrives;
		// the queue hands the lines over.
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null; ) {
					lines.add(line);
				}
			} catch (Exception ignored) {
			}
			// End of input or a read error ends the loop the same way quit does.
			lines.add("quit");
		});
		// Daemon, so a read still blocked on stdin does not hold the JVM open.
		reader.setDaemon(true);
		reader.start();
		// Printed once setup is done, before the first command is read.
		System.out.println("ready");
		while (true) {
			// Waits up to 50 ms; when no command comes, looper time and frames still advance by
			// one 50 ms tick.
			String line = lines.poll(50, TimeUnit.MILLISECONDS);
			if (line == null) {
				tick(50);
				continue;
			}
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.equals("quit")) {
				break;
			}
			// A failing command prints its error and the loop goes on; ok is printed either way.
			try {
				command(line);
			} catch (Throwable e) {
				System.out.println("error: " + e);
			}
			// Runs work that is already due and follows screen or service changes the command
			// caused, before ok is printed.
			tick(0);
			System.out.println("ok");
		}
	}

	/** Keeps the main looper going and follows the activities that were started or finished. */
	private void tick(long ms) {
		// Advances the main looper's clock by ms and runs whatever falls due; 0 runs only what is
		// due already.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// Frames and motor scans come before follow, so activities or services that their
		// callbacks start are handled in the same tick.
		previewFrame();
		motorInRange();
		follow();
	}

	private static BluetoothAdapter bluetooth() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** While the pan motor is in range and not connected, the phone's LE scans find it. */
	private void motorInRange() {
		if (motor != null && !motorConnected) {
			// The list is copied because a callback may stop its scan while it is being called;
			// each result reports RSSI -40 and an empty scan record.
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(bluetooth()).getLeScanCallbacks())) {
				callback.onLeScan(motor, -40, new byte[0]);
			}
		}
	}

	/**
	 * The pan motor's side of a connection the phone opens: it offers its service, comes up a
	 * moment later and prints each write it gets.
	 */
	private void motorConnects(BluetoothGatt gatt) {
		ShadowBluetoothGatt link = shadowOf(gatt);
		BluetoothGattCallback phone = link.getGattCallback();
		// Wraps the phone's GATT callback: writes are printed first and then forwarded, and the
		// other events pass through unchanged.
		link.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				phone.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				phone.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				phone.onCharacteristicRead(g, c, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				// Printed as trimmed text when every character is printable, otherwise as hex; for
				// example, bytes 0x01 0xff print as 01ff.
				byte[] value = c.getValue();
				String text = new String(value, StandardCharsets.US_ASCII).trim();
				StringBuilder hex = new StringBuilder();
				for (byte b : value) {
					hex.append(String.format("%02x", b));
				}
				System.out.println("motor got: " + (text.matches("\\p{Print}*") ? text : hex));
				phone.onCharacteristicWrite(g, c, status);
			}
		});
		// The service the phone finds when it runs discovery on this link.
		link.addDiscoverableService(WorkingRig.motorService());
		// Set now, before the delayed notify, so motorInRange stops sending scan results at once.
		motorConnected = true;
		// The link comes up 100 ms later in looper time, which only passes when tick idles the
		// looper.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			System.out.println("motor connected");
			link.notifyConnection(motor.getAddress());
		}, 100);
	}

	/** The system's list of running processes: the app's, and each running service's own. */
	private void processes() {
		// Builds one RunningAppProcessInfo for each distinct process name, the app's own and each
		// service's manifest process, all with this JVM's pid.
		Application app = RuntimeEnvironment.getApplication();
		List<String> names = new ArrayList<>();
		names.add(app.getApplicationInfo().processName);
		for (ServiceController<? extends Service> c : services.values()) {
			try {
				String name = app.getPackageManager().getServiceInfo(new ComponentName(app, c.get().getClass()), 0).processName;
				// Services that share a process are listed once.
				if (!names.contains(name)) {
					names.add(name);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// A service class that the package manager does not know becomes an unchecked
				// error for the caller.
				throw new IllegalStateException(e);
			}
		}
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
		for (String name : names) {
			list.add(new ActivityManager.RunningAppProcessInfo(name, android.os.Process.myPid(), new String[]{app.getPackageName()}));
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
	}

	/** The system creates a service the app starts (once) and hands it each start command. */
	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws ClassNotFoundException {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		// On the first start, the service is built and the process list refreshed before onCreate,
		// so its process is already listed when it is created.
		if (c == null) {
			c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
			services.put(name, c);
			processes();
			c.create();
			System.out.println("service started: " + c.get().getClass().getSimpleName());
		}
		// Every start, the first included, delivers onStartCommand with flags 0 and a new start
		// id.
		c.startCommand(0, ++startId);
	}

	/** The camera hardware: a preview frame about every 150 ms while the app previews. */
	private void previewFrame() {
		// Spaced by wall-clock time, not looper time, so frames arrive both during idle polls and
		// during wait loops.
		if (System.currentTimeMillis() - lastFrame < 150) {
			return;
		}
		lastFrame = System.currentTimeMillis();
		// Reaches the app's camera through AppCamera's static instance and its camera field by
		// reflection; if either is unset, no frame is sent.
		Object appCamera = ReflectionHelpers.getStaticField(AppCamera.class, "instance");
		Camera camera = appCamera == null ? null : ReflectionHelpers.getField(appCamera, "camera");
		if (camera == null) {
			return;
		}
		try {
			Camera.Size size = camera.getParameters().getPreviewSize();
			// A 4:2:0-sized buffer of width*height*3/2 bytes; for example, 640x480 gives 460800.
			byte[] frame = new byte[size.width * size.height * 3 / 2];
			// The fill goes 100, 150, 100 and so on, so each frame differs from the one before.
			java.util.Arrays.fill(frame, (byte) (100 + (frameCount++ % 2) * 50));
			shadowOf(camera).invokePreviewCallback(frame);
		} catch (RuntimeException e) {
			// released meanwhile
		}
	}

	/** The system creates the surfaces of a screen that shows. */
	private void createSurfaces(View v) {
		// Walks the view tree depth first and calls surfaceCreated on every callback each
		// SurfaceView has registered so far.
		if (v instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) v).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				createSurfaces(((ViewGroup) v).getChildAt(i));
			}
		}
	}

	private void follow() {
		// Handles one pending change per pass, in this order: started activity, started service,
		// self-stopped service, finishing top activity. It repeats until nothing is left, with at
		// most 20 passes.
		for (int guard = 0; guard < 20; guard++) {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				start(next);
				continue;
			}
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null) {
				try {
					startService(service);
				} catch (Exception e) {
					System.out.println("service " + service + ": " + e);
				}
				continue;
			}
			ServiceController<? extends Service> stopped = services.values().stream()
					.filter(c -> shadowOf(c.get()).isStoppedBySelf()).findFirst().orElse(null);
			if (stopped != null) {
				// The service is removed and the process list refreshed before onDestroy runs.
				services.values().remove(stopped);
				processes();
				stopped.destroy();
				System.out.println("service stopped: " + stopped.get().getClass().getSimpleName());
				continue;
			}
			// Only the top is checked; a finishing activity lower down is popped once it reaches
			// the top.
			if (!stack.isEmpty() && stack.peek().get().isFinishing()) {
				// The activity below is restarted, started and resumed, as when returning to a
				// screen.
				stack.pop().pause().stop().destroy();
				if (!stack.isEmpty()) {
					stack.peek().restart().start().resume();
				}
				continue;
			}
			break;
		}
		// Only the latest toast is read, so of two toasts between ticks only the second prints,
		// and repeating the same text prints nothing.
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			lastToast = toast;
			System.out.println("toast: " + toast);
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		// An implicit intent with no component, such as one for viewing a link, is printed with
		// its data and not run.
		if (intent.getComponent() == null) {
			System.out.println("intent: " + intent + (intent.getData() == null ? "" : " data " + intent.getData()));
			return;
		}
		Class<? extends Activity> cls;
		// A class that is not on the classpath is only printed too.
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			System.out.println("intent: " + intent);
			return;
		}
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get().getClass() == cls && !c.get().isFinishing()) {
				// One instance a screen, as singleTask and CLEAR_TOP keep it.
				while (stack.peek() != c) {
					// Screens above the reused one are torn down, top first; it then gets
					// onNewIntent and resumes.
					stack.pop().pause().stop().destroy();
				}
				c.newIntent(intent).resume();
				return;
			}
		}
		// The current top is paused and stopped before the new activity is built over it.
		if (!stack.isEmpty()) {
			stack.peek().pause().stop();
		}
		// setup runs create, start, postCreate, resume and visible in turn.
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		// Called after setup, so the layout's SurfaceViews have registered their callbacks by
		// then.
		createSurfaces(top().getWindow().getDecorView());
		System.out.println("started: " + cls.getSimpleName());
	}

	private Activity top() {
		return stack.isEmpty() ? null : stack.peek().get();
	}

	private Dialog dialog() {
		// Only the newest dialog counts, and only while it shows.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		Context c = d.getContext();
		// Unwraps layers such as a ContextThemeWrapper until an Activity or a non-wrapper context
		// is reached; the dialog counts only if that is the top activity.
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c == top() ? d : null;
	}

	private void command(String line) throws Exception {
		// Splits into at most three words: the command, its first argument, and the rest unsplit;
		// for example, type note hello world gives type, note and hello world.
		String[] w = line.split("\\s+", 3);
		switch (w[0]) {
			case "screen":
				Activity a = top();
				System.out.println("activity: " + (a == null ? "none" : a.getClass().getSimpleName()));
				if (a != null) {
					print(a.getWindow().getDecorView(), "  ");
				}
				Dialog d = dialog();
				if (d != null) {
					System.out.println("dialog:");
					if (d instanceof AlertDialog) {
						CharSequence title = shadowOf((AlertDialog) d).getTitle();
						CharSequence message = shadowOf((AlertDialog) d).getMessage();
						System.out.println("  title: " + title + (message == null ? "" : "\n  message: " + message));
					}
					print(d.getWindow().getDecorView(), "  ");
				}
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				break;
			case "tap":
				find(w[1]).performClick();
				break;
			// With no text given, the field is cleared.
			case "type":
				((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
				break;
			case "back":
				// Goes to the top activity; if it finishes, follow pops it on the next tick.
				top().onBackPressed();
				break;
			case "button":
				// Any word other than positive or negative presses the neutral button.
				int which = w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
						: w[1].equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
				((AlertDialog) dialog()).getButton(which).performClick();
				break;
			case "start":
				// A bare class name is looked up in this package's ui.activity package, and a name
				// with a dot is used as given; for example, start MainActivity mode=1 opens
				// ui.activity.MainActivity with int extra mode 1.
				String name = w[1].contains(".") ? w[1] : getClass().getPackage().getName() + ".ui.activity." + w[1];
				start(extras(new Intent().setClassName(RuntimeEnvironment.getApplication(), name), w));
				break;
			case "broadcast":
				// Sent as the application; receivers run when the looper is next idled.
				RuntimeEnvironment.getApplication().sendBroadcast(extras(new Intent(w[1]), w));
				break;
			case "drag":
				View target = find(w[1]);
				// The rest of the line is split into x,y points in the view's own coordinates.
				String[] points = w[2].split("\\s+");
				long down = SystemClock.uptimeMillis();
				// n points give one DOWN, n-1 MOVEs and one UP at the last point, 20 ms apart; for
				// example, 10,5 90,5 gives DOWN at 10,5, MOVE to 90,5 and UP at 90,5.
				for (int i = 0; i <= points.length; i++) {
					// down at the first point, moves through the others, lifts where it last moved
					String[] xy = points[Math.min(i, points.length - 1)].split(",");
					int action = i == 0 ? MotionEvent.ACTION_DOWN
							: i == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
					MotionEvent event = MotionEvent.obtain(down, down + i * 20L, action,
							Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
					target.dispatchTouchEvent(event);
					event.recycle();
				}
				break;
			case "item":
				ListView list = (ListView) find(w[1]);
				int position = Integer.parseInt(w[2]);
				// The position is an adapter position; a row on screen is clicked as laid out,
				// otherwise the adapter builds a view just for the click.
				View row = list.getChildAt(position - list.getFirstVisiblePosition());
				list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list),
						position, list.getItemIdAtPosition(position));
				break;
			case "motor":
				// A fixed address with the name from the command; clearing motorConnected lets
				// scans find the motor again after a second motor command.
				motor = bluetooth().getRemoteDevice("00:11:22:33:44:55");
				shadowOf(motor).setName(w[1]);
				motorConnected = false;
				// The phone's GATT connection to this device goes to motorConnects.
				shadowOf(motor).setGattConnectionInterceptor(this::motorConnects);
				System.out.println("motor in range: " + w[1]);
				break;
			case "shot":
				// Draws the showing dialog, otherwise the top screen; sizes below 1 become 1, so a
				// view with no layout still gives a 1x1 PNG.
				View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
						Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(w[1])) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("saved " + w[1]);
				break;
			case "wait":
				// Sleeps and ticks in 50 ms steps, so the time rounds up to a multiple of 50; for
				// example, wait 120 runs three steps and takes 150 ms.
				long ms = Long.parseLong(w[1]);
				for (long t = 0; t < ms; t += 50) {
					Thread.sleep(50);
					tick(50);
				}
				break;
			case "viewer":
				// Viewer commands get every word split, unlike the three-way split above.
				viewer(line.split("\\s+"));
				break;
			default:
				System.out.println("unknown command: " + w[0]);
		}
	}

	/** Puts the command's key=value words (from the third on) as extras: numbers as int extras. */
	private static Intent extras(Intent intent, String[] w) {
		// Each word must contain =; a value such as -3 or 42 becomes an int extra and anything
		// else a string, so mode=2 name=x gives int 2 and string x. A word without =, or digits
		// beyond the int range, throws, and run prints that as an error.
		if (w.length > 2) {
			for (String kv : w[2].split("\\s+")) {
				String[] p = kv.split("=", 2);
				if (p[1].matches("-?\\d+")) {
					intent.putExtra(p[0], Integer.parseInt(p[1]));
				} else {
					intent.putExtra(p[0], p[1]);
				}
			}
		}
		return intent;
	}

	/** The viewer on the other side of the cloud: viewer connect|disconnect|json J|cmd T TEXT|camera|torch|color|ptz M P O A B|jpeg T|keyframe|motion on|off|talk on|off|status */
	private void viewer(String[] w) throws Exception {
		if (viewer == null) {
			// Built on first use and then reused by every later viewer command.
			viewer = new RemoteViewer(100001L, true);
		}
		Streamer streamer = Streamer.getStreamer();
		switch (w[1]) {
			case "connect":
				// A name and password are used only when both are given; otherwise the streamer's
				// own credentials are used, or empty strings when it has none. For example, viewer
				// connect bob falls back to the streamer's credentials.
				String[] user = streamer.getUserNameAndPwd();
				String refused = viewer.connect(streamer.getCID(), w.length > 3 ? w[2] : user == null ? "" : user[0],
						w.length > 3 ? w[3] : user == null ? "" : user[1]);
				// connect returns null on success and the refusal reason otherwise.
				System.out.println(refused == null ? "viewer connected" : "viewer refused: " + refused);
				break;
			case "disconnect":
				viewer.disconnect();
				break;
			case "json":
				// The words after json, or after cmd's type number, are joined with single spaces,
				// so runs of spaces in the text collapse.
				viewer.sendCustomJson(String.join(" ", java.util.Arrays.copyOfRange(w, 2, w.length)));
				break;
			case "cmd":
				viewer.sendCustomCommand(Integer.parseInt(w[2]), String.join(" ", java.util.Arrays.copyOfRange(w, 3, w.length)));
				break;
			case "camera":
				viewer.switchCamera();
				break;
			case "torch":
				viewer.switchTorch();
				break;
			case "color":
				viewer.switchColorMode();
				break;
			case "ptz":
				viewer.ptz(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]),
						Integer.parseInt(w[5]), Integer.parseInt(w[6]));
				break;
			case "jpeg":
				// The phone answers from its next preview frames: keep the camera and looper going meanwhile.
				java.util.concurrent.FutureTask<byte[]> request = new java.util.concurrent.FutureTask<>(
						() -> viewer.requestJpeg(Integer.parseInt(w[2])));
				// requestJpeg blocks, so it runs on its own thread while this thread keeps frames
				// and the looper going until it finishes.
				new Thread(request).start();
				while (!request.isDone()) {
					Thread.sleep(50);
					tick(50);
				}
				// get rethrows a failure inside requestJpeg as an ExecutionException, which run
				// prints.
				byte[] jpeg = request.get();
				System.out.println("jpeg: " + (jpeg == null ? "none" : jpeg.length + " bytes"));
				break;
			case "keyframe":
				viewer.requestKeyFrame();
				break;
			case "motion":
				viewer.setMotionDetection(w[2].equals("on"));
				break;
			case "talk":
				if (w[2].equals("on")) {
					// The talk starts, then one buffer of 1600 zero samples is sent, converted to
					// mu-law.
					viewer.startTalk();
					viewer.talk(RemoteViewer.toUlaw(new short[1600]));
				} else {
					viewer.stopTalk();
				}
				break;
			// status does nothing by itself; the tick and the prints below still run.
			case "status":
				break;
			default:
				System.out.println("unknown viewer command: " + w[1]);
		}
		// Gives the phone 200 ms of looper time to answer before replies and results are read.
		tick(200);
		java.util.List<String> replies = viewer.getCustomReplies();
		// Prints only what arrived since the last viewer command, advancing the counters as it
		// goes.
		for (; repliesShown < replies.size(); repliesShown++) {
			System.out.println("phone replied: " + replies.get(repliesShown));
		}
		java.util.List<String> results = viewer.getProcessResults();
		for (; resultsShown < results.size(); resultsShown++) {
			System.out.println("phone result: " + results.get(resultsShown));
		}
		System.out.println("viewer: " + viewer);
	}

	private View find(String idName) {
		Application app = RuntimeEnvironment.getApplication();
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		// The showing dialog is searched first, then the top activity, so the dialog's view wins
		// when both have the id.
		View v = dialog() == null ? null : dialog().getWindow().getDecorView().findViewById(id);
		if (v == null) {
			v = top().findViewById(id);
		}
		if (v == null) {
			throw new IllegalArgumentException("no view " + idName);
		}
		return v;
	}

	private void print(View v, String indent) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		// A view without an id (NO_ID is -1), or one whose id has no resource name, stays unnamed.
		if (v.getId() > 0) {
			try {
				id = v.getResources().getResourceEntryName(v.getId());
			} catch (Exception ignored) {
			}
		}
		// At most one line per view: a WebView's last loaded URL, a TextView's non-empty text, or
		// a named leaf's class and size, such as preview (SurfaceView 640x480).
		if (v instanceof WebView) {
			System.out.println(indent + (id.isEmpty() ? "" : id + ": ") + "web page " + shadowOf((WebView) v).getLastLoadedUrl());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + (id.isEmpty() ? "" : id + ": ") + ((TextView) v).getText());
		} else if (!id.isEmpty() && !(v instanceof ViewGroup)) {
			System.out.println(indent + id + " (" + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + ")");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Children keep the same indent, so the output is a flat list in tree order.
				print(g.getChildAt(i), indent);
			}
		}
	}
}
