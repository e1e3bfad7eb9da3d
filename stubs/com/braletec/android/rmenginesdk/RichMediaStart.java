package com.braletec.android.rmenginesdk;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.braletec.android.richmedia.RichMedia;

import device.AndroidKeyStoreStandIn;
import device.ContactsStandIn;
import device.ContentStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
 * text NODE VALUE                      the engine's node NODE holds VALUE
 * result ok|cancel [KEY=VALUE ...]     the last activity started for a result answers (uri=URI: its data)
 * shoot                                the camera app takes a picture for the last capture request
 * answer grant|deny                    the user answers the last permission request
 * finger ok|cancel|password            the user answers the biometric prompt
 * port CLASS.METHOD [ARG ...]          the engine calls a static method of the port layer
 *                                      (CLASS under com.braletec.android.rmengineport)
 * background | foreground              the app leaves the screen, or comes back
 * wait MS                              lets the engine run
 * </pre>
 * Blank lines and lines starting with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichMediaStart {
	/** The activities the app asked to start, in order. */
	public static final List<Intent> intents = new ArrayList<Intent>();
	private static final List<ContentProvider> stores = new ArrayList<ContentProvider>();
	private static final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	@Test
	public void start() throws Exception {
		launch();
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
		ShadowLog.stream = System.out;
		ShadowRMEInterface.reset();
		screens.clear();
		intents.clear();
		// Frames follow the clock, as on a device (the splash relayouts on every frame).
		ShadowChoreographer.setPaused(true);
		// A device driven by keys, not in touch mode: the engine's view takes the focus.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
		// On a device the public folders lie in the external storage; Robolectric puts them apart.
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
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
		ActivityController<RichMedia> main = Robolectric.buildActivity(RichMedia.class).setup();
		screens.add(main);
		for (int i = 0; i < 100 && !ShadowRMEInterface.lines.contains("openURL lres://top.stz"); i++) {
			pump(100);
		}
		return main;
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
		ActivityController<RichMedia> main = (ActivityController<RichMedia>) screens.get(0);
		String[] w = line.split(" ", 5);
		View decor = top().getWindow().getDecorView();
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
			decor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(w[2]), Float.parseFloat(w[3]), 0));
			break;
		case "key":
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(w[1])));
			top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(w[1])));
			break;
		case "click":
			Dialog dialog = ShadowDialog.getLatestDialog();
			View root = (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : decor;
			View target = find(root, line.substring(6));
			if (target != null) {
				target.performClick();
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
			shadowOf(main.get()).receiveResult(intents.get(intents.size() - 1), w[1].equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, reply);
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
						String arg = call[i + 2].replace('_', ' ');
						args[i] = type == int.class ? (int) (long) Long.decode(arg) : type == long.class ? Long.decode(arg)
								: type == boolean.class ? Boolean.valueOf(arg) : arg;
					}
					method.setAccessible(true);
					System.out.println("start: returned " + method.invoke(null, args));
					break;
				}
			}
			break;
		case "background":
			main.pause().stop();
			break;
		case "foreground":
			main.restart().resume();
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
		return screens.get(0).get();
	}

	// Runs the main looper while the engine thread runs its frames, and starts the app's own
	// activities that were asked for, as the host would.
	public static void pump(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Application app = RuntimeEnvironment.getApplication();
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				System.out.println("start: activity " + next);
				intents.add(next);
				Class<? extends Activity> cls;
				try {
					cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				} catch (Exception notOurs) {
					continue;
				}
				// The new screen covers the one below, which pauses and then stops.
				ActivityController<? extends Activity> below = screens.get(screens.size() - 1).pause();
				screens.add(Robolectric.buildActivity(cls, next).setup());
				below.stop();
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
				}
			}
			// Robolectric keeps an activity's focus apart: report the window's own.
			for (ActivityController<? extends Activity> screen : screens) {
				shadowOf(screen.get()).setCurrentFocus(screen.get().getWindow().getDecorView().findFocus());
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end || !ShadowRMEInterface.queueEmpty());
	}

	public static void writePng(String path) throws Exception {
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
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("start: screen written to " + path);
	}
}
