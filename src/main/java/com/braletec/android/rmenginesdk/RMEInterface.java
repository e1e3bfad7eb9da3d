/*
 * Connects Java code to a native engine and parses command strings. Every native method takes a
 * long engine value as its first argument, except create, which is the only one that returns a
 * long. Engine events and web commands arrive through the static onRMEngineEvent and onWebCommand
 * methods. Both hand them to the single listener stored by setListener. parseQuery splits a query
 * into a scheme plus key-value pairs, and unescapeValue decodes each value.
 */
package com.braletec.android.rmenginesdk;

import java.util.Hashtable;

public class RMEInterface {

	public static void parseQuery(String query, Hashtable<String, String> result) {
		result.clear();
		
		int current = query.indexOf('?');
		String scheme = query.substring(0, (current == -1 ? query.length() : current));
		int key = 0;
		result.put("cmd://", scheme);
		
		if(current != -1) {
			current++;
			while(current < query.length()) {
				key = current;
				while(current < query.length() && query.charAt(current) != '=')
					current++;
				// When no '=' is left, the remaining text is not stored; current is then at the
				// end, so the outer loop stops.
				if(current < query.length() && query.charAt(current) == '=') {
					String keyString = query.substring(key, current);
					current++;
					key = current;
					// the value ends at the next '&' that does not start "&amp;" or "&#61;"
					while(current < query.length() && (query.charAt(current) != '&'
							|| (query.length() - current >= 5 && (query.substring(current, current + 5).compareTo("&amp;") == 0 || query.substring(current, current + 5).compareTo("&#61;") == 0)))) {
						current++;
					}
					String value = query.substring(key, current);
					String translatedValue = unescapeValue(value);
					// Hashtable.put replaces an earlier value, so for a repeated key the last one
					// wins.
					result.put(keyString, translatedValue);
				}
				// Steps past the '&' that ended the value, or past the end of the string.
				current++;
			}
		}
	}
	
	/**
	 * Decodes only "&amp;" to '&' and "&#61;" to '='. All other text is copied unchanged. Input
	 * with no '&' is returned as is.
	 */
	private static String unescapeValue(String string) {
		String result = "";
		// Scans for '&' first; without one, the input is returned unchanged and the rebuild is
		// skipped.
		boolean tag = false;
		for(int i = 0; i < string.length(); i++) {
			if(string.charAt(i) == '&') {
				tag = true;
				break;
			}
		}
		if(tag) {
			int i = 0;
			while(i < string.length()) {
				// Fewer than five characters left cannot hold a full entity, so they are copied as
				// they are; for example "x&am" stays "x&am".
				if(string.length() - i < 5) {
					result += string.charAt(i);
					i++;
				} else if(string.substring(i, i + 5).compareTo("&amp;") == 0) {
					result += '&';
					i += 5;
				} else if(string.substring(i, i + 5).compareTo("&#61;") == 0) {
					result += '=';
					i += 5;
				} else {
					result += string.charAt(i);
					i++;
				}
			}
		} else
			result = string;
		return result;
	}
	
	public static native boolean construct(long engine, int width, int height, String basePath, String customPath, String webStorePath, int immersiveMode);
	public static native void destroy(long engine);
	public static native long create();
	
	public static native void adjustAudioVolume(long engine, int volume);
	public static native void enterBackgroundMode(long engine);
	public static native void leaveBackgroundMode(long engine);
	
	public static native void setTextContent(long engine, String id, String value);
	public static native String getTextContent(long engine, String id);
	public static native boolean callWebCommandCallback(long engine, int id, String object, String result);
	public static native boolean callWebCommandCallbackWithParams(long engine, int id, String object, String[] names, Object[] values);
	
	public static native void startNode(long engine, String nodeId);
	public static native void startNodeAfter(long engine, String nodeId, int delay);
	public static native void setNodeActivity(long engine, String nodeId, boolean active);
	public static native void getRMEProcessingTimes(long engine, int[] times);
	
	public static native void run(long engine);
	public static native void pause(long engine);
	public static native void resume(long engine);
	
	public static native void openURL(long engine, String url);
	
	public static native void updateScreenSize(long engine, int width, int height);
	public static native void onPointerEvent(long engine, int type, int x, int y);
	public static native int onKeyEvent(long engine, int key);

	/**
	 * Drops the event when no listener is set.
	 */
	public static void onRMEngineEvent(int type, Object data, String command, int value) {
		if(listener != null)
			listener.onEngineEvent(type, data, command, value);
	}
	
	/**
	 * One listener is shared by all engines. setListener ignores its engine argument and replaces
	 * any earlier listener, and passing null turns forwarding off.
	 */
	private static RMEngineListener listener;
	public static void setListener(long engine, RMEngineListener listener) {
		RMEInterface.listener = listener;
	}

	public static void onWebCommand(String feature, int callbackId, String command, String json) {
		if(listener != null)
			listener.onWebCommand(feature, callbackId, command, json);
	}
	
	public static native boolean executeScriptedLaunch(long engine, boolean async);
	public static native void destroyScriptedLaunch(long engine);
	public static native int parseScriptedLaunch(long engine, String loader, String paramsText);
	public static native boolean enableWebFeature(long engine, String data);
	public static native void setCKA(long engine, int baseIndex, int ck0, int ck1);
	public static native boolean isMute(long engine);
	public static native void setMute(long engine, boolean val);
	public static native void setUserPassword(long engine, String userName, long hashPassword);
	public static native int getAudioVolume(long engine);
}
