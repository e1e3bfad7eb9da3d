package com.braletec.android.rmenginesdk;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native rich-media engine (libRMEngineSDK), which cannot be had: a Robolectric
 * shadow of RMEInterface's natives. It renders nothing and parses no .stz file. It keeps each
 * node's text, prints one line ("engine: ...") for each call the app makes into it, and in each
 * frame (run) reports the frame (event 0), reports the start page as started (event 6) once after
 * openURL, and delivers the events queued for it on the engine thread and the web commands queued
 * for it on the UI thread: the plugins build UI parts such as BiometricPrompt in onWebCommand,
 * which only the UI thread may do.
 */
@Implements(RMEInterface.class)
public class ShadowRMEInterface {

	/** Every line printed, in order. */
	public static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	/** Node texts by node id. */
	public static final Map<String, String> texts = Collections.synchronizedMap(new HashMap<String, String>());
	/** Nodes started, in order. */
	public static final List<String> started = Collections.synchronizedList(new ArrayList<String>());

	/** The values of the last callback with parameters. */
	public static volatile Object[] lastCallbackValues;

	private static final ConcurrentLinkedQueue<Object[]> queue = new ConcurrentLinkedQueue<Object[]>();
	/** Items queued and not yet handled: taken off the queue is not handled yet. */
	private static final AtomicInteger unhandled = new AtomicInteger();
	private static long nextHandle = 1;
	private static int volume = 5;
	private static boolean mute = false;
	private static boolean startPending = false;

	public static void log(String line) {
		lines.add(line);
		System.out.println("engine: " + line);
	}

	/** Queues an engine event, delivered as onRMEngineEvent(type, data, command, value). */
	public static void queueEvent(int type, Object data, String command, int value) {
		unhandled.incrementAndGet();
		queue.add(new Object[] { type, data, command, value });
	}

	/** Queues a web command, delivered as onWebCommand(feature, callbackId, command, json). */
	public static void queueWebCommand(String feature, int callbackId, String command, String json) {
		unhandled.incrementAndGet();
		queue.add(new Object[] { feature, callbackId, command, json });
	}

	/** Whether the engine has handled every item queued for it. */
	public static boolean queueEmpty() {
		return unhandled.get() == 0;
	}

	public static void reset() {
		lines.clear();
		texts.clear();
		started.clear();
		queue.clear();
		unhandled.set(0);
		volume = 5;
		mute = false;
		startPending = false;
	}

	@Implementation
	public static synchronized long create() {
		return nextHandle++;
	}

	@Implementation
	public static boolean construct(long engine, int width, int height, String basePath, String customPath, String webStorePath, int immersiveMode) {
		log("construct " + width + "x" + height + " base=" + basePath + " custom=" + customPath + " webStore=" + webStorePath + " background=" + Integer.toHexString(immersiveMode));
		return true;
	}

	@Implementation
	public static void destroy(long engine) {
		log("destroy");
	}

	@Implementation
	public static void openURL(long engine, String url) {
		log("openURL " + url);
		startPending = true;
	}

	@Implementation
	public static void run(long engine) {
		if (startPending) {
			startPending = false;
			log("event 6");
			RMEInterface.onRMEngineEvent(6, null, null, 0);
		}
		Object[] item;
		while ((item = queue.poll()) != null) {
			if (item[0] instanceof Integer) {
				log("event " + item[0] + " " + item[2] + " " + item[3]);
				try {
					RMEInterface.onRMEngineEvent((Integer) item[0], item[1], (String) item[2], (Integer) item[3]);
				} finally {
					unhandled.decrementAndGet();
				}
			} else {
				final Object[] command = item;
				new Handler(Looper.getMainLooper()).post(() -> {
					log("webCommand " + command[0] + " " + command[1] + " " + command[2] + " " + command[3]);
					try {
						RMEInterface.onWebCommand((String) command[0], (Integer) command[1], (String) command[2], (String) command[3]);
					} finally {
						unhandled.decrementAndGet();
					}
				});
			}
		}
		RMEInterface.onRMEngineEvent(0, null, null, 0);
	}

