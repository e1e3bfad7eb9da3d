/*
 * Robolectric shadows replace the native callbacks that the port classes declare, and most of them
 * only pass their arguments to ShadowRMEInterface.log. onDataRead also appends each stream's bytes
 * to bodies, keyed by stream pointer, and reports the whole length as read. lockJNI and unlockJNI
 * do nothing. shoudAbort, onWebViewEvent and handleRequest return fixed values (false, false and
 * null).
 */
package com.braletec.android.rmenginesdk;

import com.braletec.android.rmengineport.avengine.AndroidAVEngine;
import com.braletec.android.rmengineport.avengine.CameraAVEngine;
import com.braletec.android.rmengineport.basics.AndroidThread;
import com.braletec.android.rmengineport.basics.AssetFile;
import com.braletec.android.rmengineport.basics.FileIO;
import com.braletec.android.rmengineport.connection.HTTPConnectionManager;
import com.braletec.android.rmengineport.mobileextension.AgendaUsageManager;
import com.braletec.android.rmengineport.mobileextension.AndroidContactBook;
import com.braletec.android.rmengineport.mobileextension.AndroidPhoneBookManager;
import com.braletec.android.rmengineport.mobileextension.MailBox;
import com.braletec.android.rmengineport.mobileextension.SocialShare;
import com.braletec.android.rmengineport.mobileextension.TextInput;
import com.braletec.android.rmengineport.mobileextension.UserDialog;
import com.braletec.android.rmengineport.mobileextension.stzwebview.StzWebViewsManager;
import com.braletec.android.rmengineport.mobileextension.stzwebview.WebViewEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

import static com.braletec.android.rmenginesdk.ShadowRMEInterface.log;

/**
 * Stand-in for the native callbacks of the engine that the port classes declare: each prints the
 * call with its arguments, as part of the engine stand-in (ShadowRMEInterface).
 */
public class ShadowPortCallbacks {

	@Implements(AndroidThread.class)
	public static class Thread {
		@Implementation
		public static void onThreadMainT(long callback) {
			log("onThreadMainT " + callback);
		}
	}

	@Implements(FileIO.class)
	public static class File {
		@Implementation
		public static void onStartRead(long data) {
			log("onStartRead " + data);
		}
	}

	@Implements(AssetFile.class)
	public static class Asset {
		@Implementation
		public static boolean shoudAbort(long bLaunch, long bCaseSensitive) {
			return false;
		}

		@Implementation
		public static void onFoundFile(long navigationHandle, long handle, boolean isDirectory, String filename, long size, long lastModificationDate) {
			log("onFoundFile " + navigationHandle + " " + handle + " " + (isDirectory ? "dir " : "file ") + filename + " " + size + " " + lastModificationDate);
		}
	}

	@Implements(HTTPConnectionManager.class)
	public static class Http {
		/** The body bytes received per stream, so that a run can show them. */
		public static final java.util.Map<Long, ByteArrayOutputStream> bodies = new java.util.concurrent.ConcurrentHashMap<Long, ByteArrayOutputStream>();

		@Implementation
		public static int onDataRead(long streamPtr, byte[] data, int length) {
			log("onDataRead " + streamPtr + " " + length);
			bodies.computeIfAbsent(streamPtr, k -> new ByteArrayOutputStream()).write(data, 0, length);
			return length;
		}

		@Implementation
		public static void lockJNI(long streamPtr) {
		}

		@Implementation
		public static void unlockJNI(long streamPtr) {
		}
	}

	@Implements(AndroidAVEngine.class)
	public static class AV {
		@Implementation
		public static void onEvent(int cId, int type, int value) {
			log("AndroidAVEngine.onEvent " + cId + " " + type + " " + value);
		}
	}

	@Implements(CameraAVEngine.class)
	public static class Camera {
		@Implementation
		public static void onEvent(int cId, int type, int value) {
			log("CameraAVEngine.onEvent " + cId + " " + type + " " + value);
		}
	}

	@Implements(WebViewEvent.class)
	public static class WebEvent {
		@Implementation
		public static boolean onWebViewEvent(long webViewRef, int type, String jsParams) {
			log("onWebViewEvent " + webViewRef + " " + type + " " + jsParams);
			// The stand-in takes over no page navigation.
			return false;
		}
	}

	@Implements(StzWebViewsManager.class)
	public static class WebViews {
		@Implementation
		public static Object handleRequest(long handlerId, String url) {
			log("handleRequest " + handlerId + " " + url);
			return null;
		}
	}

	@Implements(TextInput.class)
	public static class Text {
		@Implementation
		public static void onEvent(long handle, int type, String text) {
			log("TextInput.onEvent " + handle + " " + type + " " + text);
		}
	}

	@Implements(SocialShare.class)
	public static class Share {
		@Implementation
		public static void onAvailableTargets(long handle, long context, int status, String[] data) {
			log("onAvailableTargets " + handle + " " + context + " " + status + " " + java.util.Arrays.toString(data));
		}

		@Implementation
		public static void onShareDone(long handle, long context, int status) {
			log("onShareDone " + handle + " " + context + " " + status);
		}
	}

	@Implements(AgendaUsageManager.class)
	public static class Agenda {
		@Implementation
		public static void onEntryFound(long start, long length, int id) {
			log("AgendaUsageManager.onEntryFound " + start + " " + length + " " + id);
		}
	}

	@Implements(MailBox.class)
	public static class Mail {
		@Implementation
		public static void onEntryFound(long mailboxId, long entryId, int objectId) {
			log("MailBox.onEntryFound " + mailboxId + " " + entryId + " " + objectId);
		}
	}

	@Implements(AndroidPhoneBookManager.class)
	public static class PhoneBook {
		@Implementation
		public static void onEntryFound(long mgrId, long taskId, int objectId) {
			log("AndroidPhoneBookManager.onEntryFound " + mgrId + " " + taskId + " " + objectId);
		}
	}

	@Implements(AndroidContactBook.class)
	public static class Contacts {
		@Implementation
		public static void onContact(long arg1, long arg2, int index) {
			log("onContact " + arg1 + " " + arg2 + " " + index);
		}

		@Implementation
		public static void onSnapshotComplete(long arg1, long arg2, int errorCode, int snapshotMode, String errorMessage) {
			log("onSnapshotComplete " + arg1 + " " + arg2 + " " + errorCode + " " + snapshotMode + " " + errorMessage);
		}
	}

	@Implements(UserDialog.class)
	public static class Dialog {
		@Implementation
		public static void onContactInfo(int handle, int status, String name, String detail) {
			log("onContactInfo " + handle + " " + status + " " + name + " " + detail);
		}
	}
}
