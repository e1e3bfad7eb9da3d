/*
 * Runs the push commands the engine sends as query strings. SNSRegister records the engine node
 * names and the requested notification types, then starts the provider. The outcome arrives later
 * on the listener, called by PushReceiver. The listener posts the single PendingUiUpdate on the
 * shared handler, which writes the token or error into engine nodes, starts the success or error
 * node and clears the state. While pending is set, any further command is answered with
 * InvalidState. The chosen types persist in default shared preferences under FCM_A, FCM_B, FCM_S
 * and FCM_V. The constructor picks the provider, and registerCallback must run before results can
 * arrive.
 */
package com.braletec.android.richmedia;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Hashtable;

public class PushManager {

	private static String token;
	/**
	 * These node names come from the SNSRegister query and are kept until its result has been
	 * delivered.
	 */
	private static String successNode, errorNode, errorCodeNode;
	/**
	 * A single Runnable is reused. Each post first removes any queued copy, so only the latest
	 * result gets delivered.
	 */
	private static PendingUiUpdate uiUpdate = new PendingUiUpdate ();
	private static boolean alertEnabled, badgeEnabled, soundEnabled, vibrateEnabled;

	private static PushChannel channel;
	private static PushProvider provider;
	/**
	 * Set by SNSRegister and cleared when the result is delivered or fails, or by reset or
	 * registerCallback.
	 */
	private static boolean pending;

	public interface PushCallback {
		long scheduleRetry (Context context, long retryDelay);
		void onRegistered (Context context, String token);
		void onError (Context context, String errorMessage);
	}

	private static PushCallback listener = new PushCallback () {

		// Retry registering the device
		@Override
		public long scheduleRetry (Context context, long retryDelay) {
			return provider.scheduleRetry (context, retryDelay);
		}

		@Override
		public void onRegistered (Context context, String token2) {
			// Once a result arrives, the local receiver is unregistered, so later token broadcasts
			// are ignored.
			PushReceiver receiver = PushProvider.receiver;
			if (receiver != null) {
				receiver.unregisterReceiver (context);
			}
			// On SDK 26 and later, the types are saved only if the channel class loads and its
			// configure returns true. Below 26 they are always saved.
			if (Build.VERSION.SDK_INT >= 26) {
				try {
					Class<?> x = Class.forName("com.braletec.android.richmedia.RichMediaFcmService");
					if (PushChannel.class.isAssignableFrom (x)) {
						channel = (PushChannel) x.newInstance ();
						if (channel.configure (context, alertEnabled, badgeEnabled, soundEnabled, vibrateEnabled))
						{
							savePreferences (context);
						}
					}
				} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
				}
			} else {
				savePreferences (context);
			}
			// A token equal to emptyToken stops here, after the preferences step, and posts no
			// result.
			if (token2.equals (PushProvider.emptyToken)) {
				return;
			}
			lastToken = token2;
			synchronized (PushProvider.lock) {
				if (PushProvider.mainHandler != null) {
					PushProvider.mainHandler.removeCallbacks (uiUpdate);
					PushProvider.mainHandler.post (uiUpdate.setResult (true, token2));
				}
			}
		}

