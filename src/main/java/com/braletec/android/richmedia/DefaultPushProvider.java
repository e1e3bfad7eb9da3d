/*
 * Stands in as the push provider when no push service is available: startService always throws
 * PushUnavailableException, so every registration attempt through it ends in failure. Retries go
 * through the shared PushProvider.mainHandler, and the provider doubles the delay each time. The
 * retry task only calls startService again, which throws, and the exception is printed. register
 * passes the callback to the shared PushReceiver, and unregister drops any queued retry. Both run
 * under the interface's static lock.
 */
package com.braletec.android.richmedia;

import android.content.Context;
import android.os.Handler;

import com.braletec.android.richmedia.PushManager.PushCallback;

public class DefaultPushProvider implements PushProvider {

	/**
	 * One task instance is reused for every retry, and withContext overwrites its context.
	 * Removing it before posting keeps at most one retry queued.
	 */
	private RegisterRetryTask retryTask = new RegisterRetryTask();
	public Handler handler = null;
	String pushToken = null;
	PushReceiver receiver2 = null;

	@Override
	public long scheduleRetry(Context context, long retryDelay) {
		synchronized (lock) {
			if (mainHandler != null) {
				mainHandler.removeCallbacks (retryTask);
				mainHandler.postDelayed (
					retryTask.withContext (context), retryDelay
				);
				// Doubling gives exponential backoff: delays 1, 2, 4, 8 and so on. PushReceiver
				// stops retrying once the delay reaches an hour. Without a handler, the delay is
				// returned unchanged.
				return 2 * retryDelay;
			}
		}
		return retryDelay;
	}

	@Override
	public void startService (Context context)
		throws PushUnavailableException
	{
		throw new PushUnavailableException("AMEPushNotificationNotAvailable");
	}


	@Override
	public void register (PushCallback callback) {
		synchronized (lock) {
			receiver.setCallback (callback);
		}
	}

	@Override
	public void unregister() {
		synchronized (lock) {
			if (mainHandler != null) {
				mainHandler.removeCallbacks (retryTask);
				handler = null;
			}
			receiver2 = null;
		}
	}


	public class PushUnavailableException extends Exception {
		public PushUnavailableException (String msg) { super(msg); }
	}


	// Retry registering the device
	public class RegisterRetryTask implements Runnable {
		private Context context;

		protected Runnable withContext (Context context) {
			this.context = context;
			return this;
		}

		@Override
		public void run() {
			try {
				// With this provider, startService always throws, so the catch below runs on every
				// retry.
				startService (context);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

}