	@Implementation
	public static void setTextContent(long engine, String id, String value) {
		log("setTextContent " + id + " = " + value);
		if (id != null) {
			texts.put(id, value);
		}
	}

	@Implementation
	public static String getTextContent(long engine, String id) {
		return (id == null) ? null : texts.get(id);
	}

	@Implementation
	public static void startNode(long engine, String nodeId) {
		log("startNode " + nodeId);
		started.add(nodeId);
	}

	@Implementation
	public static void startNodeAfter(long engine, String nodeId, int delay) {
		log("startNodeAfter " + nodeId + " " + delay);
		started.add(nodeId);
	}

	@Implementation
	public static void setNodeActivity(long engine, String nodeId, boolean active) {
		log("setNodeActivity " + nodeId + " " + active);
	}

	@Implementation
	public static boolean callWebCommandCallback(long engine, int id, String object, String result) {
		log("callback " + id + " " + object + " " + result);
		return true;
	}

	@Implementation
	public static boolean callWebCommandCallbackWithParams(long engine, int id, String object, String[] names, Object[] values) {
		lastCallbackValues = values;
		StringBuilder sb = new StringBuilder("callback " + id + " " + object);
		for (int i = 0; i < names.length; i++) {
			Object v = values[i];
			sb.append(' ').append(names[i]).append('=').append(v instanceof byte[] ? ((byte[]) v).length + " bytes" : String.valueOf(v));
		}
		log(sb.toString());
		return true;
	}

	@Implementation
	public static boolean enableWebFeature(long engine, String data) {
		log("enableWebFeature " + data);
		return true;
	}

	@Implementation
	public static void getRMEProcessingTimes(long engine, int[] times) {
		times[0] = 0;
	}

	@Implementation
	public static void adjustAudioVolume(long engine, int level) {
		log("adjustAudioVolume " + level);
		volume = level;
	}

	@Implementation
	public static int getAudioVolume(long engine) {
		return volume;
	}

	@Implementation
	public static boolean isMute(long engine) {
		return mute;
	}

	@Implementation
	public static void setMute(long engine, boolean val) {
		log("setMute " + val);
		mute = val;
	}

	@Implementation
	public static void enterBackgroundMode(long engine) {
		log("enterBackgroundMode");
	}

	@Implementation
	public static void leaveBackgroundMode(long engine) {
		log("leaveBackgroundMode");
	}

	@Implementation
	public static void pause(long engine) {
		log("pause");
	}

	@Implementation
	public static void resume(long engine) {
		log("resume");
	}

	@Implementation
	public static void updateScreenSize(long engine, int width, int height) {
		log("updateScreenSize " + width + "x" + height);
	}

	@Implementation
	public static void onPointerEvent(long engine, int type, int x, int y) {
		log("onPointerEvent " + type + " " + x + "," + y);
	}

	@Implementation
	public static int onKeyEvent(long engine, int key) {
		log("onKeyEvent " + key);
		return 0;
	}

	@Implementation
	public static void setCKA(long engine, int baseIndex, int ck0, int ck1) {
		log("setCKA");
	}

	@Implementation
	public static void setUserPassword(long engine, String userName, long hashPassword) {
		log("setUserPassword " + userName + " " + hashPassword);
	}

	/** A launch is "loader;...;A<type>;...": the type is answered, anything else -1. */
	@Implementation
	public static int parseScriptedLaunch(long engine, String loader, String paramsText) {
		log("parseScriptedLaunch " + loader);
		String[] fields = loader.split(";");
		if (!fields[0].equals(paramsText) || fields.length < 3 || !fields[2].matches("A\\d")) {
			return -1;
		}
		return fields[2].charAt(1) - '0';
	}

	@Implementation
	public static boolean executeScriptedLaunch(long engine, boolean async) {
		log("executeScriptedLaunch " + async);
		return true;
	}

	@Implementation
	public static void destroyScriptedLaunch(long engine) {
		log("destroyScriptedLaunch");
	}
}