		@Override
		public void onError (Context context, String error) {
			PushReceiver receiver = PushProvider.receiver;
			if (receiver != null) {
				receiver.unregisterReceiver(context);
			}
			synchronized (PushProvider.lock) {
				if (PushProvider.mainHandler != null) {
					PushProvider.mainHandler.removeCallbacks (uiUpdate);
					PushProvider.mainHandler.post (uiUpdate.setResult (false, error));
				}
			}
		}
	};

	/**
	 * Without a google_api_key string resource, getIdentifier returns 0 and DefaultPushProvider is
	 * loaded; with one, FcmPushProvider. If loading fails, provider stays null.
	 */
	public PushManager (Context context) {
		// access the default notification service if the project is configured for push notifications
		int id = context.getResources().getIdentifier ("google_api_key", "string", context.getPackageName());
		try {
			Class<?> x = Class.forName(id == 0 ? "com.braletec.android.richmedia.DefaultPushProvider" : "com.braletec.android.richmedia.FcmPushProvider");
			if (PushProvider.class.isAssignableFrom (x)) {
				provider = (PushProvider) x.newInstance();
			}
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
		}
	}

	static String getToken () {
		return token;
	}

	/**
	 * Writes value as text into the node named by error, then starts the failure node. Each call
	 * has its own catch, so a failed write still starts the node.
	 */
	private static void updateNodes (String failure, String error, String value) {
		try {
			RMEInterface.setTextContent (AppConfig.host.engineHandle, error, value);
		} catch (Exception e) {
		}
		try {
			RMEInterface.startNode (AppConfig.host.engineHandle, failure);
		} catch (Exception e) {
		}
	}

	// Handles the SNS commands sent by the engine
	public static void handleRmeCommand (Context context, String query) {
		Hashtable<String, String> params = new Hashtable<> ();
		RMEInterface.parseQuery (query, params);
		String success = params.get ("onSuccess");
		String failure = params.get ("onError");
		String error = params.get ("errorCode");
		// A second command during a registration gets InvalidState on its own error nodes, and the
		// earlier registration carries on.
		if (pending) {
			updateNodes (failure, error, "InvalidState");

		} else if (query.startsWith ("SNSRegister")) {
			// On an SDK version below 8, registration is answered with NotSupported.
			if (8 <= AppConfig.sdkVersion) {
				pending = true;
				String types = params.get ("types");
				token = params.get ("token");
				successNode = success;
				errorNode = failure;
				errorCodeNode = error;
				try {
					// A missing types parameter throws on the first indexOf, so all four flags
					// keep their earlier values.
					alertEnabled = types.indexOf ('A') != -1;
					badgeEnabled = types.indexOf ('B') != -1;
					soundEnabled = types.indexOf ('S') != -1;
					vibrateEnabled = types.indexOf ('V') != -1;
				} catch (Exception e) {
				}
				// When no type is requested, success is reported at once without starting the
				// provider. Below SDK 26, the all-false types are saved.
				if (!alertEnabled && !badgeEnabled && !soundEnabled && !vibrateEnabled) {
					if (Build.VERSION.SDK_INT < 26) {
						savePreferences (context);
					}
					try {
						RMEInterface.startNode (AppConfig.host.engineHandle, successNode);
					} catch (Exception e) {
					}
					token = errorNode = successNode = errorCodeNode = null;
					pending = false;

				} else {
					String reason = "NotAvailable";
					try {
						// If startService succeeds, the method returns with pending still set, and
						// the result comes through the listener. On 33 or later, a missing
						// POST_NOTIFICATIONS permission is also requested with request code 29.
						// Any exception falls through and reports NotAvailable.
						provider.startService (context);
						if (33 <= AppConfig.sdkVersion) {
							int permission = AppConfig.host.activity.checkSelfPermission (Manifest.permission.POST_NOTIFICATIONS);
							if (permission != PackageManager.PERMISSION_GRANTED) {
								int requestCode = 29;
								AppConfig.host.activity.requestPermissions (new String[] {Manifest.permission.POST_NOTIFICATIONS}, requestCode);
								return;
							}
						}
						return;
					} catch (Exception e) {
					}
					updateNodes (failure, error, reason);
					pending = false;
				}
			} else {
				String reason = "NotSupported";
				updateNodes (failure, error, reason);
				pending = false;
			}

		} else if (query.startsWith ("SNSGetNotificationTypes")) {
			// Builds the type string from the saved flags, for example A and S saved gives "AS".
			// It is written into the node named by the types parameter.
			String target = params.get ("types");
			String types = "";

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (context);

			if (preferences.getBoolean ("FCM_A", false)) types += 'A';
			if (preferences.getBoolean ("FCM_B", false)) types += 'B';
			if (preferences.getBoolean ("FCM_S", false)) types += 'S';
			if (preferences.getBoolean ("FCM_V", false)) types += 'V';
			try {
				RMEInterface.setTextContent (AppConfig.host.engineHandle, target, types);
				RMEInterface.startNode (AppConfig.host.engineHandle, success);
			} catch (Exception e) {
			}

		} else if (query.startsWith ("SNSCheckNotification")) {
			// Handling of SNSCheckNotification is handed entirely to ScriptedLaunchManager.
			ScriptedLaunchManager.getInstance (context).processPendingLaunch (context, true, 3);

		} else if (query.startsWith ("SNSGetNotificationStatus")) {
			String target = params.get ("target");
			// The target node's activity is set to whether notifications are enabled for the app.
			Boolean active = androidx.core.app.NotificationManagerCompat.from (context).areNotificationsEnabled ();
			try {
				RMEInterface.setNodeActivity (AppConfig.host.engineHandle, target, active);
				RMEInterface.startNode (AppConfig.host.engineHandle, success);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the optional channel class by reflection. A missing or uninstantiable class is
	 * silently ignored.
	 */
	protected static void initChannel (Context context) {
		try {
			Class<?> x = Class.forName("com.braletec.android.richmedia.RichMediaFcmService");
			if (PushChannel.class.isAssignableFrom (x)) {
				channel = (PushChannel) x.newInstance ();
				channel.initialize (context);
			}
		} catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
		}
	}

	static String lastToken = null;

	/**
	 * Connects the listener to the provider chosen by the constructor, which must run first, and
	 * clears any registration state.
	 */
	public void registerCallback () {
		provider.register (listener);
		token = errorNode = successNode = errorCodeNode = null;
		pending = false;
	}

	/**
	 * apply stores the flags asynchronously. The SNSGetNotificationTypes branch reads them back.
	 */
	private static void savePreferences (Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences (context);
		SharedPreferences.Editor edit = preferences.edit ();
		try {
			edit.putBoolean ("FCM_A", alertEnabled);
			edit.putBoolean ("FCM_B", badgeEnabled);
			edit.putBoolean ("FCM_S", soundEnabled);
			edit.putBoolean ("FCM_V", vibrateEnabled);
		} catch (Exception e) {
		}
		edit.apply ();
	}

	/**
	 * Cancels any queued result, unregisters the provider and clears the state, all under the
	 * shared lock that the listener also takes.
	 */
	public void reset () {
		synchronized (PushProvider.lock) {
			if (PushProvider.mainHandler != null) {
				PushProvider.mainHandler.removeCallbacks (uiUpdate);
			}
			provider.unregister ();
			token = errorNode = successNode = errorCodeNode = null;
			pending = false;
		}
	}

	/**
	 * The token field holds the node name from the query's token parameter. The registration token
	 * itself travels in node.
	 */
	private static class PendingUiUpdate implements Runnable {

		private boolean success;
		private String node;

		protected Runnable setResult (boolean success, String result) {
			this.success = success;
			this.node = result;
			return this;
		}

		@Override
		public void run() {
			// When the activity is finishing, the method returns before the state is cleared, so
			// pending stays set until reset or registerCallback.
			if (AppConfig.host.isActivityFinishing ()) {
				return;
			}
			if (success) {
				try {
					RMEInterface.setTextContent (AppConfig.host.engineHandle, getToken (), node);
					RMEInterface.startNode (AppConfig.host.engineHandle, successNode);
				} catch (Exception e) {
				}
			} else {
				updateNodes (PushManager.errorNode, PushManager.errorCodeNode, node);
			}
			token = errorNode = successNode = errorCodeNode = null;
			pending = false;
		}
	}

}
