package com.braletec.android.richmedia;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Build;
import android.view.SurfaceHolder;

import com.braletec.shared.multilanguage.LocalizedStrings;

/**
 * The app's shared settings and state. Several names hold one value: each is written wherever
 * that value is written, so every reader sees it.
 */
public class AppConfig {

	// Platform level
	public static final int sdkVersion = Build.VERSION.SDK_INT;
	public static final int sdkLevel = sdkVersion;
	public static final int apiLevel = sdkVersion;

	// The application, and the engine host under each of its names
	public static RichMediaApplication app;
	public static RmeEngineHost host, instance, holder, current, engine, engineHost, runtime, contextHolder;

	// Settings read from the string resources at start
	public static int mainLayoutId, rootLayoutId, containerId;
	public static String musicDir = "", audioPath = "";
	public static String videosDir = "", videoPath = "";
	public static String picturesDir = "", imagePath = "";
	public static String homeDir = "", defaultPath = "";
	public static String proxyHost = "", proxy = "";
	public static String fontSmallHeight = "", smallSizeText = "";
	public static String fontMediumHeight = "", mediumSizeText = "";
	public static String fontLargeHeight = "", largeSizeText = "";
	public static String hideStatusBar = "", fullScreenFlag = "";
	public static int productKind, platform;
	public static AssetManager assets, assetManager;
	public static Boolean screenHeightGreaterThanWidth, initialPortrait;
	public static boolean fileCookiesEnabled;
	/** Handed to each HttpRequest; the app sets none. */
	public static Object httpSettings;

	public static LocalizedStrings strings;
	public static AudioManager audioManager;
	public static int maxVolume;

	// Drawing
	public static Canvas canvas;
	public static SurfaceHolder surfaceHolder;
	public static boolean fullRedraw;
	public static boolean overlayVisible, awaitingRedraw, redrawDone;

	// Run state, each flag under all of its names
	public static boolean resumed, active, isForeground;
	public static boolean frameReady, ready;
	public static boolean waiting, paused, pending;

	public static final Object lock = new Object();
	public static final Object waitLock = lock;
	public static final Object overlayLock = new Object();
	public static final Object queueLock = new Object();
	public static final Object stateLock = new Object();

	/** Menu labels of the list browser. */
	public static class BuildStrings {
		public static String labelPrimary = "Open";
		public static String labelSecondary = "Details";
		public static String labelSelect = "Select";
		public static String labelDelete = "Delete";
	}
}
