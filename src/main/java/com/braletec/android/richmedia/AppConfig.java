/*
 * Holds process-wide state as static fields with no instance behaviour: the platform level, the
 * application and engine host, settings read at start, audio and drawing handles, run-state flags
 * and four lock objects. The class enforces no order of access, so code that shares these fields
 * across threads has to coordinate, for example by synchronizing on the locks.
 */
package com.braletec.android.richmedia;

import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Build;
import android.view.SurfaceHolder;

import com.braletec.shared.multilanguage.LocalizedStrings;

/**
 * The app's shared settings and state.
 */
public class AppConfig {

	// Platform level
	public static final int sdkVersion = Build.VERSION.SDK_INT;

	// The application and the engine host
	public static RichMediaApplication app;
	public static RmeEngineHost host;

	// Settings read from the string resources at start
	public static int mainLayoutId;
	/**
	 * These start as empty strings rather than null, so they can be read or concatenated before
	 * start-up assigns them.
	 */
	public static String musicDir = "";
	public static String videosDir = "";
	public static String picturesDir = "";
	public static String homeDir = "";
	public static String proxyHost = "";
	public static String fontSmallHeight = "";
	public static String fontMediumHeight = "";
	public static String fontLargeHeight = "";
	public static String hideStatusBar = "";
	public static int productKind;
	public static AssetManager assetManager;
	/**
	 * A boxed Boolean, so it stays null until set, and unboxing it before then throws
	 * NullPointerException.
	 */
	public static Boolean screenHeightGreaterThanWidth;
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

	// Run state
	public static boolean resumed;
	public static boolean frameReady;
	public static boolean waiting, paused, pending;

	/**
	 * Final, so each lock stays the same object for the life of the process and every synchronized
	 * block on it uses one monitor.
	 */
	public static final Object lock = new Object();
	public static final Object overlayLock = new Object();
	public static final Object queueLock = new Object();
	public static final Object stateLock = new Object();

	/** Menu labels of the list browser. */
	public static class BuildStrings {
		/**
		 * English defaults that hold until code assigns other labels.
		 */
		public static String labelPrimary = "Open";
		public static String labelSecondary = "Details";
		public static String labelSelect = "Select";
		public static String labelDelete = "Delete";
	}
}
