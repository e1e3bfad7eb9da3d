package com.braletec.android.rmenginesdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.braletec.android.richmedia.RichMedia;
import com.google.firebase.messaging.FirebaseMessagingService;

import device.AndroidKeyStoreStandIn;
import device.ContactsStandIn;
import device.ContentStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as its host does (the launcher activity, RichMedia, under
 * Robolectric), lets the engine stand-in (ShadowRMEInterface) play the engine's part with the lines
 * of the file named by -Devents, prints the engine's lines and the app's log, and writes the screen
 * to the PNG named by -Dpng (screen.png by default). Lines of the events file:
 * <pre>
 * event TYPE VALUE [COMMAND]           an engine event (for 14 COMMAND is header|prompt|subtitle|yes|no|secure|id)
 * web FEATURE CALLBACK_ID COMMAND [JSON]  a web command
 * touch down|move|up X Y               a touch on the screen
 * key CODE                             a key pressed and released (android.view.KeyEvent code)
 * click TEXT                           a click on the view showing TEXT
 * type TEXT                            the user types TEXT into the field that has the focus
 * text NODE VALUE                      the engine's node NODE holds VALUE
 * result ok|cancel [KEY=VALUE ...]     the last activity started for a result answers (uri=URI: its data);
 *                                      one of the app's screens on top closes with the answer
 * shoot                                the camera app takes a picture for the last capture request
 * answer grant|deny                    the user answers the last permission request
 * finger ok|cancel|password            the user answers the biometric prompt
 * port CLASS.METHOD [ARG ...]          the engine calls a static method of the port layer
 *                                      (CLASS under com.braletec.android.rmengineport; _ is a space,
 *                                      __ an underscore, null an absent object, text a byte[]'s UTF-8)
 * push KEY=VALUE ...                   Play services delivers an FCM data message
 * tap                                  the user taps the latest notification
 * link URI                             another app opens URI (a VIEW intent)
 * sms TEXT                             a data SMS carrying TEXT arrives
 * background | foreground              the app leaves the screen, or comes back
 * wait MS                              lets the engine run
 * </pre>
 * Blank lines and lines starting with # are skipped. With -Dclosed=true the app is not opened first.
 * Between lines the device draws its frames and starts the activities and services the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichMediaStart {
	/** The activities the app asked to start, in order. */
	public static final List<Intent> intents = new ArrayList<Intent>();
	private static final List<ContentProvider> stores = new ArrayList<ContentProvider>();
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private static int messages;
	private static boolean wakeLockHeld;
	private static final List<Notification> notified = new ArrayList<Notification>();

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("closed")) {
			device();
		} else {
			launch();
		}
		String events = System.getProperty("events");
		if (events != null && !events.isEmpty()) {
			for (String line : Files.readAllLines(Paths.get(events))) {
				play(line.trim());
			}
		}
		pump(1000);
		writePng(System.getProperty("png", "screen.png"));
	}

	/** Starts the launcher activity, and returns once the engine has opened its start page. */
	public static ActivityController<RichMedia> launch() throws InterruptedException {
		device();
		ActivityController<RichMedia> main = Robolectric.buildActivity(RichMedia.class).setup();
		screens.add(main);
		for (int i = 0; i < 100 && !ShadowRMEInterface.lines.contains("openURL lres://top.stz"); i++) {
			pump(100);
		}
		return main;
	}

	/** Sets the device up as the app's process starts, with the app not yet opened. */
	public static void device() {
		ShadowLog.stream = System.out;
		ShadowRMEInterface.reset();
		screens.clear();
		services.clear();
		intents.clear();
		wakeLockHeld = false;
		notified.clear();
		// Frames follow the clock, as on a device (the splash relayouts on every frame).
		ShadowChoreographer.setPaused(true);
		// A device driven by keys, not in touch mode: the engine's view takes the focus.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		// A phone's clock shows the time; Robolectric's starts near zero.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		// On a device the public folders lie in the external storage; Robolectric puts them apart.
		Path external = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath();
		ShadowEnvironment.setExternalStorageDirectory(external);
		// /sdcard, the app's default folder, is the external storage; where the machine lacks it, a link.
		Path sdcard = Paths.get("/sdcard");
		try {
			if (Files.isSymbolicLink(sdcard) || !Files.exists(sdcard)) {
				Files.deleteIfExists(sdcard);
				Files.createSymbolicLink(sdcard, external);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The disk's figures, which Robolectric's StatFs knows for no path.
		File disk = new File("/");
		ShadowStatFs.registerStats(disk, (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		// A new process: FileProvider has no roots cached from an earlier run's folders.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// As Android does when the process starts, the manifest's content providers are created.
		Application app = RuntimeEnvironment.getApplication();
		try {
			for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
				Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		stores.add(Robolectric.buildContentProvider(ContentStoreStandIn.class).create("sms").get());
		stores.add(Robolectric.buildContentProvider(ContentStoreStandIn.class).create("com.android.calendar").get());
		stores.add(Robolectric.buildContentProvider(ContactsStandIn.class).create("com.android.contacts").get());
		// The device: a GSM phone with a back camera, an SMS store, a calendar, contacts, a screen lock, an enrolled fingerprint and a key store, that
		// granted the manifest's install-time permissions, has a browser and a document viewer, and
		// has no store app.
		AndroidKeyStoreStandIn.install();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE, Manifest.permission.WAKE_LOCK,
				Manifest.permission.BROADCAST_STICKY, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.VIBRATE,
				Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(app.getSystemService(TelephonyManager.class)).setIsSmsCapable(true);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceSmsCapable(true);
		shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
		ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
		biometrics.setCanAuthenticate(true);
		biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
		installApp(app, "com.android.browser", new IntentFilter(Intent.ACTION_VIEW), "http", "https", null);
		installApp(app, "com.android.viewer", new IntentFilter(Intent.ACTION_VIEW), "content", "file", "*/*");
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
	}

	private static void installApp(Application app, String name, IntentFilter filter, String scheme1, String scheme2, String type) {
		ComponentName component = new ComponentName(name, name + ".Main");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme1);
		filter.addDataScheme(scheme2);
		try {
			if (type != null) {
				filter.addDataType(type);
			}
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new IllegalArgumentException(e);
		}
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** Ends the app, and returns once its engine is destroyed. */
	public static void close() throws InterruptedException {
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).pause().stop().destroy();
		}
		screens.clear();
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		services.clear();
		for (ContentProvider store : stores) {
			store.shutdown();
		}
		stores.clear();
		for (int i = 0; i < 100 && !ShadowRMEInterface.lines.contains("destroy"); i++) {
			pump(50);
		}
	}

	@SuppressWarnings("unchecked")
	public static void play(String line) throws Exception {
		if (line.isEmpty() || line.startsWith("#")) {
			return;
		}
		System.out.println("start: " + line);
		ActivityController<RichMedia> main = screens.isEmpty() ? null : (ActivityController<RichMedia>) screens.get(0);
		String[] w = line.split(" ", 5);
		Application app = RuntimeEnvironment.getApplication();
		switch (w[0]) {
		case "event":
			String text = rest(line, 3, null);
			Object data = null;
			if ("14".equals(w[1]) && text != null) {
				String[] f = text.split("\\|");
				data = new Object[] { f[0], f[1], f[2], f[3], f[4], Boolean.valueOf(f[5]), Long.valueOf(f[6]) };
			}
			ShadowRMEInterface.queueEvent(Integer.parseInt(w[1]), data, text, Integer.parseInt(w[2]));
			break;
		case "web":
			ShadowRMEInterface.queueWebCommand(w[1], Integer.parseInt(w[2]), w[3], w.length > 4 ? w[4] : null);
			break;
		case "touch":
			int action = w[1].equals("down") ? MotionEvent.ACTION_DOWN : w[1].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			long now = SystemClock.uptimeMillis();
			top().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(w[2]), Float.parseFloat(w[3]), 0));
			break;
		case "key":
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(w[1])));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(w[1])));
			break;
		case "click":
			View target = find(window(), line.substring(6));
			if (target != null) {
				target.performClick();
			}
			break;
		case "type":
			// As the keyboard does: the text goes in through the focused field's input connection.
			View field = window().findFocus();
			if (field != null && field.onCheckIsTextEditor()) {
				field.onCreateInputConnection(new EditorInfo()).commitText(line.substring(5), 1);
			}
			break;
		case "text":
			ShadowRMEInterface.texts.put(w[1], rest(line, 2, ""));
			break;
		case "result":
			Intent reply = new Intent();
			for (String pair : line.split(" ")) {
				if (pair.startsWith("uri=")) {
					reply.setData(Uri.parse(pair.substring(4)));
				} else if (pair.contains("=")) {
					reply.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				}
			}
			// The last activity asked for, permission requests aside (the answer line answers those).
			Intent asked = null;
			for (Intent started : intents) {
				asked = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction()) ? asked : started;
			}
			int answerCode = w[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
			if (top() != main.get() && top().getIntent().filterEquals(asked)) {
				// An activity on the device answers and closes; its result goes back as the system sends it.
				top().setResult(answerCode, reply);
				top().finish();
			} else {
				shadowOf(main.get()).receiveResult(asked, answerCode, reply);
			}
			break;
		case "shoot":
			Intent capture = intents.get(intents.size() - 1);
			Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			picture.eraseColor(0xFF3366CC);
			try (java.io.OutputStream out = main.get().getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
				picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			shadowOf(main.get()).receiveResult(capture, Activity.RESULT_OK, new Intent());
			break;
		case "answer":
			// As the permission controller does: the answer goes back through the activity.
			ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
			int[] results = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(results, w[1].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			if (w[1].equals("grant")) {
				shadowOf(main.get().getApplication()).grantPermissions(request.requestedPermissions);
			}
			Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
			ReflectionHelpers.callInstanceMethod(Activity.class, main.get(), "dispatchRequestPermissionsResult",
					ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, answer));
			break;
		case "finger":
			if (w[1].equals("ok")) {
				ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
			} else {
				ShadowBiometricPrompt.authenticateCurrentSessionWithError(w[1].equals("cancel")
						? BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED : BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, w[1]);
			}
			break;
		case "port":
			String[] call = line.split(" ");
			String name = call[1].substring(call[1].lastIndexOf('.') + 1);
			Class<?> port = Class.forName("com.braletec.android.rmengineport." + call[1].substring(0, call[1].lastIndexOf('.')));
			for (java.lang.reflect.Method method : port.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == call.length - 2) {
					Object[] args = new Object[call.length - 2];
					for (int i = 0; i < args.length; i++) {
						Class<?> type = method.getParameterTypes()[i];
						String arg = call[i + 2].replace("__", "\0").replace('_', ' ').replace('\0', '_');
						args[i] = !type.isPrimitive() && arg.equals("null") ? null
								: type == int.class ? (int) (long) Long.decode(arg) : type == long.class ? Long.decode(arg)
								: type == float.class ? Float.valueOf(arg) : type == double.class ? Double.valueOf(arg)
								: type == boolean.class ? Boolean.valueOf(arg) : type == byte[].class ? arg.getBytes(StandardCharsets.UTF_8) : arg;
					}
					method.setAccessible(true);
					Object returned = method.invoke(null, args);
					// Arrays and enumerations are shown by their items.
					if (returned instanceof java.util.Enumeration) {
						returned = java.util.Collections.list((java.util.Enumeration<?>) returned);
					}
					System.out.println("start: returned " + java.util.Arrays.deepToString(new Object[] { returned }).replaceAll("^\\[|\\]$", ""));
					break;
				}
			}
			break;
		case "background":
			main.pause().stop();
			break;
		case "foreground":
			if (stopped(main.get())) {
				main.restart().resume();
			}
			break;
		case "push":
			// As Play services delivers an FCM data message: to the service that the manifest registers for it.
			Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender").putExtra("google.message_id", "m" + ++messages);
			for (String pair : rest(line, 1, "").split(" (?=[^ =]+=)")) {
				message.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			ResolveInfo fcm = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
			ServiceController<? extends Service> receiver = Robolectric.buildService(Class.forName(fcm.serviceInfo.name).asSubclass(Service.class)).create();
			((FirebaseMessagingService) receiver.get()).handleIntent(message);
			receiver.destroy();
			break;
		case "tap":
			Notification latest = null;
			for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				latest = (latest == null || shown.when >= latest.when) ? shown : latest;
			}
			latest.contentIntent.send();
			break;
		case "link":
			open(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			break;
		case "sms":
			// A data SMS as the radio hands it on: a PDU with an empty service centre address.
			byte[] submit = SmsMessage.getSubmitPdu(null, "5551234", line.substring(4), false).encodedMessage;
			byte[] pdu = new byte[submit.length + 1];
			System.arraycopy(submit, 0, pdu, 1, submit.length);
			Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:16001")).putExtra("pdus", new Object[] { pdu });
			for (BroadcastReceiver radio : shadowOf(app).getReceiversForIntent(sms)) {
				radio.onReceive(app, sms);
			}
			break;
		case "wait":
			pump(Integer.parseInt(w[1]));
			break;
		}
		pump(200);
	}

	/** What follows the first words of a line, or the default when there is nothing. */
	private static String rest(String line, int words, String absent) {
		String[] parts = line.split(" ", words + 1);
		return parts.length > words ? parts[words] : absent;
	}

	private static View find(View view, String text) {
		if ((view instanceof TextView && text.contentEquals(((TextView) view).getText())) || text.contentEquals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static Activity top() {
		for (int i = screens.size() - 1; i > 0; i--) {
			if (!screens.get(i).get().isFinishing()) {
				return screens.get(i).get();
			}
		}
		return screens.isEmpty() ? null : screens.get(0).get();
	}

	/** Lets the device run until the top screen is one of the given class and shows, and returns it. */
	public static <T extends Activity> T await(Class<T> screen) throws InterruptedException {
		for (int i = 0; i < 100 && !(screen.isInstance(top()) && top().getWindow().getDecorView().isAttachedToWindow()); i++) {
			pump(20);
		}
		return screen.cast(top());
	}

	/** The window the user sees: the dialog that shows, or the top activity's. */
	private static View window() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	private static boolean stopped(Activity activity) {
		return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity) == Stage.STOPPED;
	}

	/** Starts an activity as the system does: a single-task one of the app's that is open gets the intent. */
	private static void open(Intent intent) {
		System.out.println("start: activity " + intent);
		intents.add(intent);
		ActivityInfo info = intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0);
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
		} catch (Exception notOurs) {
			return;
		}
		for (ActivityController<? extends Activity> open : screens) {
			if (open.get().getClass() == cls && !open.get().isFinishing() && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
				// It gets the intent while paused, as after the system brings it to the front.
				if (stopped(open.get())) {
					open.restart();
				} else {
					open.pause();
				}
				open.newIntent(intent).resume();
				return;
			}
		}
		// The new screen covers the one below, which pauses and then stops.
		ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1).pause();
		screens.add(Robolectric.buildActivity(cls, intent).setup());
		if (below != null) {
			below.stop();
		}
	}

	// Runs the main looper while the engine thread runs its frames, draws the screen as a device
	// does, and starts the activities and services that were asked for, as the host would.
	public static void pump(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		boolean changed;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Application app = RuntimeEnvironment.getApplication();
			Intent next;
			// A screen that opens or closes gets one more pass, in which it is laid out and drawn.
			changed = false;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				open(next);
				changed = true;
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				System.out.println("start: service " + next);
				try {
					Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
					if (!services.containsKey(cls)) {
						services.put(cls, Robolectric.buildService(cls, next).create());
					}
					services.get(cls).withIntent(next).startCommand(0, services.size());
				} catch (ClassNotFoundException notOurs) {
				}
			}
			// A finished activity's result goes back to the app, as the system does.
			for (int i = screens.size() - 1; i > 0; i--) {
				Activity done = screens.get(i).get();
				if (done.isFinishing()) {
					ActivityController<? extends Activity> finished = screens.remove(i).pause();
					try {
						shadowOf(screens.get(i - 1).get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
					} catch (RuntimeException notForResult) {
					}
					screens.get(i - 1).restart().resume();
					finished.stop().destroy();
					changed = true;
				}
			}
			// Robolectric keeps an activity's focus apart: report the window's own.
			for (ActivityController<? extends Activity> screen : screens) {
				shadowOf(screen.get()).setCurrentFocus(screen.get().getWindow().getDecorView().findFocus());
			}
			if (!screens.isEmpty()) {
				frame();
			}
			// The device shows each new notification, and whether the screen is kept on.
			for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				if (!notified.contains(shown)) {
					notified.add(shown);
					System.out.println("start: notification " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
				}
			}
			boolean held = ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld();
			if (held != wakeLockHeld) {
				wakeLockHeld = held;
				System.out.println("start: wake lock " + (held ? "held" : "released"));
			}
			Thread.sleep(20);
		} while (changed || System.currentTimeMillis() < end || !ShadowRMEInterface.queueEmpty());
	}

	/** Draws the top window, and the dialog that shows over it, as the device's next frame. */
	private static Bitmap frame() {
		View decor = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View view = dialog.getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - view.getWidth()) / 2f, (bitmap.getHeight() - view.getHeight()) / 2f);
			view.draw(canvas);
		}
		return bitmap;
	}

	public static void writePng(String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			(screens.isEmpty() ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) : frame()).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: screen written to " + path);
	}
}
