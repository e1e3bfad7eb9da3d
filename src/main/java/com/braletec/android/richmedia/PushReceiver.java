package com.braletec.android.richmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.braletec.android.richmedia.PushManager.PushCallback;

public class PushReceiver extends BroadcastReceiver {

	/**
	 * Retry delay in ms, grown by each scheduled retry. It is reset to 1 after a token, an error
	 * or a new callback.
	 */
	static long retryDelay = 1;
	private static boolean receiverRegistered = false;
	private static PushCallback callback;

	/** The local broadcast that carries a token ("registration_id"), or none after a failure. */
	static final String ACTION_TOKEN = "com.braletec.android.richmedia.PUSH_TOKEN";

	public void registerReceiver(Context context) {
		if (!receiverRegistered) {
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(ACTION_TOKEN));
			receiverRegistered = true;
		}
	}

	public void setCallback (PushCallback l) {
		callback = l;
		retryDelay = 1;
	}

	public void unregisterReceiver(Context context) {
		if (receiverRegistered) {
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			receiverRegistered = false;
		}
	}


	@Override
	public void onReceive (Context context, Intent intent) {
		String token = intent.getStringExtra("registration_id");
		if (token == null) {
			// the device hasn't fetched a token yet,
			// try again soon (exponential backoff)
			if (retryDelay < 60*60*1000) {
				 // do not retry more than one hour
				retryDelay = callback.scheduleRetry (context, retryDelay);
				// Returning skips the reset below, so the grown delay carries into the next
				// attempt.
				return;

			} else {
				 // Starting from 1 ms and doubling, 22 retries run before the delay reaches an
				 // hour, and then the chain ends with this error.
				 callback.onError(context, "timemout");
			}
		} else {
			callback.onRegistered (context, token);
		}
		retryDelay = 1;
	}

}
