/*
 * Runs the engine from a service instead of an activity: each start reloads configuration, gives
 * AppConfig an offscreen canvas the size of the display, sets resumed to false and launches a new
 * engine thread.
 */
package com.braletec.android.richmedia;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.WindowManager;

public class RichMediaService extends Service {
	RmeEngineHost engine;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onDestroy() {
		engine.releaseWakeLock();
		engine.cleanup();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);

		RichMedia.initialize(this);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		AppConfig.canvas  = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		AppConfig.resumed = false;

		// A start while running replaces the engine; the old one is released as on destroy.
		if (engine != null) {
			engine.releaseWakeLock();
			engine.cleanup();
		}
		engine = new RmeEngineHost(this, intent, width, height, true);
		engine.startEngineThread();
	}
}
