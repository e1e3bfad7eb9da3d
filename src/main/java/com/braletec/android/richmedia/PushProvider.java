package com.braletec.android.richmedia;

import android.content.Context;
import android.os.Handler;

import com.braletec.android.richmedia.PushManager.PushCallback;

public interface PushProvider {

	// the shared handler
	static Handler mainHandler = new Handler();

	// a global lock
	static Object lock = new Object();

	static String emptyToken = null;

	// the broadcast receiver that receives registration tokens
	static PushReceiver receiver = new PushReceiver();


	// Retry registering the device
	long scheduleRetry(Context context, long retryDelay);

	void startService (Context context)
		throws DefaultPushProvider.PushUnavailableException;

	void register (PushCallback callback);

	void unregister();

}
