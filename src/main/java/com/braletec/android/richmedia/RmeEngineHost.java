/*
 * Hosts the native RichMedia engine: it loads the library, builds the engine on its own thread and
 * drives a frame loop that feeds queued key and pointer input and screen-size changes to the
 * engine, pacing frames by frameDelay. The engine calls back through onEngineEvent, and
 * handleCommand routes its text commands to handlers that parse a query, do platform work and
 * answer by writing engine nodes and starting callback nodes. Work that needs the UI thread is
 * posted to a main-looper Handler served by handleMessage. Activity lifecycle calls switch the
 * loop between foreground, background and paused modes. destroyEngine stops the loop, after which
 * MSG_FINISH_ACTIVITY tears the engine down and releases any newer engine thread waiting on
 * engineLock.
 */
package com.braletec.android.richmedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.permission.PermissionRequester;
import app.permission.PermissionResultCallback;
import app.plugin.PluginDispatcher;
import app.plugin.PluginHost;

import com.braletec.android.rmengineport.basics.AssetFile;
import com.braletec.android.rmengineport.basics.FileIO;
import com.braletec.android.rmengineport.connection.HTTPConnectionManager;
import com.braletec.android.rmengineport.connection.STZWifiManager;
import com.braletec.android.rmengineport.graphics.FontManager;
import com.braletec.android.rmengineport.graphics.GraphicRenderer;
import com.braletec.android.rmengineport.mobileextension.AccelerometerManager;
import com.braletec.android.rmengineport.mobileextension.LevelManager;
import com.braletec.android.rmengineport.mobileextension.ListBrowser;
import com.braletec.android.rmengineport.mobileextension.SocialShare;
import com.braletec.android.rmengineport.mobileextension.stzwebview.StzWebViewsManager;
import com.braletec.android.rmenginesdk.RMEInterface;
import com.braletec.android.rmenginesdk.RMEngineListener;
import com.braletec.shared.multilanguage.LocalizedStrings;
import com.uscc.myaccount.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Houses the RichMedia engine instance and its worker thread.
 */
