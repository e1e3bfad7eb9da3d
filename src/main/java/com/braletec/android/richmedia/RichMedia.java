/*
 * Hosts the engine in a single activity: onCreate loads string-resource settings into the shared
 * AppConfig, stacks a video surface and an overlay view in the main layout, and either reattaches
 * the running engine or creates a new one. The incoming intent is held in pendingIntent and
 * handled in onResume, first as an sl link and otherwise as a push notification. LayoutListener is
 * registered in onResume and removed in onPause; it tracks the keyboard and window bounds, runs
 * the one-shot callback left by setStatusBarMode and keeps the splash on top. Keys, volume,
 * permission results and lifecycle events are forwarded to the engine, and AppConfig.lock is used
 * to wake the engine thread.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.plugin.PluginDispatcher;
import app.permission.DefaultPermissionRequester;
import app.permission.PermissionRequester;
import app.permission.PermissionResultCallback;

import com.uscc.myaccount.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

public class RichMedia extends AppCompatActivity implements PermissionRequester {
	/**
	 * Either the already running AppConfig.host or a new engine created in onCreate; the
	 * lifecycle, key and result callbacks below forward to it.
	 */
	protected RmeEngineHost engine;
	private VideoArea videoArea;
	/**
	 * Static so that redraw and resetOverlay can reach the view without an instance; each onCreate
	 * replaces it.
	 */
	private static OverlayView overlayView;
	/**
	 * Static listener, replaced in each onCreate and added to and removed from the main layout's
	 * observer in onResume and onPause.
	 */
	protected static LayoutListener layoutListener;
	private DefaultPermissionRequester permissions = new DefaultPermissionRequester();

	/**
	 * Stored by setStatusBarMode and run once, then cleared, by LayoutListener on the next layout
	 * pass.
	 */
	private Callback callback = null;

	/**
	 * Non-null while the splash screen is shown; setOverlay creates and removes it.
	 */
	private SplashScreen overlay = null;

	// Intent to handle on the next resume
	private Intent pendingIntent = null;

	/**
	 * Set by handleViewIntent when an sl link was dispatched; onResume resets it before each
	 * intent and skips notification handling when it ends up set.
	 */
	private boolean linkHandled = false;

	/**
	 * Reads the manifest orientation and maps it to one the SDK supports: before SDK 11, reverse
	 * and sensor portrait fall back to portrait and full sensor becomes sensor, and every other
	 * value is kept. setRequestedOrientation is only called when the mapped value differs, so a
	 * plain manifest value is left untouched.
	 */
	private void fixOrientation() {
		int orientation;

		try {
			orientation = getPackageManager().getActivityInfo(getComponentName(), 0).screenOrientation;
		} catch (Exception e) {
			// If the activity info cannot be read, the orientation is left as it is.
			return;
		}

		int requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
			if (AppConfig.sdkVersion >= 11)
				requested = orientation;
		} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			if (AppConfig.sdkVersion >= 11)
				requested = orientation;
		} else if (orientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR && AppConfig.sdkVersion < 11) {
			requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		} else {
			requested = orientation;
		}

		if(orientation != requested) {
			setRequestedOrientation(requested);
		}
	}

	/**
	 * Acts only on ACTION_VIEW intents whose URI has a non-empty sl query parameter; for example
	 * ?sl=abc passes abc to ScriptedLaunchManager and sets linkHandled.
	 */
	private void handleViewIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = Uri.parse(intent.getDataString());

			if (uri != null) {
				String param = uri.getQueryParameter("sl");

				if(!TextUtils.isEmpty(param)) {
					linkHandled = true;
					ScriptedLaunchManager.getInstance(this).handleScriptMessage(this, param);
				}
			}
		}
	}

	/**
	 * Handles two notification shapes: an intent with a non-zero pluginNotificationId carries its
	 * payload under data and goes to the plugin dispatcher with that ID; otherwise, if there are
	 * extras, they become a string map for the default dispatcher.
	 */
	private void handleNotificationIntent(Intent cachedIntent){
		//notification
		int ID = cachedIntent.getIntExtra("pluginNotificationId", 0);
		if(ID != 0 ){
			PluginDispatcher.dispatchPushNotification(this, (HashMap<String,String>)cachedIntent.getSerializableExtra("data"), ID);
		}else{
			HashMap<String, String> message = new HashMap<String, String>();

			Bundle extras = cachedIntent.getExtras();
			if (extras != null) {
				// A NotificationMessage map is marked as tapped and its Message_id persisted by
				// saveNotification before dispatch; without it, every extra is copied with
				// String.valueOf, so non-string values arrive as their text form.
				HashMap<String, String> SInotification = (HashMap<String, String>)cachedIntent.getSerializableExtra("NotificationMessage");

				if ( SInotification != null ) {
					SInotification.put("notificationTapped", "true");
					saveNotification(SInotification.get("Message_id"));
				} else {
					// We have data from a remote message
					SInotification = new HashMap<String, String>();
					for (String key: extras.keySet()) {
						SInotification.put(key, String.valueOf(extras.get(key)));
					}
				}
				PluginDispatcher.dispatchPushNotificationDefault(this, SInotification);
			}
		}
	}

	interface Callback {
		public void run();
	}

	/**
	 * Lets other code refresh the overlay's visibility; does nothing until onCreate has created
	 * the view.
	 */
	public static void resetOverlay() {
		OverlayView view = overlayView;
		if (view != null) {
			view.updateVisibility();
		}
	}

	/**
	 * Copies string resources into AppConfig. Only an exact TRUE or FALSE changes
	 * screenHeightGreaterThanWidth; any other value keeps the previous setting.
	 */
	private static void readConfig(ContextWrapper context) {
		String b = context.getString(R.string.stz_screen_height_greater_than_width);

		if (b.equals("TRUE")) AppConfig.screenHeightGreaterThanWidth = true;
		else if (b.equals("FALSE")) AppConfig.screenHeightGreaterThanWidth = false;

		// When the context is an activity it has to be a RichMedia, because it is cast below to
		// apply the status bar settings.
		if(context instanceof Activity) {
			// Set the window layout flags
			Activity activity = ((Activity) context);

			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
			String statusBartColor = activity.getString(R.string.stz_status_bar_backgroundcolor);

			// A leading 0xff in any case is dropped, so 0xFF336699 becomes 336699 before
			// setStatusBarMode parses it as hex.
			if(statusBartColor.toLowerCase().startsWith("0xff"))
				statusBartColor = statusBartColor.substring(4);

			((RichMedia)activity).setStatusBarMode(!activity.getString(R.string.stz_hide_status_bar).equals("TRUE"), null, activity.getString(R.string.stz_status_bar_style), statusBartColor);
		}

		AppConfig.mainLayoutId         = R.id.mainLayout;
		AppConfig.musicDir             = context.getString(R.string.stz_music_dir);
		AppConfig.videosDir            = context.getString(R.string.stz_videos_dir);
		AppConfig.picturesDir          = context.getString(R.string.stz_pictures_dir);
		AppConfig.homeDir              = context.getString(R.string.stz_home_dir);
		AppConfig.proxyHost            = context.getString(R.string.stz_proxy_host);
		AppConfig.fontSmallHeight      = context.getString(R.string.stz_font_small_height);
		AppConfig.fontMediumHeight     = context.getString(R.string.stz_font_medium_height);
		AppConfig.fontLargeHeight      = context.getString(R.string.stz_font_large_height);
		AppConfig.hideStatusBar        = context.getString(R.string.stz_hide_status_bar);
		
	}

	/**
	 * Called by both the activity and the service before an engine is set up; fills AppConfig and
	 * obtains the ScriptedLaunchManager instance for this context.
	 */
	public static void initialize(ContextWrapper context) {

		// Detect whether the OMS product class is present
		AppConfig.productKind = 0;

		try {

			// productKind becomes 1 only if this class can be loaded; any failure leaves it at 0.
			Class.forName("oms.product.ProductProperties");
			AppConfig.productKind = 1;

		} catch (Exception e) {
			// Proceed
		}

		AppConfig.assetManager = context.getAssets();

		readConfig(context);
		ScriptedLaunchManager.getInstance(context);

	} //initialize

	/**
	 * Marks a frame as ready and, when the overlay is not visible, wakes a thread waiting on
	 * AppConfig.lock. Before Android P, unless fullRedraw was requested, only OverlayView.bounds
	 * is invalidated; otherwise the whole view is, and the request is consumed.
	 */
	public static void redraw() {
		if (overlayView != null) {
			AppConfig.frameReady = true;

			if (overlayView.getVisibility() != View.VISIBLE) {
				synchronized (AppConfig.lock) {
					AppConfig.waiting = false;
					AppConfig.lock.notify();
				}
			}

			/* Do a full redraw only when absolutely necessary */
			if (AppConfig.sdkVersion < Build.VERSION_CODES.P
					&& !AppConfig.fullRedraw) {
				overlayView.invalidate(OverlayView.bounds);
			} else {
				overlayView.invalidate();
				AppConfig.fullRedraw = false;
			}
		}
	}

	/*
	 * Watches layout changes to track the soft keyboard and to keep the
	 * window scrolled to the top.
	 */
	class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		/**
		 * Last keyboard state seen; only a change of this state leads to the flag updates in
		 * onGlobalLayout.
		 */
		boolean keyboardOpen = false;
		private ViewParent parentView = null;
		/**
		 * The parent and its mScrollY field are looked up once by reflection and then reused.
		 */
		private Field     scrollYField = null;

		/**
		 * Fix mScrollY field of the view's parent
		 */
		void fixScrollY() {
			// Any reflection failure is swallowed, so where the field does not exist the scroll
			// offset is simply not reset.
			try {
				if (null == parentView) {
					parentView = ((RelativeLayout) findViewById(R.id.mainLayout)).getRootView().getParent();
					scrollYField = parentView.getClass().getDeclaredField("mScrollY");
					scrollYField.setAccessible(true);
				}
				int mScrollY = scrollYField.getInt(parentView);
				if (mScrollY != 0) {
					scrollYField.setInt(parentView, 0);
				}
			} catch (Exception e) { }
		}

		@Override
		public void onGlobalLayout() {

			if (isFinishing()) {
				return;
			}

			/*
			 * Scroll back to top.
			 */
			if (Build.VERSION_CODES.P > AppConfig.sdkVersion) {
				// Only before Android P is the parent's scroll offset forced back to zero.
				fixScrollY();
			}

			WindowManager.LayoutParams attrs = getWindow().getAttributes();

			/*
			 * If the layout no limits flag is set, clear it and wait for
			 * the next layout pass
			 */
			if ((attrs.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) ==
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) {
				getWindow()
						.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				// Returning here means bounds and keyboard state are only measured on passes where
				// the no-limits flag is off.
				return;
			}

			Rect  r = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

			View epView = findViewById(Window.ID_ANDROID_CONTENT);
			Rect epR = new Rect(epView.getLeft(),
				                (epView.getTop() + epView.getPaddingTop()),
				                epView.getRight(),
				                epView.getBottom());

			if (overlayView != null) {
				overlayView.onBoundsChanged(epR, r);
			}

			// The keyboard counts as open only when both the top and the bottom of the visible
			// frame differ from the content rectangle; visible 63..1200 against content 63..2000
			// stays closed because the tops match.
			boolean heightChanged = ((r.top != epR.top) && (r.bottom != epR.bottom));

			// Flags only change on a transition; the NO_LIMITS flag added after a close is cleared
			// again by the branch above on a later pass.
			if (heightChanged != keyboardOpen) {

				keyboardOpen = heightChanged;

				if (!keyboardOpen) {
					/*
					 * Keyboard closed: lay out without limits again
					 */
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				}

			} else {
				if ((r.top != epR.top)
						&& ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) ==
						WindowManager.LayoutParams.FLAG_FULLSCREEN)) {
					/*
					 * Window top changed and we are in fullscreen, lay out
					 * without limits again
					 */
					getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
				}
			}

			// Run the pending status bar callback once
			if (callback != null) {
				callback.run();
				callback = null;
			}

			// Prevent other views from overlapping the splash screen ...
			if (overlay != null) {
				overlay.bringSplashToFront();
			}
		}
	}

	/**
	 * An auto-rotate setting of 0 means rotation is off and is reported as locked; if the setting
	 * cannot be read, the answer is false.
	 */
	protected static boolean isRotationLocked(Context context) {
		int rotationLock = 0;

		try {
			rotationLock = Settings.System.getInt(context.getContentResolver(),
			                                      Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception e) { return false; }

		return (rotationLock == 0);
	}

	/**
	 * Fills outContentInsets with the content view's bounds and reuses outVisibleInsets to carry
	 * sizes: after the branches its left and top are zero, and its right and bottom hold a width
	 * and a bar height. Without fullscreen or translucency, a visible frame of (0,63,1080,2000)
	 * gives visible (0,0,1080,63) and a content top of 63.
	 */
	protected void computeInsets(Rect outContentInsets,
			Rect outVisibleInsets) {
		View epView = findViewById(Window.ID_ANDROID_CONTENT);
		outContentInsets.top    = (epView.getTop() + epView.getPaddingTop());
		outContentInsets.left   = epView.getLeft();
		outContentInsets.bottom = epView.getBottom();
		outContentInsets.right  = epView.getRight();

		getWindow().getDecorView()
		        .getWindowVisibleDisplayFrame(outVisibleInsets);
		if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
			// Status bar not visible
			outVisibleInsets.right = 0;
			// In fullscreen, right and bottom are both zero, so no bar area is reported.
			outVisibleInsets.bottom = 0;
		} else if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) {
			// Status bar visible and KitKat transparent mode => skip status bar
			int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
			// The bar height is applied only if the platform dimension exists; otherwise bottom
			// keeps the visible frame's bottom.
			if (id != 0) {
				// Transparent status bar => skip status bar height
				outVisibleInsets.bottom = getResources().getDimensionPixelSize(id);
			}
			outVisibleInsets.right = outContentInsets.right;
			// Allow drawing in top margin (shadow)
			outContentInsets.top = 0;
		} else {
			// Status bar visible and not translucent => no full screen
			outVisibleInsets.right = outVisibleInsets.right
					- outVisibleInsets.left;
			outVisibleInsets.bottom = outVisibleInsets.top;
			outContentInsets.top = outVisibleInsets.top;
		}
		outVisibleInsets.left = outVisibleInsets.top = 0;
	}

	/**
	 * Showing while a splash exists keeps it, and hiding when none is shown does nothing.
	 */
	protected void setOverlay(boolean show) {
		if (show) {
			if (overlay == null) {
				overlay = new SplashScreen(this);
				overlay.showSplash();
			}
		} else {
			if (overlay != null) {
				overlay.removeSplash();
				overlay = null;
			}
		}
	}

	/**
	 * Edits the window attributes and applies them with one setAttributes call at the end; the
	 * callback is stored for LayoutListener to run after the following layout pass. An empty style
	 * reuses the last mode saved in RmeEngineHost.statusBarStyleMode, and on Lollipop and later
	 * only default and translucent change the bar flags.
	 */
	protected void setStatusBarMode(boolean visible, Callback callback, String style, String backgroundColor) {

		if((style == null) || style.isEmpty()) {
			style = RmeEngineHost.statusBarStyleMode;
		}

		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (visible) {

			// Always set the layout inset decor flag
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

			// Set statusBar flags
			if (AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {

				// styleStatusBar mode should be default || translucent
				if (style.equalsIgnoreCase("default")) {
					// The chosen mode is remembered, so later calls with an empty style repeat it.
					RmeEngineHost.statusBarStyleMode = "default";
					attrs.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
					// Set Background color
					if(backgroundColor != null && !backgroundColor.isEmpty()) {
						try {
							int value;
							// default maps to 0; other values are read as hex, such as the 336699
							// passed in by readConfig.
							if(!backgroundColor.equalsIgnoreCase("default")) {
								// Parse as a long and cast, so that colors above 0x7FFFFFFF do not overflow
								value = (int) Long.parseLong(backgroundColor, 16);
							} else {
								value = 0;
							}
							Window window = getWindow();
							// The color setter is reached through reflection; any failure,
							// including a string that is not valid hex, is swallowed and the bar
							// keeps its previous color.
							Class<?> c = Class.forName("android.view.Window");
							Method m = c.getMethod("setStatusBarColor", int.class);
							m.invoke(window, value - 0x01000000);
						} catch (Exception e) {
						}
					}
				} else if (style.equalsIgnoreCase("translucent")) {
					RmeEngineHost.statusBarStyleMode = "translucent";
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
					attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
					attrs.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
				}

			}

		} else {

			// Hide statusbar
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			attrs.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;

			// Hide Title AND statusBar
			if (AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

				if (AppConfig.sdkVersion >= Build.VERSION_CODES.Q) {
					// From Android Q the navigation bar is hidden as well, through the decor
					// view's immersive system UI flags.
					getWindow().getDecorView()
							.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							                       | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							                       | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							                       | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							                       | View.SYSTEM_UI_FLAG_FULLSCREEN
							                       | View.SYSTEM_UI_FLAG_IMMERSIVE);
				}
			}
		}

		// Replaces any earlier callback that has not run yet.
		this.callback = callback;
		getWindow().setAttributes(attrs);
	}

	protected void refreshOverlay() {
		if (overlay != null) {
			overlay.loadSplashImage();
		}
	}

	@Override
	public void requestPermission(PermissionResultCallback callback, String type) {
		permissions.requestPermission(callback, type);
	}

	@Override
	public void requestPermissions(PermissionResultCallback callback, String[] type) {
		permissions.requestPermissions(callback, type);
	}

	@Override
	public void onRequestPermissionsResult(int resultCode, String[] permissions, int[] grantResults) {
		// Only results carrying this request code reach the permission requester; any other result
		// is ignored.
		if(resultCode == 784220047) {
			this.permissions.onRequestPermissionsResult(permissions, grantResults);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (!isFinishing()) {
			// While the activity is not finishing, the engine receives the new locale and the
			// splash image is reloaded.
			AppConfig.host.setLocale(newConfig.locale.toString());
			refreshOverlay();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Results reach the engine after the framework's own handling.
		engine.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Set once when the class loads and given to a newly created engine as its creation time; a
	 * reattached engine keeps its own.
	 */
	static long startTime = System.currentTimeMillis();
	public static PushManager lifecycleManager;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the task's root instance runs; any other instance finishes at once, before any
		// setup, leaving engine null.
		if(!isTaskRoot()){
			finish();
			return;
		}

		lifecycleManager = new PushManager(this);
		lifecycleManager.registerCallback();

		// initialize runs before setContentView, so the window flags and status bar mode from
		// readConfig are set before the layout is inflated.
		initialize(this);
		fixOrientation();
		setContentView(R.layout.main);

		// Translucent window format
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		videoArea   = new VideoArea(this);
		AppConfig.surfaceHolder  = videoArea.getHolder();
		AppConfig.surfaceHolder.setFixedSize(1, 1);
		overlayView = new OverlayView(this);
		
		overlayView.setFocusable(true);
		overlayView.setFocusableInTouchMode(true);

		RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.mainLayout);
		layoutListener = new LayoutListener();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Added in this order so the overlay sits above the video surface.
		mainLayout.addView(videoArea, params);
		mainLayout.addView(overlayView, params);

		setOverlay( true );

		// Set softInputMode to adjustPan
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// A still-running engine is reattached to this activity instance with the current display
		// size; otherwise a new engine is built.
		if(AppConfig.host != null && AppConfig.host.isEngineRunning()) {
			engine = AppConfig.host;
			engine.attachActivity(this, getIntent(), getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
		} else {
			engine = new RmeEngineHost(this, getIntent(), getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), false);
			engine.createdTime = startTime;
		}

		// A copy of the launch intent is queued so that onResume handles it the same way as an
		// intent from onNewIntent.
		pendingIntent = new Intent(getIntent());
	}//onCreate

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A later intent replaces one not yet handled; it is processed on the next onResume.
		pendingIntent = intent;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {


		// Install GlobalLayoutListener
		if (AppConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			// Registered on every resume and removed in onPause, so layout is only tracked while
			// in the foreground, and only from Jelly Bean on, where removal is available.
			ViewTreeObserver vto = ((RelativeLayout)findViewById(R.id.mainLayout)).getViewTreeObserver();
			if (vto.isAlive()) {
				vto.addOnGlobalLayoutListener(layoutListener);
			}
		}

		synchronized (AppConfig.lock) {
			// resumed is written under AppConfig.lock, the same lock the engine thread waits on.
			AppConfig.resumed = true;
		}
		videoArea.updateLayout();
		if (pendingIntent != null) {
			// Each intent is judged on its own: a link handled earlier hides no later notification.
			linkHandled = false;
			handleViewIntent(pendingIntent);
			if (!linkHandled) {
				handleNotificationIntent(pendingIntent);
			}

			pendingIntent = null;
		}

		if ((Build.VERSION_CODES.LOLLIPOP <= AppConfig.sdkVersion)
				&& (AppConfig.sdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1)
				&& (WindowManager.LayoutParams.FLAG_FULLSCREEN
						== (getWindow().getAttributes().flags
						& WindowManager.LayoutParams.FLAG_FULLSCREEN))) {
			/* 5.0/5.1 in fullscreen mode: skip the channel setup */
		} else {
			PushManager.initChannel(this);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (AppConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			ViewTreeObserver vto = ((RelativeLayout)findViewById(R.id.mainLayout)).getViewTreeObserver();
			if (vto.isAlive()) {
				vto.removeOnGlobalLayoutListener(layoutListener);
			}
		}
		synchronized (AppConfig.lock) {
			// The engine thread should not wait anymore
			AppConfig.lock.notify();
			AppConfig.waiting   = false;
			AppConfig.resumed   = false;
		}
		// The keyboard is hidden before pausing, and the bounds reported below use the full
		// content height to match.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}

		if (AppConfig.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			Rect visible = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
			View epView = findViewById(Window.ID_ANDROID_CONTENT);
			Rect epRect = new Rect(epView.getLeft(),
			                       epView.getTop() + epView.getPaddingTop(),
			                       epView.getRight(), epView.getBottom());
			// Setting the visible bottom to the content bottom gives the overlay bounds as if no
			// keyboard covered the screen.
			visible.bottom = epRect.bottom;

			OverlayView view = overlayView;
			if (view != null) {
				view.onBoundsChanged(epRect, visible);
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The engine's wake lock is released each time the activity stops.
		engine.releaseWakeLock();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// engine is null when onCreate finished a non-root instance early.
		if (engine != null) {
			engine.disableActivityFinish();
			engine.cleanup();
		}

		if (overlay != null) {
			this.setOverlay( false );
		}

		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are always consumed and change the engine volume on release only. Back is
		// queued to the engine as key 34 when extended keys are on; otherwise a press destroys the
		// engine and the event still reaches the default handling.
		int  keyCode = event.getKeyCode();
		int  action  = event.getAction();

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_UP) {
				engine.adjustVolume(true);
			}
			return true;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_UP) {
				engine.adjustVolume(false);
			}
			return true;

		case KeyEvent.KEYCODE_BACK:
			if (KeyCodeMapper.extendedKeys) {
				engine.queueKey(34, action == KeyEvent.ACTION_DOWN);
				return true;
			} else if (action == KeyEvent.ACTION_DOWN) {
				engine.destroyEngine();
			}
			break;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//ignore repeated calls  -- first calls dominate
		if (event.getRepeatCount() > 0) {
			// Auto-repeat events are not forwarded, so holding a key sends only the first event to
			// the engine.
			return false;
		}
		if (isFinishing()) {
			return false;
		}
		// KeyCodeMapper translates the key for the engine and its result decides whether the event
		// was consumed.
		return KeyCodeMapper.dispatchKey(keyCode, true, engine);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		//ignore repeated calls on up -- first call dominates
		if (event.getRepeatCount() > 0) {
			return false;
		}
		if (isFinishing()) {
			return false;
		}
		return KeyCodeMapper.dispatchKey(keyCode, false, engine);
	}
	/**
	 * Rewrites the persisted scripted-launch list: all old PREFKEY_SL_ARRAY entries and SLM_SL are
	 * removed and committed, then every pending launch is written back, with any launch containing
	 * messageID switched from notificationTapped false to true. For example 3 stored entries and 2
	 * pending give entries 0 and 1 and a length of 2. Synchronized so that two calls cannot
	 * interleave their edits.
	 */
	private synchronized void saveNotification(String messageID) {

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		SharedPreferences.Editor editor = settings.edit();

		int len = settings.getInt("PREFKEY_SL_ARRAY_LENGTH", 0);

		for (int i=0; i < len; ++i) {
			editor.remove("PREFKEY_SL_ARRAY" + i);
		}
		editor.remove("SLM_SL");
		editor.commit();

		Vector<String> pending = ScriptedLaunchManager.getInstance(this).getPendingLaunches();

		for (int i=0; i < pending.size(); ++i) {
			if (pending.get(i).contains(messageID)) {
				String sl = pending.get(i).replace("\"notificationTapped\":\"false\"", "\"notificationTapped\":\"true\"");
				pending.set(i, sl);
				editor.putString("PREFKEY_SL_ARRAY"+i,sl);
			} else {
				editor.putString("PREFKEY_SL_ARRAY"+i, pending.get(i));
			}
		}
		editor.putInt("PREFKEY_SL_ARRAY_LENGTH", pending.size());
		// The in-memory list receives the same edited strings that were persisted.
		ScriptedLaunchManager.getInstance(this).setPendingLaunches(pending);
		editor.commit();

	}

}
