/*
 * Full-screen capture screen that writes one photo to the content uri given in the launching
 * intent's EXTRA_OUTPUT, then finishes with a result code. onCreate checks the uri. onResume locks
 * the screen orientation, builds a new camera controller and preview and starts orientation
 * tracking, and onPause tears these down again, so each resume gets a fresh controller. Controller
 * callbacks drive the overlay's focus and capture animations. The picture bytes are written on a
 * worker thread, and the outcome is posted back to the main thread to finish the activity.
 */
package com.braletec.android.plugin.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.uscc.myaccount.R;

import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraActivity extends Activity implements CameraController.CameraListener {

	/**
	 * Must be a content uri; onCreate clears it otherwise. While it is null, onResume finishes
	 * with result 2 before any camera is opened.
	 */
	private Uri outputUri;

	private CameraController camera;
	private CameraSurfaceView preview;
	private CameraPreviewOverlay overlay;

	private OrientationEventListener orientationListener;

	private ExecutorService executor;
	private Handler handler;
	/**
	 * Written by the worker thread in onPictureTaken2 and read by the runnable that the worker
	 * posts to the main looper.
	 */
	private boolean saved = false;

	/**
	 * setResult must come before finish so the caller's onActivityResult sees this code rather
	 * than the default RESULT_CANCELED.
	 */
	private void finishWithResult(int result) {
		setResult(result);
		finish();
	}

	/**
	 * Locks the screen to its current orientation by combining the display rotation with the
	 * configuration's portrait or landscape flag. For example, ROTATION_90 with a landscape
	 * configuration gives LANDSCAPE, but ROTATION_90 with a portrait configuration gives
	 * REVERSE_PORTRAIT; a rotation outside the four constants gives UNSPECIFIED.
	 */
	@SuppressWarnings("deprecation")
	private int computeOrientation() {
		int screenOrientation = getResources().getConfiguration().orientation;
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch(rotation) {
		case Surface.ROTATION_0:
			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case Surface.ROTATION_90:
			if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			// Other values are simply mapped to ORIENTATION_LANDSCAPE
			return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		case Surface.ROTATION_180:
			if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			// Other values are simply mapped to ORIENTATION_REVERSE_PORTRAIT
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		case Surface.ROTATION_270:
			if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		default:
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	/**
	 * From API 19, the status and navigation bars are hidden in sticky immersive mode; older
	 * versions can only dim them. The flags are OR-ed into the current value so that flags already
	 * set are kept.
	 */
	@SuppressWarnings("deprecation")
	private void hideSystemBars() {
		int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
		if(Build.VERSION.SDK_INT >= 19) {
			systemUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			systemUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			systemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
	}

	/**
	 * Passes the focus outcome to the overlay, which dims the focus rectangle on success and hides
	 * it on failure.
	 */
	@Override
	public void onAutoFocus2(boolean success) {
		overlay.setFocusVisible(success);
	}

	@Override
	public void onFocusAreaSet(RectF rect) {
		overlay.showFocusRect(rect);
	}

	@Override
	public void onPictureStarted() {
		overlay.animateCapture();
	}

	/**
	 * The write runs on a new single-thread executor and the result goes back through the main
	 * looper. openOutputStream opens the uri in "w" mode, the only mode InMemoryFileProvider
	 * accepts. A null stream or any exception finishes with code 3, which CameraPlugin reports as
	 * an error with no message.
	 */
	@Override
	public void onPictureTaken2(byte[] data) {
		executor = Executors.newSingleThreadExecutor();
		handler = new Handler(Looper.getMainLooper());
		// Back may clear the field while the worker writes, so the worker keeps its own handler.
		final Handler resultHandler = handler;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Write image into storage
				try(OutputStream out = getApplicationContext().getContentResolver().openOutputStream(outputUri)) {
					if(out != null) {
						out.write(data);
						saved = true;
					} else {
						Log.e("UXFMECAM", "write picture failed : cannot open the output uri");
						saved = false;
					}
				} catch(Exception e) {
					Log.e("UXFMECAM", "write picture failed", e);
					saved = false;
				}
				// Notify activity thread
				resultHandler.post(new Runnable() {
					@Override
					public void run() {
						// The write can end after Back or destruction has already closed the
						// activity; in that case no result is set.
						if(!isFinishing() && !isDestroyed()) {
							finishWithResult(saved ? RESULT_OK : 3);
						}
					}
				});
			}
		});
	}

	/**
	 * shutdown only stops new tasks, so a write already running goes on and its posted runnable is
	 * skipped by the isFinishing check. super then finishes with no result set, which CameraPlugin
	 * reports as "UserCancelled".
	 */
	@Override
	public void onBackPressed() {
		if(executor != null) {
			executor.shutdown();
			executor = null;
			handler = null;
		}
		super.onBackPressed();
	}

	/**
	 * Does nothing while there is no controller, that is, before onResume builds one or after
	 * onPause releases it. The focus rectangle is hidden first; setFocusVisible only acts on a
	 * visible view, so later focus callbacks cannot show it again.
	 */
	public void onCaptureClick(View v) {
		if(camera != null) {
			overlay.hideFocusView();
			camera.takePicture();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Window window = getWindow();

		setContentView(R.layout.camera_capture);
		window.getDecorView().setBackgroundColor(Color.BLACK);

		overlay = (CameraPreviewOverlay) findViewById(R.id.stz_camera_overlay);

		hideSystemBars();

		Intent intent = getIntent();
		if(intent != null) {
			Parcelable extra = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if(extra instanceof Uri) {
				outputUri = (Uri) extra;
				if(!URLUtil.isContentUrl(outputUri.toString())) {
					Log.e("UXFMECAM", "ourput uri must be a content uri");
					outputUri = null;
				}
			}
		}
	}

	/**
	 * The listener is disabled and nulled first so that onOrientationChanged stops calling into
	 * the camera. The preview is detached before the controller is released.
	 */
	@Override
	protected void onPause() {
		// Stop receiving orientation events
		if(orientationListener != null) {
			orientationListener.disable();
			orientationListener = null;
		}
		// Detach preview and camera
		if(preview != null) {
			preview.detachCallback();
		}
		// No camera was made when onResume finished early.
		if(camera != null) {
			camera.release();
		}
		camera = null;
		// Destroy preview and camera
		if(preview != null) {
			// Removing the preview lets the next onResume add a fresh one instead of stacking
			// views.
			FrameLayout layout = (FrameLayout) findViewById(R.id.stz_camera_preview);
			layout.removeView(preview);
			preview = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recomputed on every resume, so the activity keeps the orientation it had when shown;
		// later turns reach the camera and the button through the sensor listener instead.
		setRequestedOrientation(computeOrientation());
		hideSystemBars();

		// If no output uri then we exit immediately
		if(outputUri == null) {
			Log.e("UXFMECAM", "output uri is not defined");
			finishWithResult(2);
			return;
		}

		// Initialize camera
		camera = new CameraController(this);
		// Failing here exits before the preview or the listener exist, which is why onPause
		// null-checks both.
		if(!camera.configureCamera()) {
			Log.e("UXFMECAM", "Cannot initialize camera");
			finishWithResult(2);
			return;
		}

		// Configure the camera preview
		preview = new CameraSurfaceView(this, camera);

		// Insert camera preview into the parent layout
		FrameLayout layout = (FrameLayout) findViewById(R.id.stz_camera_preview);
		layout.addView(preview);

		// Listen for orientation changed
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// The null check drops events that arrive after onPause has cleared the field;
				// orientation is in degrees.
				if(orientation != ORIENTATION_UNKNOWN && orientationListener != null) {
					camera.setOrientation(orientation);
					overlay.rotateCaptureButton(orientation);
				}
			}
		};
		orientationListener.enable();
	}
}