public class RmeEngineHost
    implements Runnable, RMEngineListener, Handler.Callback, PluginHost {

    // Message IDs for the internal handler
    private static final int MSG_ENGINE_DESTROYED = 0;
    private static final int MSG_FINISH_ACTIVITY = 1;
    private static final int MSG_SPLASH_TICK = 6;
    private static final int MSG_APPLY_SCREEN_MODE = 7;
    private static final int MSG_HIDE_OVERLAY = 10;
    private static final int MSG_SHOW_DIALOG = 11;

    // Background color, overridden by stz_background_color
    public static int backgroundColorValue = 0xFFFFFFFF;

    /**
     * Static so that it spans host instances: set by destroyEngine and cleared by
     * MSG_FINISH_ACTIVITY, and a new engine thread waits on engineLock while it is set.
     */
    private static boolean destroyPending = false;

    // Host context and activity
    public ContextWrapper context = null;
    public AppCompatActivity activity = null;

    // Extension plugins
    private PluginDispatcher extensionManager = null;

    /**
     * Native engine handle from RMEInterface.create(); it is 0 until the engine thread creates it,
     * and updateScreenSize uses that to decide whether to flag a size change.
     */
    public long engineHandle = 0;

    /**
     * True from just before the first frame until the loop stops; setBackgroundMode only talks to
     * the engine while it is set, and startEngineThread only starts the thread while it is false.
     */
    private boolean running = false;
    public boolean paused = false;

    /**
     * Guards the pointer slot, stopRequested and the background-mode switch, which the UI and
     * engine threads both touch.
     */
    private Object inputLock = new Object();
    /**
     * Set by destroyEngine; the frame loop and the rotation polling thread both end once they see
     * it.
     */
    private boolean stopRequested = false;

    // Flag to keep screen on
    private Boolean keepScreenOn = null;

    /**
     * Set once on engine event 6 and passed to ScriptedLaunchManager with each pending-launch
     * check.
     */
    public boolean startupReported = false;
    private boolean finishDisabled = false;

    // Background mode flag
    private boolean runInBackground = false;
    /**
     * Frame period in ms while running in the background; configureBackgroundMode keeps it within
     * 40 to 200.
     */
    private int backgroundFrameDelay = 200;

    /**
     * Start time of the current frame; the loop sleeps for whatever is left of frameDelay after
     * the engine has run.
     */
    public long lastFrameTime;
    /**
     * Target ms per frame: 40 in the foreground (about 25 frames per second), 200 while paused,
     * and backgroundFrameDelay in background mode.
     */
    private int frameDelay = 40;
    public int frameCounter = 0;

    // Pointer state
    private int pointerX = 0;
    private int pointerY = 0;
    /**
     * Action codes handed to RMEInterface.onPointerEvent in place of the MotionEvent actions.
     */
    private static final int POINTER_DOWN = 16;
    private static final int POINTER_UP = 17;
    private static final int POINTER_MOVE = 19;
    private static final int POINTER_CANCEL = 5;
    private int pointerAction = 0;
    /**
     * Single pointer-event slot, filled by onTouchEvent and drained once per frame by the loop;
     * later events may replace a pending one, as onTouchEvent decides.
     */
    private boolean pointerPending = false;
    /**
     * Reference point for the move filter; only reported moves update it.
     */
    private int touchX = -1;
    private int touchY = -1;
    /**
     * Half-width in pixels of the box around the last reported move inside which moves are
     * dropped; readTouchSensitivity can override it from a resource.
     */
    private static int touchSensitivity = 2;

    // Key queue (5: no key)
    private Object keyLock = new Object();
    /**
     * pendingKey is delivered on the next frame and queuedKey then moves into its place; the Valid
     * flags are false for release codes, which carry key + 64.
     */
    private int pendingKey = 5;
    private boolean pendingKeyValid = true;
    private int queuedKey = 5;
    private boolean queuedKeyValid = true;
    private int currentKey = 5;

    /**
     * Asset path prefix and app files directory, both handed to RMEInterface.construct.
     */
    static String assetPrefix = "/android_asset/";
    static String filesDir;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Set by updateScreenSize once the engine exists and consumed by the frame loop, both under
     * AppConfig.queueLock.
     */
    private boolean screenSizeChanged = false;

    /**
     * Engine node paths taken from the listenScreenLayout query; updateScreenLayout writes to them
     * and does nothing while onChangeNode is null.
     */
    public static String statusBarNode;
    public static String rmeNode;
    public static String tiAreaNode;
    public static String statusBarStyleNode;
    public static String statusBarBColorNode;
    public static String orientationNode;
    public static String supportedOrientationsNode;
    public static String densityNode;
    public static String onChangeNode;
    /**
     * Compared with "translucent" in updateScreenLayout and written to statusBarStyleNode.
     */
    static String statusBarStyleMode = "default";

    /**
     * Set just before the frame loop starts and cleared after it ends; isEngineRunning reports it.
     */
    private boolean engineReady = false;

    /**
     * Counts MSG_SPLASH_TICK messages: the overlay is removed on the second tick (1, then 0),
     * after which the counter stays at -1.
     */
    private int splashCounter = 1;

    // Internal message handler
    private Handler messageHandler;

    // Instrumentation
    public long createdTime = System.currentTimeMillis();
    /**
     * Startup timings in ms, -1 until measured; getAppStartTimes reads them.
     */
    public long preloadTime = -1L;
    public long constructTime = -1L;
    /**
     * Holds a start timestamp from the engine thread until engine event 6 turns it into the
     * elapsed time.
     */
    public long appStartedTime = -1L;

    /**
     * The engine dialog currently on screen, shared with PasswordDialogTask; showDialogBox refuses
     * a new box while it is showing.
     */
    AlertDialog currentDialog = null;
    /**
     * Non-null while a picker is open; each picker callback clears it, so only one can be open at
     * a time.
     */
    private DateTimePicker dateTimePicker = null;
    /**
     * Last display rotation seen by the polling thread started in listenScreenLayout.
     */
    private int lastRotation;
    /**
     * Requested orientation to restore once the rotation lock is released; UNSPECIFIED when
     * nothing is saved.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private int pendingRotation = -1;
    /**
     * Static monitor used with destroyPending, so a new engine thread can wait for the previous
     * engine's teardown.
     */
    private static Object engineLock = new Object();
    /**
     * Created in the constructor, started by startEngineThread and set to null by destroyEngine.
     */
    private Thread engineThread;
    /**
     * Created on the first onResume; acquired only while keep-screen-on is requested, and released
     * on every pause.
     */
    private PowerManager.WakeLock wakeLock;
    private boolean inBackgroundMode = false;
    /**
     * When set, the engine enters background mode right after it is built; attachActivity clears
     * it.
     */
    private boolean startInBackground = false;
    /**
     * Orientation saved by saveOrientationState; -1 when nothing is saved.
     */
    private int rotationAtPause = -1;
    private boolean savedAutoRotate = false;
    private ContentObserver rotationObserver;

    /**
     * Registers this host in AppConfig, reads the music stream's maximum volume for later scaling,
     * and creates the engine thread without starting it. The Handler is bound to the main looper,
     * so handleMessage runs on the UI thread.
     */
    RmeEngineHost(ContextWrapper ctx, Intent launchIntent, int width, int height, boolean startFrozen) {
        AppConfig.host = this;
        AppConfig.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        AppConfig.maxVolume = AppConfig.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        screenWidth = width;
        screenHeight = height;
        context = ctx;
        startInBackground = startFrozen;

        // activity is set only when ctx is an AppCompatActivity; attachActivity can set it later.
        if (ctx instanceof AppCompatActivity) {
            activity = (AppCompatActivity) ctx;
        }

        LevelManager.startSignalListening();
        messageHandler = new Handler(Looper.getMainLooper(), this);
        engineThread = new Thread(this);
    }

    // Display a dialog prompting for password input
    private void showInputDialog(Object[] params) {
        // params comes from engine event 14 in a fixed order: title, message, footer, confirm
        // label, cancel label, numeric flag and request id. The dialog is built on the UI thread.
        String header = (String) params[0];
        String prompt = (String) params[1];
        String subtitle = (String) params[2];
        String yesLabel = (String) params[3];
        String noLabel = (String) params[4];
        boolean isSecure = (Boolean) params[5];
        long reqId = (Long) params[6];

        activity.runOnUiThread(new PasswordDialogTask(this, header, prompt, isSecure, subtitle, yesLabel, noLabel, reqId));
    }

    // Load native shared library
    private void loadNativeLibrary() {
        // System.loadLibrary looks up libRMEngineSDK.so by name. If that throws, the file in the
        // app's native library directory is loaded by its full path when it exists, and exceptions
        // from that second attempt are dropped.
        try {
            System.loadLibrary("RMEngineSDK");
        } catch (Throwable ex) {
            String dir = context.getApplicationInfo().nativeLibraryDir;
            String path = dir + "/libRMEngineSDK.so";
            if (new File(path).exists()) {
                try {
                    System.load(path);
                } catch (Exception ex2) {
                    // ignore
                }
            }
        }
    }

    // Check if an application is installed
    private void checkInstalledApp(String query) {
        // ID has the form package/class, for example a.b/a.b.Main; getComponentEnabledSetting
        // throws for an unknown component, which leaves found false.
        Hashtable<String, String> params = new Hashtable<String, String>(4);
        RMEInterface.parseQuery(query, params);
        String pkg = params.get("ID");
        String onYes = params.get("onYes");
        String onNo = params.get("onNo");
        String onSuccess = params.get("onSuccess");
        String onFailure = params.get("onFailure");

        try {
            if (pkg != null) {
                boolean found = false;
                try {
                    PackageManager pm = context.getPackageManager();
                    int sep = pkg.indexOf('/');
                    String pkgName = pkg.substring(0, sep);
                    pkg = pkg.substring(sep + 1);
                    ComponentName cn = new ComponentName(pkgName, pkg);
                    pm.getComponentEnabledSetting(cn);
                    found = true;
                } catch (Exception ex) {
                }

                // With an ID, onSuccess runs first and then exactly one of onYes or onNo; without
                // an ID only onFailure runs.
                if (onSuccess != null)
                    RMEInterface.startNode(engineHandle, onSuccess);

                if (found) {
                    RMEInterface.startNode(engineHandle, onYes);
                } else {
                    RMEInterface.startNode(engineHandle, onNo);
                }
            } else {
                if (onFailure != null)
                    RMEInterface.startNode(engineHandle, onFailure);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Only one picker may be open at a time, and it needs an Activity context; otherwise onError
     * runs at once.
     */
    private void openDateTimePicker(String query) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        RMEInterface.parseQuery(query, params);

        String elementType = params.get("type");
        final String valuePath = params.get("value");
        String minValue = params.get("min");
        String maxValue = params.get("max");
        final String onSuccessPath = params.get("onSuccess");
        final String onCancelPath = params.get("onCancel");
        final String onErrorPath = params.get("onError");

        // Check error conditions:
        if ((dateTimePicker != null)
                || (context instanceof Activity == false)) {
            try {
                RMEInterface.startNode(engineHandle, onErrorPath);
            } catch (Exception e) {
            }
            return;
        }

        // Every callback clears dateTimePicker before it starts its node, so that node can open a
        // new picker.
        dateTimePicker = new DateTimePicker((Activity) context,
                elementType,
                new DateTimePicker.Callback() {
                    @Override
                    public void onError(DateTimePicker datePicker) {
                        dateTimePicker = null;
                        try {
                            RMEInterface.startNode(engineHandle, onErrorPath);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onConfirmed(DateTimePicker datePicker) {
                        dateTimePicker = null;

                        try {
                            // The chosen value is written back into the same node the initial
                            // value was read from, then onSuccess runs.
                            RMEInterface.setTextContent(engineHandle, valuePath, datePicker.getValue());
                            RMEInterface.startNode(engineHandle, onSuccessPath);
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onCancelled(DateTimePicker datePicker) {
                        dateTimePicker = null;
                        try {
                            RMEInterface.startNode(engineHandle, onCancelPath);
                        } catch (Exception e) {
                        }
                    }
                });

        // The picker starts from the node's current text, or null when the lookup throws; min and
        // max are passed as given, possibly null.
        String val = null;
        try {
            val = RMEInterface.getTextContent(engineHandle, valuePath);
        } catch (Exception e) {
        }
        dateTimePicker.setValue(val);
        dateTimePicker.setMinValue(minValue);
        dateTimePicker.setMaxValue(maxValue);
        dateTimePicker.show();
    }

    // Retrieve startup timing data
    private void getAppStartTimes(String query) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        RMEInterface.parseQuery(query, params);
        String dest = params.get("target");
        String successPath = params.get("onSuccess");

        try {
            // Builds the engine's length-prefixed list: a count char (number of values + 1, here 6
            // for five values), then for each value a char of its length + 1 followed by its
            // digits. A preloadTime of 120 adds char 4 and then "120", and the second value is a
            // constant "0", written as char 2 and "0".
            String csv = "" + (char) 6;
            csv += (char) (("" + preloadTime).length() + 1);
            csv += "" + preloadTime;

            csv += (char) 2;
            csv += "0";

            csv += (char) (("" + constructTime).length() + 1);
            csv += "" + constructTime;

            csv += (char) (("" + appStartedTime).length() + 1);
            csv += "" + appStartedTime;

            int[] processingTimes = new int[1];
            // Fills processingTimes[0] from the engine; it becomes the fifth value.
            RMEInterface.getRMEProcessingTimes(engineHandle, processingTimes);

            csv += (char) (("" + processingTimes[0]).length() + 1);
            csv += "" + processingTimes[0];

            RMEInterface.setTextContent(engineHandle, dest, csv);
            RMEInterface.startNode(engineHandle, successPath);
        } catch (Exception e) {
            // ignore
        }
    }

    // Get current font scale
    private void getFontScale(String query) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        RMEInterface.parseQuery(query, params);
        String dest = params.get("target");
        String successPath = params.get("onSuccess");

        try {
            // Writes the system font scale as text, for example "1.15", then starts onSuccess; any
            // failure skips both steps.
            Configuration cfg = activity.getResources().getConfiguration();
            float scale = cfg.fontScale;
            RMEInterface.setTextContent(engineHandle, dest, Float.toString(scale));
            RMEInterface.startNode(engineHandle, successPath);
        } catch (Exception e) {
        }
    }

    // Get splash screen image path
    private void getSplashScreen(String query) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        RMEInterface.parseQuery(query, params);
        String dest = params.get("target");
        String successPath = params.get("onSuccess");

        try {
            // The path written is fixed; the query only supplies target and onSuccess.
            RMEInterface.setTextContent(engineHandle, dest, "lres://splash.png");
            RMEInterface.startNode(engineHandle, successPath);
        } catch (Exception e) {
        }
    }

    // Install a package via the system installer
    private void installApp(String query) {
        Hashtable<String, String> params = new Hashtable<String, String>(4);
        RMEInterface.parseQuery(query, params);
        String pkg = params.get("package");
        String quitFlag = params.get("quit");
        String onSuccess = params.get("onSuccess");
        String onFailure = params.get("onFailure");

        if (pkg != null) {
            boolean ok = false;
            try {
                File f = new File(pkg);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A path ending in .apk is opened with the package-archive type so the system
                // installer handles it; other paths get a bare ACTION_VIEW intent with no data.
                if (pkg.endsWith(".apk")) {
                    intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
                }
                context.startActivity(intent);
                // quit=YES, in any letter case, posts MSG_ENGINE_DESTROYED so the engine stops
                // after the installer is started.
                if (quitFlag != null) {
                    if (quitFlag.equalsIgnoreCase("YES")) {
                        messageHandler.sendEmptyMessage(MSG_ENGINE_DESTROYED);
                    }
                }
                ok = true;
            } catch (Exception e) {
                // ignore
            }
            // ok only reflects whether startActivity and the quit step threw; a null package runs
            // neither callback.
            try {
                if (ok) {
                    RMEInterface.startNode(engineHandle, onSuccess);
                } else {
                    RMEInterface.startNode(engineHandle, onFailure);
                }
            } catch (Exception e2) {
            }
        }
    }

    // Register listener for layout changes
    private void listenScreenLayout(String query) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        RMEInterface.parseQuery(query, params);

        statusBarNode = params.get("statusBar");
        rmeNode = params.get("rme");
        tiAreaNode = params.get("TIarea");
        statusBarStyleNode = params.get("statusBarStyle");
        statusBarBColorNode = params.get("statusBarBColor");
        orientationNode = params.get("orientation");
        supportedOrientationsNode = params.get("supportedOrientations");
        densityNode = params.get("density");
        onChangeNode = params.get("onChange");

        // Maps the activity's requested orientation to a quoted, comma-separated list; for example
        // SENSOR_LANDSCAPE gives "landscape-primary","landscape-secondary", and any request not
        // listed leaves the list empty.
        int req = activity.getRequestedOrientation();
        String supported = "";
        switch (req) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                supported = "\"landscape-primary\"";
                break;

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                supported = "\"landscape-secondary\"";
                break;

            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                supported = "\"portrait-primary\",\"landscape-primary\",\"landscape-secondary\"";
                break;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                supported = "\"portrait-primary\"";
                break;

            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                supported = "\"landscape-primary\",\"landscape-secondary\"";
                break;

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                supported = "\"portrait-secondary\"";
                break;

            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                supported = "\"portrait-primary\",\"portrait-secondary\"";
                break;

            case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
                supported = "\"portrait-primary\",\"portrait-secondary\",\"landscape-primary\",\"landscape-secondary\"";
                break;
        }

        try {
            RMEInterface.setTextContent(engineHandle, supportedOrientationsNode, supported);
        } catch (Exception e) {
            // ignore this time;
        }

        // Sends the first layout report right away, before any rotation is seen.
        updateScreenLayout();

        // A low-priority thread polls the display rotation every 500 ms until stopRequested is
        // set. It reports only changes that keep the rotation's parity, i.e. 180-degree flips such
        // as 1 to 3, which keep the same width and height.
        Thread t = new Thread(new Runnable()

        {
            @Override
            public void run() {
                while (!stopRequested) {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    int rot = -1;

                    try {
                        rot = display.getRotation();
                    } catch (Exception e) {
                    }
                    if ((rot != lastRotation) && ((rot & 1) == (lastRotation & 1))) {
                        updateScreenLayout();
                    }
                    lastRotation = rot;
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
        // Register an observer to detect when the rotation lock is toggled
        Uri rotationLockUri = Settings.System.getUriFor("accelerometer_rotation");
        // Observer on the accelerometer_rotation setting; each change re-runs updateAutoRotation,
        // and cleanup unregisters it.
        rotationObserver = new ContentObserver(null)
        {
            @Override
            public void onChange(boolean selfChange) {
                // check the rotation mode while we are at it
                updateAutoRotation();
            }
        };

        ContentResolver cr = context.getContentResolver();
        cr.registerContentObserver(rotationLockUri, false, rotationObserver);
        // Run once now, so a lock that is already on takes effect immediately.
        updateAutoRotation();
    }

    private void requestPermission(String query) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        RMEInterface.parseQuery(query, params);

        final String permission = params.get("permission");
        String txt = params.get("hintText");
        final String onSuccess = params.get("onSuccess");
        final String onFailure = params.get("onFailure");
        final String errorCode = params.get("errorCode");
        // permission may list several names separated by commas; each is passed on.
        if ((permission != null) && !permission.equals("")) {
            PermissionResultCallback callback = new PermissionResultCallback() {
                @Override
                public void onPermissionResult(boolean success, boolean anyRequested) {
                    // errorCode receives "" on success, "UserDenied" when anyRequested is true,
                    // and "AccessDenied" otherwise.
                    String reason = "";
                    if (!success) {
                        reason = (anyRequested) ? "UserDenied" : "AccessDenied";
                    }
                    try {
                        if ((errorCode != null) && !errorCode.equals("")) {
                            RMEInterface.setTextContent(engineHandle, errorCode, reason);
                        }
                        if (success) {
                            // Success starts its node through startNodeAfter with 40, while
                            // failure starts its node at once.
                            RMEInterface.startNodeAfter(engineHandle, onSuccess, 40);
                        } else {
                            RMEInterface.startNode(engineHandle, onFailure);
                        }
                    } catch (Exception e) {
                        // ignore
                        e.printStackTrace();
                    }
                }
            };

            String[] permissions = permission.split(",");
            // The activity must implement PermissionRequester, or the cast throws.
            PermissionRequester pr = ((PermissionRequester) AppConfig.host.activity);
            pr.requestPermissions(callback, permissions);
        } else {
            // An empty or missing permission writes "Invalid" to errorCode and runs onFailure.
            try {
                RMEInterface.setTextContent(engineHandle, errorCode, "Invalid");
                RMEInterface.startNode(engineHandle, onFailure);
            } catch (Exception e) {
                // ignore
                e.printStackTrace();
            }
        }
    }

    // Apply new screen settings
    private void applyScreenLayout(String query) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        RMEInterface.parseQuery(query, params);
        String statusBarMode = params.get("setStatusBarVisible");
        String statusBarStyle = params.get("setStatusBarStyle");
        String statusBarBColor = params.get("setStatusBarBColor");
        String setSupportedOrientations = params.get("setSupportedOrientations");
        String supportedOrientations = params.get("supportedOrientations");

        String onSuccess = params.get("onSuccess");
        Message msg = null;

        boolean ok = false;
        if (setSupportedOrientations != null && !setSupportedOrientations.equals("")) {
            String supported = "";
            boolean orientationOk = false;
            // Each of the four names is matched as a substring anywhere in the value.
            boolean p0 = (setSupportedOrientations.indexOf("portrait-primary") != -1);
            boolean p1 = (setSupportedOrientations.indexOf("portrait-secondary") != -1);
            boolean l0 = (setSupportedOrientations.indexOf("landscape-primary") != -1);
            boolean l1 = (setSupportedOrientations.indexOf("landscape-secondary") != -1);
            // portrait-secondary is dropped before Honeycomb.
            if (p1 && (AppConfig.sdkVersion < Build.VERSION_CODES.HONEYCOMB)) {
                p1 = false;
            }
            // Any mix of portrait and landscape widens to every orientation. For example
            // "portrait-primary,landscape-secondary" sets p0, l0 and l1, plus p1 on Honeycomb or
            // later, and full sensor rotation is then enabled.
            if ((p0 | p1) && (l0 | l1)) {
                p1 = (AppConfig.sdkVersion >= Build.VERSION_CODES.HONEYCOMB);
                p0 = l0 = l1 = true;
            }

            // The first matching case wins, in this order: all orientations, both portraits, both
            // landscapes, then each single side.
            if (p0 && l0 && l1) {
                orientationOk = applyOrientationLock(true);
            } else

            if (p0 && p1) {
                orientationOk = setScreenOrientation("P");
            } else {
                if (l0 && l1) {
                    orientationOk = setScreenOrientation("L");
                } else {
                    if (p0) {
                        orientationOk = setScreenOrientation("P0");
                    } else {
                        if (p1) {
                            orientationOk = setScreenOrientation("P1");
                        } else {
                            if (l0) {
                                orientationOk = setScreenOrientation("L0");
                            } else {
                                if (l1) {
                                    orientationOk = setScreenOrientation("L1");
                                }
                            }
                        }
                    }
                }
            }

            // After a successful change, the written list reflects the flags after widening, with
            // the trailing comma removed; on failure supportedOrientations is left untouched.
            if (orientationOk) {
                if (p0) {
                    supported += "\"portrait-primary\",";
                }
                if (p1) {
                    supported += "\"portrait-secondary\",";
                }
                if (l0) {
                    supported += "\"landscape-primary\",";
                }
                if (l1) {
                    supported += "\"landscape-secondary\",";
                }

                if (supported.length() != 0) {
                    supported = supported.substring(0, supported.length() - 1);
                }
                try {
                    RMEInterface.setTextContent(engineHandle, supportedOrientations, supported);
                } catch (Exception e) {
                    // ignore this time;
                }
            }
        }

        // A setStatusBarVisible of "true" or "false" hands onSuccess to MSG_APPLY_SCREEN_MODE,
        // which starts it once the status bar mode is set; any other value leaves onSuccess to run
        // here at once.
        if (statusBarMode != null) {
            msg = Message.obtain(messageHandler, MSG_APPLY_SCREEN_MODE);
            // The array holds onSuccess, 1 or 0 for visible or hidden, the style and the
            // background colour.
            msg.obj = new Object[4];
            ((Object[]) msg.obj)[0] = onSuccess;
            if (statusBarMode.equals("true")) {
                ((Object[]) msg.obj)[1] = new Integer(1);
                ((Object[]) msg.obj)[2] = new String(statusBarStyle);
                ((Object[]) msg.obj)[3] = new String(statusBarBColor);
                ok = true;
                onSuccess = null;
            } else {
                if (statusBarMode.equals("false")) {
                    ((Object[]) msg.obj)[1] = new Integer(0);
                    ok = true;
                    onSuccess = null;
                }
            }
            if (ok) {
                messageHandler.sendMessage(msg);
            }
        }

        if (onSuccess != null) {
            try {
                RMEInterface.startNode(engineHandle, onSuccess);
            } catch (Exception e) {
                // ignore this time;
            }
        }
    }

    private void showDialogBox(String query) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        RMEInterface.parseQuery(query, params);
        String style = params.get("style");
        String mainLabelId = params.get("mainLabel");
        String button1LabelId = params.get("button1Label");
        String button2LabelId = params.get("button2Label");
        String titleId = params.get("title");
        String onButton1 = params.get("onButton1");
        String onButton2 = params.get("onButton2");
        String onEscape = params.get("onEscape");
        String onFailure = params.get("onFailure");

        // Labels keep their node paths when the text lookup fails
        String mainLabel = mainLabelId;
        String button1Label = button1LabelId;
        String button2Label = button2LabelId;
        String title = titleId;

        try {
            // mainLabel and button1Label share one try, so if the first lookup throws, both keep
            // their node paths.
            mainLabel = RMEInterface.getTextContent(engineHandle, mainLabelId);
            button1Label = RMEInterface.getTextContent(engineHandle, button1LabelId);
        } catch (Exception e) {
        }
        try {
            title = RMEInterface.getTextContent(engineHandle, titleId);
        } catch (Exception e) {
        }
        try {
            button2Label = RMEInterface.getTextContent(engineHandle, button2LabelId);
        } catch (Exception e) {
        }
        boolean failure = true;
        // A box is shown only for style OK, or for OKCANCEL with a second label and onButton2, and
        // only when no engine dialog is showing; otherwise onFailure runs.
        if (style != null && mainLabel != null && button1Label != null && onButton1 != null && (
                style.equals("OK") || (style.equals("OKCANCEL") && button2Label != null && onButton2 != null))) {
            if (currentDialog == null || !currentDialog.isShowing()) {
                failure = false;
                // handleMessage builds the dialog on the UI thread and reads args in this order.
                Message msg = Message.obtain(messageHandler, MSG_SHOW_DIALOG);
                msg.obj = new Object[8];
                ((Object[]) msg.obj)[0] = style;
                ((Object[]) msg.obj)[1] = mainLabel;
                ((Object[]) msg.obj)[2] = button1Label;
                ((Object[]) msg.obj)[3] = button2Label;
                ((Object[]) msg.obj)[4] = title;
                ((Object[]) msg.obj)[5] = onButton1;
                ((Object[]) msg.obj)[6] = onButton2;
                ((Object[]) msg.obj)[7] = onEscape;
                messageHandler.sendMessage(msg);
            }
        }
        if (failure) {
            try {
                RMEInterface.startNode(engineHandle, onFailure);
            } catch (Exception e) {
                // ignore this time
            }
        }
    }

    /**
     * Modes: P0 and L0 fix portrait or landscape, P and L let the sensor pick either side of one
     * axis, and P1 and L1 fix the reversed sides. It returns true when an orientation was applied,
     * and false for a null activity, an unknown mode or an SDK too old for the mode.
     */
    private boolean setScreenOrientation(String mode) {
        boolean success = false;
        if (activity != null) {
            if (mode.equals("P0")) {
                applyOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (mode.equals("L0")) {
                    applyOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    if (mode.equals("P") || mode.equals("L")) {
                        try {
                            // The sensor constants are looked up by reflection; if the lookup
                            // throws, the plain portrait or landscape constant is used instead.
                            Class cls = Class.forName("android.content.pm.ActivityInfo");
                            String key = mode.equals("P") ? "SCREEN_ORIENTATION_SENSOR_PORTRAIT" : "SCREEN_ORIENTATION_SENSOR_LANDSCAPE";
                            Field f1 = cls.getField(key);
                            int or = f1.getInt(null);
                            applyOrientation(or);
                        } catch (Exception e) {
                            if (mode.equals("P")) {
                                applyOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                if (mode.equals("L")) {
                                    applyOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                } else {
                                    return success;
                                }
                            }
                        }
                    } else {
                        // Reversed orientations need Gingerbread, and P1 also needs Honeycomb.
                        if (AppConfig.sdkVersion < Build.VERSION_CODES.GINGERBREAD) {
                            return success;
                        }
                        if (mode.equals("P1")) {
                            if (AppConfig.sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
                                return success;
                            }
                            applyOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        } else {
                            if (mode.equals("L1")) {
                                applyOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            } else {
                                return success;
                            }
                        }
                    }
                }
            }
            success = true;
        }
        return success;
    }

    // Encode an integer array as length-prefixed strings
    private String encodeIntArray(int[] data) {
        // Same layout as getAppStartTimes: a char of count + 1, then for each value a char of its
        // length + 1 and its decimal digits. {0, 24, 1080, 1920} gives char 5, char 2 "0", char 3
        // "24", char 5 "1080", char 5 "1920".
        StringBuffer sb = new StringBuffer();
        sb.append((char) (data.length + 1));
        for (int val : data) {
            String v = Integer.toString(val);
            sb.append((char) (v.length() + 1));
            sb.append(v);
        }
        return sb.toString();
    }

    // Respond to auto-rotation preference toggle
    private void updateAutoRotation() {
        // Does nothing until the app is resumed.
        if (!AppConfig.resumed)
            return;

        // With the rotation lock on, the request is pinned to the current orientation and the old
        // request is saved; with it off, a saved request is restored and cleared. A repeated call
        // with the lock on finds the orientation already pinned and changes nothing.
        if (RichMedia.isRotationLocked(context)) {
            int now = activity.getRequestedOrientation();
            int matching = getScreenOrientation();
            if (matching != now) {
                activity.setRequestedOrientation(matching);
                savedOrientation = now;
            }
        } else {
            if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                activity.setRequestedOrientation(savedOrientation);
                savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
        }
    }

    /**
     * Inclusive box of plus or minus touchSensitivity: with 2 and a last point of (100, 50), (102,
     * 48) is near and (103, 50) is not.
     */
    private boolean isNearTouchPoint(int x, int y) {
        return (x >= touchX - touchSensitivity
                && x <= touchX + touchSensitivity
                && y >= touchY - touchSensitivity
                && y <= touchY + touchSensitivity);
    }

    // Prepare app-private files directory
    private void prepareFilesDir() {
        // Builds dataDir + "/files/" and creates that single directory if it is missing;
        // exceptions are dropped.
        try {
            filesDir = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0)
                    .dataDir + "/files/";
            File dir = new File(filesDir);
            if (!dir.exists())
                dir.mkdir();
        } catch (Exception e) {
            // ignore
        }
    }

    // Convert density-independent pixels to device pixels
    final int dpToPx(int dp) {
        // Scales by the display density and truncates, so 10 dp at density 2.75 gives 27 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Combines the display rotation (0 to 3 for 0, 90, 180 and 270 degrees) with the
     * configuration's orientation, which separates devices whose natural position is portrait from
     * those whose natural position is landscape. On a phone at rotation 1 the configuration is
     * landscape, giving LANDSCAPE; on a landscape-natural device rotation 1 is portrait, giving
     * REVERSE_PORTRAIT. UNSPECIFIED is returned without an activity or when the lookup throws.
     */
    private int getScreenOrientation() {
        int ret = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if (activity == null)
            return ret;

        int orientation = activity.getResources().getConfiguration().orientation;
        Display display = activity.getWindowManager().getDefaultDisplay();
        try {
            switch (display.getRotation()) {
                case 0:
                    ret = (orientation == Configuration.ORIENTATION_LANDSCAPE)
                            ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case 1:
                    ret = (orientation == Configuration.ORIENTATION_PORTRAIT)
                            ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case 2:
                    ret = (orientation == Configuration.ORIENTATION_LANDSCAPE)
                            ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case 3:
                    ret = (orientation == Configuration.ORIENTATION_PORTRAIT)
                            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    // Localization fallback strings
    private LocalizedStrings createDefaultStrings() {
        // Built-in English texts, with empty error and prompt titles.
        return new LocalizedStrings() {
            {
                networkError = "Network error";
                systemError = "System error";
                applicationCompromised = "Application compromised";
                okLabel = "OK";
                errorTitle = "";
                cancelLabel = "Cancel";
                exitLabel = "Exit";
                promptTitle = "";
                promptOk = "OK";
                openLabel = "Open";
                confirmOk = "OK";
            }
        };
    }

    // Load localized language pack
    private LocalizedStrings loadLanguage(String code) {
        // The code maps to a class name, so "en-gb" becomes LanguageEN_GB. If that class is
        // missing, the fixed fallback with the same first two letters is tried, so "fr-ca" ends at
        // LanguageFR_FR; null is returned when neither loads.
        String fileName = code.toUpperCase().replace('-', '_');
        try {
            Class cls = Class.forName("com.braletec.shared.multilanguage.Language"
                    + fileName);
            return (LocalizedStrings) cls.newInstance();
        } catch (Exception ex) {
            String[] fallbacks = {
                    "EN_GB", "FR_FR", "IT_IT", "ZH_CN"};
            String selected = null;
            for (String key : fallbacks) {
                String prefix = fileName.substring(0, 2);
                if (prefix.compareTo(key.substring(0, 2)) == 0) {
                    selected = key;
                    break;
                }
            }
            if (selected != null) {
                try {
                    Class cls = Class.forName("com.braletec.shared.multilanguage.Language" + selected);
                    return (LocalizedStrings) cls.newInstance();
                } catch (Exception ex2) {
                    // no fallback either
                }
            }
        }
        return null;
    }

    // Report orientation changes that happened since the state was saved
    private void applyPendingOrientation() {
        // Pairs with saveOrientationState. A layout report is sent if the orientation changed
        // since the save, and the lock handling re-runs if the lock setting changed. The saved
        // state is then cleared, so a second onStart does nothing.
        if (rotationAtPause == -1)
            return;

        int nowOrientation = getScreenOrientation();
        boolean rotated = (nowOrientation != rotationAtPause);
        boolean lockChange = (RichMedia.isRotationLocked(context) != savedAutoRotate);
        if (rotated) {
            updateScreenLayout();
        }
        if (lockChange) {
            updateAutoRotation();
        }

        rotationAtPause = -1;
    }

    // Configure touch sensitivity radius
    private void readTouchSensitivity() {
        // An empty resource keeps the default of 2; the field is static, so the value is shared by
        // all hosts.
        String val = context.getString(R.string.stz_touch_screen_sensitivity);
        if (!val.equals("")) {
            touchSensitivity = Integer.parseInt(val);
        }
    }

    // Set the active locale
    public void setLocale(String locale) {
        // An empty code means the device default, for example "en_US", which loadLanguage turns
        // into LanguageEN_US.
        if (locale.equals("")) {
            locale = Locale.getDefault()
                    .toString();
        }

        LocalizedStrings lang = null;
        if (locale != null) {
            lang = loadLanguage(locale);
            // A code that loads no class leaves the current strings in place.
            if (lang == null)
                return;
        } else {
            lang = createDefaultStrings();
        }
        AppConfig.strings = lang;
    }

    // Indicates whether the engine is ready
    protected boolean isEngineRunning() {
        // False before the engine is ready, after the loop ends and after destroyEngine clears
        // engineThread.
        return (engineThread != null && engineReady);
    }

    // Check if activity is being dismissed
    protected boolean isActivityFinishing() {
        // A missing activity counts as finishing.
        return (activity == null || true == activity.isFinishing());
    }

    /**
     * Switches to the new activity, flags the stored size to be resent on the next frame, and
     * leaves background mode under inputLock so the frame loop sees a consistent frameDelay.
     */
    protected void attachActivity(AppCompatActivity act, Intent launchIntent, int w, int h) {
        activity = act;
        context = act;
        updateScreenSize(screenWidth, screenHeight);
        synchronized (inputLock) {
            // Leave background mode when an activity is attached again
            if (inBackgroundMode) {
                startInBackground = false;
                inBackgroundMode = false;
                RMEInterface.leaveBackgroundMode(engineHandle);
                frameDelay = 40;
            }
        }
    }

    // Notify the engine of layout and orientation changes
    public void updateScreenLayout() {
        // Nothing is reported before listenScreenLayout has set onChangeNode.
        if (onChangeNode == null || isActivityFinishing())
            return;

        Rect bsRect = new Rect();
        Rect vcRect = new Rect();
        ((RichMedia) activity).computeInsets(bsRect, vcRect);

        // Each rect is sent as x, y, width and height; bsRect goes to the rme node and vcRect to
        // the status bar node.
        int[] rects = new int[4];
        rects[0] = bsRect.left;
        rects[1] = bsRect.top;
        rects[2] = bsRect.right - rects[0];
        rects[3] = bsRect.bottom - rects[1];
        // While a size change is pending, the rme width and height are replaced by screenWidth and
        // screenHeight.
        if (screenSizeChanged) {
            rects[2] = screenWidth;
            rects[3] = screenHeight;
        }
        String bsRectStr = encodeIntArray(rects);
        rects[0] = vcRect.left;
        rects[1] = vcRect.top;
        rects[2] = vcRect.right - rects[0];
        rects[3] = vcRect.bottom - rects[1];
        String vcRectStr = encodeIntArray(rects);

        // The TI area equals the status bar rect only in translucent mode; otherwise it is all
        // zeros.
        if (!statusBarStyleMode.equalsIgnoreCase("translucent")) {
            rects[0] = 0;
            rects[1] = 0;
            rects[2] = 0;
            rects[3] = 0;
        }
        String tiAreaStr = encodeIntArray(rects);

        // Only the four fixed orientations have names; UNSPECIFIED writes an empty string.
        int orientation = getScreenOrientation();

        String orientationStr = "";
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                orientationStr = "\"landscape-primary\"";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                orientationStr = "\"landscape-secondary\"";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                orientationStr = "\"portrait-primary\"";
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                orientationStr = "\"portrait-secondary\"";
                break;
        }

        try {
            RMEInterface.setTextContent(engineHandle, statusBarNode, vcRectStr);
            RMEInterface.setTextContent(engineHandle, rmeNode, bsRectStr);
            RMEInterface.setTextContent(engineHandle, tiAreaNode, tiAreaStr);
            RMEInterface.setTextContent(engineHandle, orientationNode, orientationStr);
            RMEInterface.setTextContent(engineHandle, densityNode, "1.0");

            // getStatusBarColor is called by reflection on Lollipop and later, and subtracting
            // 0xFF000000 strips an opaque alpha, so 0xFF2196F3 becomes "2196F3". Earlier versions
            // write "000000".
            String color = String.format("%06X", (AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) ? ((Integer) Class.forName("android.view.Window").getMethod("getStatusBarColor")
                    .invoke(activity.getWindow())) - 0xFF000000 : 0);
            RMEInterface.setTextContent(engineHandle, statusBarStyleNode, statusBarStyleMode);
            RMEInterface.setTextContent(engineHandle, statusBarBColorNode, color);
            // The onChange node starts only after all the nodes above are written.
            RMEInterface.startNodeAfter(engineHandle, onChangeNode, 1);
        } catch (Exception e) {
            // ignore;
        }
    }

    // Queue or override a pending key code
    public void queueKey(int key, boolean keyDown) {
        // A key press replaces the pending slot and empties the queued one. A release, offset by
        // 64, goes to the second slot if a key is already pending, and to the pending slot if not.
        synchronized (keyLock) {
            if (keyDown) {
                pendingKey = key;
                pendingKeyValid = true;
                queuedKey = 5;
            } else {
                // Example: a press of 20 and its release before the next frame leave pending 20
                // and queued 84; the loop delivers 20, then 84 on the following frame.
                if (pendingKeyValid && pendingKey != 5) {
                    if (pendingKeyValid) {
                        queuedKey = key + 64;
                        queuedKeyValid = false;
                    }
                } else {
                    pendingKey = key + 64;
                    pendingKeyValid = false;
                }
            }
        }
    }

    // Handle touch input and translate to RM events
    public boolean onTouchEvent(MotionEvent ev) {
        boolean signalEvent = true;
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                action = POINTER_DOWN;
                break;
            case MotionEvent.ACTION_UP:
                action = POINTER_UP;
                break;
            case MotionEvent.ACTION_MOVE:
                action = POINTER_MOVE;
                // Moves inside the sensitivity box of the last reported move are dropped; a move
                // outside it is reported and becomes the new reference.
                if (isNearTouchPoint(x, y)) {
                    signalEvent = false;
                } else {
                    touchX = x;
                    touchY = y;
                }
                break;
            default:
                action = POINTER_CANCEL;
                break;
        }
        if (signalEvent) {
            // The single slot favours starts and ends: a pending UP is replaced only by another
            // UP, a pending DOWN only by DOWN or UP, and a pending MOVE or CANCEL by anything. So
            // a DOWN followed by a MOVE before the next frame keeps the DOWN.
            if (!pointerPending
                    || POINTER_UP == action
                    || (POINTER_UP != pointerAction
                    && (POINTER_DOWN == action || POINTER_DOWN != pointerAction))) {
                synchronized (inputLock) {
                    pointerX = x;
                    pointerY = y;
                    pointerAction = action;
                    pointerPending = true;
                }
            }
        }
        // The event is always reported as consumed.
        return true;
    }

    // Remember orientation state for a later comparison
    public void saveOrientationState() {
        // applyPendingOrientation reads this back on the next onStart.
        rotationAtPause = getScreenOrientation();
        savedAutoRotate = RichMedia.isRotationLocked(context);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner's code is honoured only while a scan is running; codes 2 and 3 go to
        // ListBrowser and SocialShare, and any other result goes to the plugins.
        if ((requestCode == BarcodeScanner.getRequestCode()) && BarcodeScanner.scanning) {
            BarcodeScanner.onScanResult(resultCode, data);
        } else if (requestCode == 2) {
            ListBrowser.deliverResult(requestCode, resultCode, data);
        } else if (requestCode == 3) {
            SocialShare.onActivityResult(requestCode, resultCode, data);
        } else if (extensionManager != null) {
            extensionManager.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    public void onStart() {
        // Orientation changes are applied before the launch manager checks for a pending launch,
        // with argument 3.
        applyPendingOrientation();
        ScriptedLaunchManager mgr = ScriptedLaunchManager.getInstance(context);
        mgr.processPendingLaunch(context, startupReported, 3);
    }

    public void onPause() {
        // paused is set under AppConfig.stateLock, then the loop is moved to background or paused
        // mode.
        StzWebViewsManager.pauseEachView();
        if (extensionManager != null) extensionManager.dispatchPause();
        synchronized (AppConfig.stateLock) {
            paused = true;
        }
        setBackgroundMode(true);
    }

    public void onResume() {
        StzWebViewsManager.resumeEachView();
        // The wake lock is created on the first start, so that keep-screen-on works at once.
        if (wakeLock == null) {
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerMgr != null) {
                wakeLock = powerMgr.newWakeLock(536871040,
                        "BackLight_RME");
            }
        }
        // Only a host paused by onPause is switched back, and the switch also reapplies
        // keep-screen-on.
        if (paused) {
            paused = false;
            setBackgroundMode(false);
        }
        if (extensionManager != null) extensionManager.dispatchResume();
    }

    // Set background run mode
    protected void setBackgroundMode(boolean pause) {
        if (pause) {
            // The wake lock is released on every pause; on resume it is acquired again only if
            // keep-screen-on was requested.
            if ((wakeLock != null) && wakeLock.isHeld()) {
                wakeLock.release();
            }
            StzWebViewsManager.pauseAllWebViews(!runInBackground);
            // Engine calls are made only while the frame loop runs. In background mode the loop
            // keeps rendering at backgroundFrameDelay with slower accelerometer updates; otherwise
            // the engine is paused and the loop ticks every 200 ms.
            if (running) {
                if (runInBackground) {
                    if (!inBackgroundMode) {
                        frameDelay = backgroundFrameDelay;
                        inBackgroundMode = true;
                        RMEInterface.enterBackgroundMode(engineHandle);
                        AccelerometerManager.reregisterSlow(context);
                    }
                } else {
                    if (inBackgroundMode) {
                        inBackgroundMode = false;
                    }
                    RMEInterface.pause(engineHandle);
                    frameDelay = 200;
                    AccelerometerManager.pause(context);
                }
            }
        } else {
            // A keep-screen-on request made earlier is applied here.
            if (keepScreenOn != null) {
                setKeepScreenOn(keepScreenOn);
            }
            StzWebViewsManager.resumeAllWebViews();
            // Resume undoes whichever mode was entered and restores the 40 ms frame period.
            if (running) {
                if (inBackgroundMode) {
                    inBackgroundMode = false;

                    RMEInterface.leaveBackgroundMode(engineHandle);
                    AccelerometerManager.reregisterFast(context);

                } else {
                    RMEInterface.resume(engineHandle);
                    AccelerometerManager.resume(context);
                }
                frameDelay = 40;
            }
        }
    }

    // Open a web link if possible
    protected void openUrl(String url) {
        // Without an activity, the intent gets FLAG_ACTIVITY_NEW_TASK, which starting an activity
        // from a non-activity context requires; failures such as no matching app are dropped.
        if (url != null) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (activity == null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    // Process incoming script commands
    protected void handleCommand(String cmd) {
        // Commands are matched by prefix in this order, so a command that starts with an earlier
        // name goes to that earlier handler; unmatched commands are ignored.
        if (cmd.startsWith("setLanguage")) {
            Hashtable<String, String> params = new Hashtable<String, String>(4);
            RMEInterface.parseQuery(cmd, params);
            String locale = params.get("code");
            // The code is loaded directly, without setLocale's empty-code default; a failed load
            // keeps the current strings.
            if (locale != null) {
                LocalizedStrings strings = loadLanguage(locale);
                if (strings != null) {
                    AppConfig.strings = strings;
                }
            }
        } else if (cmd.startsWith("installApp")) {
            installApp(cmd);
        } else if (cmd.startsWith("checkInstalledApp")) {
            checkInstalledApp(cmd);
        } else if (cmd.startsWith("SNS")) {
            PushManager.handleRmeCommand(context, cmd);
        } else if (cmd.startsWith("EMC")) {
            configureBackgroundMode(cmd);
        } else if (cmd.startsWith("launchDateTimePicker")) {
            openDateTimePicker(cmd);
        } else if (cmd.startsWith("getSplashScreen")) {
            getSplashScreen(cmd);
        } else if (cmd.startsWith("hideSplashScreen")) {
            messageHandler.sendEmptyMessage(MSG_HIDE_OVERLAY);
        } else if (cmd.startsWith("getAppStartTimes")) {
            getAppStartTimes(cmd);
        } else if (cmd.startsWith("showDialogBox")) {
            showDialogBox(cmd);
        } else if (cmd.startsWith("setNetworkActivityIndicator")) {
            // Nothing to do
        } else if (cmd.startsWith("getFontScale")) {
            getFontScale(cmd);
        } else if (cmd.startsWith("listenScreenLayout")) {
            listenScreenLayout(cmd);
        } else if (cmd.startsWith("screenLayout")) {
            applyScreenLayout(cmd);
        } else if (cmd.startsWith("scanBarCode")) {
            BarcodeScanner.startScan(activity, cmd);
        } else if (cmd.startsWith("requestpermission")) {
            requestPermission(cmd);
        } else if (cmd.startsWith("whitelisting")) {
            RichMediaHelper.readErrorConfig(cmd);
        }
    }

    // Report an engine error to the user, or finish the activity without focus
    void showErrorNotice(int err) {
        if (activity == null)
            return;

        if (activity.getCurrentFocus() == null) {
            activity.finish();
        } else {
            String msg;
            // Codes 4, 12 to 19, 21 and 22 use the network error text and the rest use the system
            // error text, so 14 shows "Network error (14)." with the default strings. Code 6 uses
            // the compromised text instead, without the number.
            switch (err) {
                case 4:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 22:
                    msg = AppConfig.strings.networkError;
                    break;
                default:
                    msg = AppConfig.strings.systemError;
                    break;
            }
            if (err != 6) {
                msg += " (" + err + ").";
                ErrorNotifier.startWithMessage(activity, 0, msg);
            } else {
                msg = AppConfig.strings.applicationCompromised;
                msg += ".";
                ErrorNotifier.startWithMessage(activity, 0, msg);
            }
        }
    }

    public void configureBackgroundMode(String cmd) {
        // Only EMCConfigureBgMode is handled. Mode "frozen" makes a pause stop the engine,
        // "running" keeps it rendering in the background, and any other or missing mode runs
        // onError instead of onSuccess.
        if (cmd.startsWith("EMCConfigureBgMode")) {
            String state = null;
            String fps = null;
            String successPath = null;
            String failPath = null;

            Hashtable<String, String> params = new Hashtable<String, String>();
            RMEInterface.parseQuery(cmd, params);
            state = params.get("mode");
            fps = params.get("fps");
            successPath = params.get("onSuccess");
            failPath = params.get("onError");

            boolean success = false;
            if (state != null) {
                if (state.equals("frozen")) {
                    runInBackground = false;
                    success = true;
                } else {
                    if (state.equals("running")) {
                        runInBackground = true;
                        success = true;
                    }
                }
            }
            // fps becomes a frame period clamped to 40 to 200 ms: 10 fps gives 100, 60 fps gives
            // 16 and is raised to 40, and 2 fps gives 500 and is cut to 200. A missing, zero,
            // negative or non-numeric fps leaves 200, and the reset happens even when the mode is
            // invalid.
            backgroundFrameDelay = 200;
            if (fps != null) {
                try {
                    int frameRate = Integer.parseInt(fps);
                    if (frameRate > 0) {
                        backgroundFrameDelay = (1000 / frameRate);
                        if (backgroundFrameDelay < 40) {
                            backgroundFrameDelay = 40;
                        } else {
                            if (backgroundFrameDelay > 200) {
                                backgroundFrameDelay = 200;
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
            if (!success) {
                successPath = failPath;
            }
            if (successPath != null) {
                try {
                    RMEInterface.startNode(engineHandle, successPath);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void requestPermissions(final ResultCallback callback, final String[] permsNeeded) {
        // Adapts the plugin host's callback to the activity's PermissionRequester, which the
        // activity must implement.
        PermissionResultCallback permCallback = new PermissionResultCallback()

        {
            @Override
            public void onPermissionResult(boolean success, boolean anyRequested) {
                callback.onPermissionResult(success, anyRequested);
            }
        };

        PermissionRequester pr = ((PermissionRequester) (activity));
        pr.requestPermissions(permCallback, permsNeeded);
    }

    @Override
    public void onEngineEvent(int what, Object rmeObj, String cmd, int value) {
        // Event codes select the handler: 4 text command, 11 URL, 0 splash tick and redraw, 6
        // startup finished, 7 error notice, 10 engine destroy, 9 extended-keys flag, 12 keep
        // screen on, 14 input dialog. Other codes are ignored.
        switch (what) {
            case 4:
                handleCommand(cmd);
                break;
            case 11:
                openUrl(cmd);
                break;
            case 0:
                synchronized (AppConfig.stateLock) {
                    // A tick is posted only while the app is resumed and AppConfig.frameReady is
                    // set, and AppConfig.pending is set first.
                    if (AppConfig.resumed && AppConfig.frameReady) {
                        AppConfig.pending = true;
                        messageHandler.sendEmptyMessage(MSG_SPLASH_TICK);
                    }
                }
                break;
            case 6:
                if (!startupReported) {
                    // Turns appStartedTime from the start timestamp into elapsed ms, once: started
                    // at 10000 and reported at 10850 gives 850.
                    appStartedTime = System.currentTimeMillis() - appStartedTime;
                    startupReported = true;
                    ScriptedLaunchManager mgr = ScriptedLaunchManager.getInstance(context);
                    mgr.processPendingLaunch(context, startupReported, 2);
                    break;
                }
                break;
            case 7:
                showErrorNotice(value);
                break;
            case 10:
                messageHandler.sendEmptyMessage(MSG_ENGINE_DESTROYED);
                break;
            case 9:
                KeyCodeMapper.extendedKeys = (value != 0);
                break;
            case 12:
                setKeepScreenOn(value != 0);
                break;
            case 14:
                showInputDialog((Object[]) (rmeObj));
                break;
        }
    }

    @Override
    public ContextWrapper getContextWrapper() {
        return context;
    }

    @Override
    public void onWebCommand(String feature, int callbackId, String command, String json) {
        // Dropped before the engine thread sets the plugins up and after destroyEngine.
        if (extensionManager != null) extensionManager.dispatchWebCommand(feature, callbackId, command,
                json);
    }

    // Apply orientation preference unless overridden by lock
    public void applyOrientation(int orientation) {
        // Sensor-driven requests respect the system rotation lock. While the lock is on, the
        // request is only saved for updateAutoRotation to restore, and for a one-axis sensor
        // request the activity is turned to that axis when the current orientation lies on the
        // other one. Fixed requests are applied directly and clear any saved request.
        if ((orientation == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
                || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
            if (RichMedia.isRotationLocked(context)) {
                savedOrientation = orientation;
                if ((orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                        || (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)) {
                    // The lowest bit separates the portrait constants (odd) from the landscape
                    // ones (even), so this compares axes, e.g. REVERSE_LANDSCAPE (8) against
                    // SENSOR_PORTRAIT (7) differ.
                    int current = getScreenOrientation() & 1;
                    if (current != (orientation & 1)) {
                        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        } else {
                            if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            }
                        }
                    }
                }
            } else {
                activity.setRequestedOrientation(orientation);
            }
        } else {
            activity.setRequestedOrientation(orientation);
            savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        // Returns the application context, not the activity.
        return context.getApplicationContext();
    }

    protected void startEngineThread() {
        if (!running) {
            try {
                // Starting the same thread a second time throws IllegalThreadStateException, which
                // is dropped, so repeated calls do nothing.
                engineThread.start();
            } catch (IllegalThreadStateException e) {
            }
        }
    }

    protected void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // Clearing the field makes the next onResume create a new wake lock.
            wakeLock = null;
        }
    }

    protected void destroyEngine() {
        // The engine is not stopped at once: this marks destroyPending, tears down the plugins and
        // sets stopRequested. The frame loop exits after its current frame and posts
        // MSG_FINISH_ACTIVITY for the rest. A second call does nothing, because engineThread is
        // then null.
        if (engineThread != null) {
            destroyPending = true;
            // Null when the engine thread has not set the plugins up yet.
            if (extensionManager != null) extensionManager.destroyPlugins();
            extensionManager = null;

            RichMedia.lifecycleManager.reset();
            synchronized (inputLock) {
                stopRequested = true;
            }
            engineThread = null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the main looper. Exceptions in any case are printed and the message still counts
        // as handled; unknown ids return false.
        boolean handled = true;

        try {
            switch (msg.what) {
                case MSG_ENGINE_DESTROYED:
                    destroyEngine();
                    break;

                case MSG_FINISH_ACTIVITY:
                    // Posted by the engine thread after its loop ends, so the native engine and
                    // shared subsystems are released here on the UI thread.
                    RMEInterface.destroy(engineHandle);
                    AccelerometerManager.stop(context);
                    StzWebViewsManager.clearAll();
                    FontManager.reset();
                    STZWifiManager.releaseMulticastLock();
                    if (activity != null) {
                        final RelativeLayout mainLayout =
                                activity.findViewById(R.id.mainLayout);
                        mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(RichMedia.layoutListener);
                        if (!finishDisabled)
                            activity.finish();
                    }

                    synchronized (engineLock) {
                        // Clearing destroyPending and notifying lets a newer engine thread that is
                        // blocked at the start of run() continue.
                        destroyPending = false;
                        engineLock.notify();
                    }
                    break;
                case MSG_SPLASH_TICK:
                    synchronized (AppConfig.stateLock) {
                        // splashCounter starts at 1, so the first tick only decrements it; the
                        // second tick removes the overlay unless stz_splash_screen_duration is -1,
                        // and later ticks leave the counter at -1. Every tick redraws.
                        if ((splashCounter >= 0) && (splashCounter-- == 0)) {
                            if ((activity instanceof RichMedia) &&
                                    (Integer.parseInt(context.getString(R.string.stz_splash_screen_duration)) != -1)) {
                                ((RichMedia) activity).setOverlay(false);
                            }
                        }

                        RichMedia.redraw();
                    }
                    break;
                case MSG_APPLY_SCREEN_MODE:
                    if (activity instanceof RichMedia) {
                        final Object[] args = (Object[]) msg.obj;
                        // setStatusBarMode receives a callback that starts onSuccess and then
                        // sends a fresh layout report.
                        RichMedia.Callback callback = new RichMedia.Callback()

                        {
                            @Override
                            public void run() {
                                try {
                                    RMEInterface.startNode(engineHandle, (String) args[0]);
                                } catch (Exception e) {
                                    // ignore this time;
                                }
                                updateScreenLayout();
                            }
                        };
                        // An args[1] of 0 hides the status bar with an empty style and colour; 1
                        // shows it with the requested style and colour.
                        if (((Integer) args[1]).intValue() == 0) {
                            ((RichMedia) activity).setStatusBarMode(false, callback, "", "");
                        } else {
                            if (((Integer) args[1]).intValue() == 1) {
                                final String style = (String) args[2];
                                final String bgColor = (String) args[3];
                                ((RichMedia) activity).setStatusBarMode(true, callback, style, bgColor);
                            }
                        }
                    }
                    break;
                case MSG_HIDE_OVERLAY:
                    ((RichMedia) activity).setOverlay(false);
                    break;
                case MSG_SHOW_DIALOG:
                    // When the activity is gone or finishing, the dialog is skipped without
                    // running onFailure.
                    if (!isActivityFinishing()) {
                        Object[] args = (Object[]) msg.obj;
                        final String style = (String) args[0];
                        final String text = (String) args[1];
                        final String button1Label = (String) args[2];
                        final String button2Label = (String) args[3];
                        final String title = (String) args[4];
                        final String onButton1 = (String) args[5];
                        final String onButton2 = (String) args[6];
                        final String onEscape = (String) args[7];

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(text);

                        builder.setPositiveButton(button1Label, new DialogInterface.OnClickListener()

                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    RMEInterface.startNode(engineHandle, onButton1);
                                } catch (Exception e) {
                                    // ignore this time;
                                }
                            }
                        });

                        if (style.equals("OKCANCEL")) {
                            builder.setNegativeButton(button2Label, new DialogInterface.OnClickListener()

                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        RMEInterface.startNode(engineHandle, onButton2);
                                    } catch (Exception e) {
                                        // ignore this time;
                                    }
                                }
                            });
                        }

                        if (title != null)
                            builder.setTitle(title);

                        // Without onEscape the dialog can still be cancelled, but no node runs.
                        if (onEscape != null) {
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener()

                            {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    try {
                                        RMEInterface.startNode(engineHandle, onEscape);
                                    } catch (Exception e) {
                                        // ignore this time;
                                    }
                                }
                            });
                        }
                        // Stored as currentDialog, so showDialogBox and PasswordDialogTask treat
                        // it as the open engine dialog.
                        currentDialog = builder.create();
                        currentDialog.setOnShowListener(new DialogInterface.OnShowListener()

                        {
                            @Override
                            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                            public void onShow(DialogInterface dialog) {
                                // Keep the original case of the dialog button labels
                                if (AppConfig.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    AlertDialog alert = (AlertDialog) dialog;
                                    Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                                    if (button != null) button.setAllCaps(false);
                                    button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    if (button != null) button.setAllCaps(false);
                                }
                            }
                        });
                        currentDialog.show();
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return handled;
    }

    // Keep the display illuminated
    protected void setKeepScreenOn(boolean value) {
        // The request is remembered so setBackgroundMode(false) can reapply it; before the first
        // onResume there is no wake lock, so only the request is stored.
        keepScreenOn = value;
        if (value) {
            if (wakeLock != null) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        } else {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    // Handle layout changes from config updates
    public void updateScreenSize(int w, int h) {
        // Before the engine exists the size is only stored, since construct reads it directly;
        // afterwards the frame loop sends it on the next frame.
        synchronized (AppConfig.queueLock) {
            screenWidth = w;
            screenHeight = h;

            if (0 != engineHandle)
                screenSizeChanged = true;
        }
    }

    // Disable automatic finish on shutdown
    protected void disableActivityFinish() {
        // MSG_FINISH_ACTIVITY then tears down the engine but leaves the activity open.
        finishDisabled = true;
    }

    public void adjustVolume(boolean raise) {
        // Steps the engine volume within 1 to 10. Raising unmutes and adds 1 unless muted or
        // already at 10. Lowering from above 1 unmutes and subtracts 1 unless muted; lowering at 1
        // or below mutes and sets level 1.
        int maxOut = 10;
        int level = RMEInterface.getAudioVolume(engineHandle);
        int newLevel = 1;
        boolean muted = RMEInterface.isMute(engineHandle);
        if (raise) {
            newLevel = (!muted && level < maxOut) ? level + 1 : level;
            muted = false;
        } else {
            if (level > 1) {
                newLevel = (!muted) ? level - 1 : level;
                muted = false;
            } else {
                muted = true;
            }
        }
        RMEInterface.setMute(engineHandle, muted);
        RMEInterface.adjustAudioVolume(engineHandle, newLevel);
    }

    // Allow sensor rotation, or fix the current orientation
    public boolean applyOrientationLock(boolean fromCallback) {
        // With fromCallback, full sensor rotation (plain sensor before Honeycomb) is requested
        // through applyOrientation and true is returned. Otherwise the current orientation is
        // pinned when known, and false is returned.
        if (activity != null) {
            if (fromCallback) {
                applyOrientation(AppConfig.sdkVersion < Build.VERSION_CODES.HONEYCOMB
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                        : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                return true;
            }
            int requested = getScreenOrientation();
            if (requested != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                activity.setRequestedOrientation(requested);
            }
        }
        return false;
    }

    // Core loop for engine rendering and input handling
    @Override
    public void run() {
        // If an earlier engine is still being destroyed, this thread waits until
        // MSG_FINISH_ACTIVITY clears destroyPending and notifies.
        synchronized (engineLock) {
            if (destroyPending) {
                try {
                    engineLock.wait();
                } catch (InterruptedException ex) {
                }
            }
        }

        AssetFile.readPackageTimestamp(context);
        loadNativeLibrary();

        // preloadTime is the ms from host creation until the library is loaded.
        preloadTime = System.currentTimeMillis() - createdTime;
        long initStart = System.currentTimeMillis();

        // The files directory, renderer, strings, proxy, whitelist and file locations are all set
        // up before the engine is created.
        prepareFilesDir();
        GraphicRenderer.configure(screenWidth, screenHeight);

        setLocale(context.getString(R.string.stz_locale));
        HTTPConnectionManager.configureProxy();
        RichMediaHelper.applyWhitelist();
        FileIO.applyLocations();
        try {
            String bgStr = activity.getString(R.string.stz_background_color);
            // Only a 0x-prefixed hex value overrides the default. It is parsed as a long so that
            // eight-digit ARGB values fit, then cast back to int with the same bits, so 0xFF336699
            // keeps its alpha.
            if (bgStr.startsWith("0x")) {
                backgroundColorValue = (int) Long.parseLong(bgStr.substring(2), 16);
            }
        } catch (Exception e) {
        }
        // Create the engine
        engineHandle = RMEInterface.create();
        // A failed construct ends the thread at once: running stays false and no finish message is
        // posted.
        if (!RMEInterface.construct(engineHandle,
                screenWidth,
                screenHeight,
                filesDir,
                assetPrefix,
                "en-US",
                backgroundColorValue)) {
            return;
        }
        RMEInterface.setListener(engineHandle, AppConfig.host);
        RMEInterface.setCKA(engineHandle, 1193429270, 1193429270, -1198415044);

        // The plugins are set up only here on the engine thread, which is why other methods check
        // extensionManager for null.
        extensionManager = new PluginDispatcher();
        extensionManager.initPlugins(engineHandle, this);

        // Under inputLock so attachActivity cannot clear startInBackground halfway through this
        // step.
        synchronized (inputLock) {
            if (startInBackground) {
                frameDelay = 200;
                inBackgroundMode = true;
                RMEInterface.enterBackgroundMode(engineHandle);
            }
        }

        running = true;
        ScriptedLaunchManager mgr = ScriptedLaunchManager.getInstance(context);
        mgr.processPendingLaunch(context, startupReported, 1);
        readTouchSensitivity();
        // The music stream volume is scaled to the engine's 0 to 10 range, so 7 of 15 gives 4
        // after integer division.
        int rawVol = AppConfig.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        rawVol = rawVol * 10 / AppConfig.maxVolume;
        RMEInterface.adjustAudioVolume(engineHandle, rawVol);
        constructTime = System.currentTimeMillis() - initStart;
        appStartedTime = System.currentTimeMillis();
        RMEInterface.openURL(engineHandle, "lres://top.stz");

        engineReady = true;
        while (true) {
            // Delivers at most one key per frame and shifts the queued key forward into the
            // pending slot.
            synchronized (keyLock) {
                int evt = pendingKey;
                currentKey = evt;
                pendingKey = queuedKey;
                pendingKeyValid = queuedKeyValid;
                queuedKey = 5;
                if (5 != evt) {
                    RMEInterface.onKeyEvent(engineHandle, evt);
                }
            }
            // A pending screen size is sent before the frame runs, followed by a layout report.
            synchronized (AppConfig.queueLock) {
                if (screenSizeChanged) {
                    RMEInterface.updateScreenSize(engineHandle, screenWidth, screenHeight);
                    updateScreenLayout();
                    screenSizeChanged = false;
                }
            }
            RichMediaHelper.reportError();
            lastFrameTime = System.currentTimeMillis();
            RMEInterface.run(engineHandle);

            // At most one pointer event per frame is delivered, after the engine has run;
            // stopRequested is checked under the same lock that destroyEngine sets it under.
            synchronized (inputLock) {
                if (pointerPending) {
                    pointerPending = false;
                    RMEInterface.onPointerEvent(engineHandle,
                            pointerAction,
                            pointerX,
                            pointerY);
                }
                if (stopRequested) {
                    running = false;
                    break;
                }
            }
            // Sleeps for the rest of frameDelay: a 15 ms frame at 40 ms waits 25 ms, and a frame
            // longer than frameDelay starts the next one at once.
            long period = System.currentTimeMillis() - lastFrameTime;
            if (period < frameDelay) {
                try {
                    Thread.sleep(frameDelay - period, 0);
                } catch (InterruptedException e) {
                }
            }
        }
        // Engine teardown is left to the UI thread through MSG_FINISH_ACTIVITY.
        messageHandler.sendEmptyMessage(MSG_FINISH_ACTIVITY);
        engineReady = false;
    }

    // Synchronous cleanup on teardown
    protected void cleanup() {
        // Stops the engine loop, then closes any open dialog or picker and unregisters the
        // rotation observer; native teardown still happens later in MSG_FINISH_ACTIVITY.
        destroyEngine();
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }

        if (dateTimePicker != null) {
            dateTimePicker.dismiss();
            dateTimePicker = null;
        }
        if (rotationObserver != null) {
            context.getContentResolver().unregisterContentObserver(rotationObserver);
        }
    }
}
