package com.braletec.android.richmedia;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Push over Firebase Cloud Messaging: asks FirebaseMessaging for this device's token and hands the
 * answer to PushProvider.receiver, which reports it to PushManager, or retries when there is none.
 */
public class FcmPushProvider extends DefaultPushProvider {

	@Override
	public void startService(Context context) {
		final Context app = context.getApplicationContext();
		receiver.registerReceiver(app);
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			Intent answer = new Intent(PushReceiver.ACTION_TOKEN);
			if (task.isSuccessful()) {
				answer.putExtra("registration_id", task.getResult());
			}
			LocalBroadcastManager.getInstance(app).sendBroadcast(answer);
		});
	}
}
