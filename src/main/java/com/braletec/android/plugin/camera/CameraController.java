/*
 * Opens one device camera and drives it through the legacy android.hardware.Camera API.
 * configureCamera opens the camera and sets defaults, and computePreviewSize picks a preview size
 * for a display block and sets the display orientation. startPreview then picks a picture size
 * that matches the preview's aspect ratio, and takePicture and focusOnArea capture and refocus.
 * The state bit flags gate these calls: focusing is refused unless the preview is running and no
 * capture is pending, and a second capture is refused while one is pending. Results reach the
 * caller only through the CameraListener given at construction, which release clears.
 */
package com.braletec.android.plugin.camera;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
class CameraController {
	
	/**
	 * Receives controller events. onFocusAreaSet gets the rect in view pixels as passed to
	 * focusOnArea, and onAutoFocus2 reports both focus results and a rejected focus-area setup.
	 */
	interface CameraListener {
		void onPictureStarted();
		void onPictureTaken2(final byte[] data);
		void onAutoFocus2(boolean success);
		void onFocusAreaSet(RectF rect);
	}
	
	/**
	 * Bit flags OR-ed into state, so previewing and capturing can be set together; idle is the
	 * empty set.
	 */
	private static int STATE_IDLE = 0;
	private static int STATE_PREVIEWING = 0x01;
	private static int STATE_CAPTURING = 0x02;
	
	private int state = STATE_IDLE;
	private CameraListener listener;
	
	/**
	 * Degrees passed to setDisplayOrientation, derived in computeDisplayRotation and also used to
	 * rotate focus rects.
	 */
	private int displayRotation;
	/**
	 * Device orientation in degrees from setOrientation, rounded to a quarter turn when a picture
	 * is taken.
	 */
	private int orientation;
	private Camera camera;
	private Camera.CameraInfo cameraInfo;
	/**
	 * Width over height of the chosen preview size. It stays 0 until computePreviewSize succeeds,
	 * and while it is 0 choosePictureSize does nothing.
	 */
	private double previewAspectRatio;
	private String focusMode;
	
	protected CameraController(CameraListener listener) {
		super();
		this.listener = listener;
	}
	
	protected void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	/**
	 * Maps a rect in view pixels (w by h) into the camera's focus-area space of -1000 to 1000 on
	 * each axis. The matrix goes from camera space to the view: mirror for front cameras, rotate,
	 * scale 2000 units to the view size, then move the origin to the view center. Its inverse is
	 * applied to the rect. Example for a back camera at rotation 0 and a 1000-wide view: view x
	 * 750 becomes (750 - 500) / 0.5 = 500.
	 */
	private Rect toFocusRect(RectF rect, int w, int h) {
		Matrix matrix = new Matrix();
		matrix.setScale(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 1 : -1, 1);
		matrix.postRotate(displayRotation);
		matrix.postScale(w/2000f, h/2000f);
		matrix.postTranslate(w/2f, h/2f);
		
		Matrix matrix2 = new Matrix();
		matrix.invert(matrix2);

		RectF finalRect = new RectF(rect);
		matrix2.mapRect(finalRect);
		
		return new Rect(Math.round(finalRect.left), Math.round(finalRect.top), Math.round(finalRect.right), Math.round(finalRect.bottom));
	}
	
	/**
	 * Converts the Surface rotation constant to degrees, then combines it with the sensor
	 * orientation, with the opposite sign for front cameras.
	 */
	private void computeDisplayRotation(int displayRotation) {
		
		switch (displayRotation) {
			case Surface.ROTATION_90:
				displayRotation = 90;
				break;
			case Surface.ROTATION_180:
				displayRotation = 180;
				break;
			case Surface.ROTATION_270:
				displayRotation = 270;
				break;
			default:
				displayRotation = 0;
		}

		// Example: a back camera with orientation 90 at ROTATION_0 gives (90 - 0 + 360) % 360 =
		// 90; a front camera with orientation 270 at ROTATION_90 gives 360 - 0 = 360, reduced to
		// 0.
		int rotation = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) ? (cameraInfo.orientation - displayRotation + 360) : (360 - (cameraInfo.orientation + displayRotation) % 360); 
		this.displayRotation = rotation % 360;
	}
	
	/**
	 * Picks the first back-facing camera, or the first front-facing one when there is no back
	 * camera, and opens it. Returns false when neither exists or when open throws.
	 */
	private boolean openCamera() {
		int cameraId = -1;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int propacity = -1;
		
		final int count = Camera.getNumberOfCameras();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			} else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && propacity == -1) {
				propacity = i;
			}
		}
		if (cameraId == -1) {
			cameraId = propacity;
		}
		
		if (cameraId == -1) {
			return false;
		}
		
		// The same CameraInfo object was overwritten on each loop pass, so after the loop it may
		// describe the last camera inspected rather than the chosen one; it is read again for
		// cameraId.
		Camera.getCameraInfo(cameraId, cameraInfo);
		this.cameraInfo = cameraInfo;
		
		
		try {
			camera = Camera.open(cameraId);
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Chooses the largest supported picture size whose aspect ratio is within 0.01 of the preview
	 * ratio, and leaves the picture size unchanged when none matches. Example: for a 1.777 preview
	 * ratio, 4000x2250 (1.7778) beats 1920x1080, while 4000x3000 (1.333) is skipped.
	 */
	private void choosePictureSize() {

		double ratio = previewAspectRatio;
		if (ratio == 0) {
			return;
		}
		
		final double minRatio = ratio - 0.01;
		final double maxRatio = ratio + 0.01;
		
		Camera.Parameters parameters = camera.getParameters();

		Camera.Size finalSize = null;
		long finalSurface = 0;
		for (Camera.Size size : parameters.getSupportedPictureSizes()) {
			double sizeRatio = size.width / (double) size.height;
			if (sizeRatio < minRatio || sizeRatio > maxRatio) {
				continue;
			}
			long surface = size.width * size.height;
			boolean replace;
			if (finalSize == null) {
				replace = true;
			} else {
				replace = (surface > finalSurface);
			}
			if (replace) {
				finalSize = size;
				finalSurface = surface;
			}
		}
		
		if (finalSize == null) {
			return;
		}

		parameters.setPictureSize(finalSize.width, finalSize.height);
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.w("UXFMECAM", "Cannot set picture size", e);
		}
	}
	
	protected void setPreviewDisplay(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fits the preview into block (the display size in pixels) and returns the view size to use,
	 * or null when no preview size shares an aspect ratio with a picture size. The block is
	 * swapped into the sensor's orientation when the sensor is a quarter turn from the display,
	 * sizes are compared there, and the result is swapped back. Also sets the display orientation
	 * and preview size, and records previewAspectRatio for startPreview.
	 */
	protected Point computePreviewSize(final Point block, int displayRotation) {

		computeDisplayRotation(displayRotation);
		camera.setDisplayOrientation(this.displayRotation);
		
		boolean changed = false;
		Point finalBlock = new Point(block); // In case we have to swap the aspect ratio
		if (displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) {
			if (cameraInfo.orientation == 90 || cameraInfo.orientation == 270) {
				finalBlock.set(block.y, block.x);
				changed = true;
			}
		} else {
			if (cameraInfo.orientation == 0 || cameraInfo.orientation == 180) {
				finalBlock.set(block.y, block.x);
				changed = true;
			}
		}

		Camera.Parameters parameters = camera.getParameters();
		// Ratios are matched with exact double equality, so only preview sizes whose width/height
		// exactly equals some picture size's ratio become candidates.
		final List<Double> supportedRatios = new ArrayList<Double>();
		for (Camera.Size size : parameters.getSupportedPictureSizes()) {
			final double aspectRatio = size.width / (double) size.height;
			if (!supportedRatios.contains(aspectRatio)) {
				supportedRatios.add(aspectRatio);
			}
		}
		
		Camera.Size finalSize = null;
		double finalAspectDiff = Double.POSITIVE_INFINITY, finalSurfaceRatio = 1;
		
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		final double blockRatio = finalBlock.x / (double) finalBlock.y;
		for (Camera.Size size : sizes) {
			
			final double aspectRatio = size.width / (double) size.height;
			final double aspectDiff = Math.abs(blockRatio - aspectRatio);
			final double surfaceRatio = ((double) finalBlock.x * (double) finalBlock.y) / ((double) size.width * (double) size.height);
			
			// surfaceRatio is block area over preview area; above 4 the preview is stretched over
			// more than four times its pixels. A closer ratio wins if that stretch is at most 4 or
			// smaller than the current one. An equal ratio wins if it is larger. A worse ratio
			// wins only if the current stretch exceeds 4 and this one is smaller.
			boolean replace = false;
			
			if (supportedRatios.contains(aspectRatio)) {
				if (finalSize == null) {
					replace = true;
				} else if (aspectDiff < finalAspectDiff) {
					if (surfaceRatio < finalSurfaceRatio || surfaceRatio <= 4.) {
						replace = true;
					}
				} else if (aspectDiff == finalAspectDiff) {
					replace = ((finalSize.width * finalSize.height) < (size.width * size.height));
				} else {
					if (finalSurfaceRatio > 4. && surfaceRatio < finalSurfaceRatio) {
						replace = true;
					}
				}
				if (replace) {
					finalSize = size;
					finalAspectDiff = aspectDiff;
					finalSurfaceRatio = surfaceRatio;
				}
			}
		}
		
		if (finalSize == null) {
			return null;
		}
		
		previewAspectRatio = finalSize.width / (double) finalSize.height;

		parameters.setPreviewSize(finalSize.width, finalSize.height);
		// This setParameters call is not caught, so a rejected preview size throws out of this
		// method.
		camera.setParameters(parameters);

		// Scales the preview to the block's width, and if that is too tall, to its height instead.
		// Example: block 1920x1080 and preview 1440x1080 give height floor(1080 * 1920 / 1440) =
		// 1440 > 1080, so height becomes 1080 and width floor(1440 * 1080 / 1080) = 1440; after
		// the swap back the view is 1080 by 1440.
		int scaledWidth, scaledHeight;
		scaledWidth = finalBlock.x;
		scaledHeight = (int) Math.floor(finalSize.height * (finalBlock.x / (double) finalSize.width));
		if (scaledHeight> finalBlock.y) {
			scaledHeight = finalBlock.y;
			scaledWidth = (int) Math.floor(finalSize.width * (finalBlock.y / (double) finalSize.height));
		}

		Point scaledBlock = new Point();
		if (changed) {
			scaledBlock.x = scaledHeight;
			scaledBlock.y = scaledWidth;
		} else {
			scaledBlock.x = scaledWidth;
			scaledBlock.y = scaledHeight;
		}
		
		return scaledBlock;
	}
	
	/**
	 * Opens the camera and prefers continuous-picture focus, otherwise auto. Flash, white balance
	 * and scene mode are set to auto where supported, and JPEG quality to 95. Each is applied by
	 * its own setParameters call, and failures are ignored.
	 */
	protected boolean configureCamera() {
		
		if (!openCamera()) {
			return false;
		}

		Camera.Parameters parameters = camera.getParameters();
		List<String> supportedFocusModes = parameters.getSupportedFocusModes();
		if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
		}
		// Read from the local parameters object, so it holds the requested mode even if the
		// setParameters call above threw.
		focusMode = parameters.getFocusMode();

		// Each setParameters call below sends the whole parameters object, including the settings
		// made by earlier steps.
		List<String> supportedFlashModes = parameters.getSupportedFlashModes();
		if (supportedFlashModes != null) {
			if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			}
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
			}
		}
		
		List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
		if (supportedWhiteBalance != null) {
			if (supportedWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
				parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			}
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
			}
		}
		
		List<String> supportedSceneModes = parameters.getSupportedSceneModes();
		if (supportedSceneModes != null) {
			if (supportedSceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
				parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
			}
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
			}
		}

		parameters.setJpegQuality(95);
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
		}
		
		return true;
	}
	
	/**
	 * Must follow computePreviewSize; without a recorded preview ratio, choosePictureSize returns
	 * early and the picture size stays at the camera's default.
	 */
	protected void startPreview() {
		choosePictureSize();
		state |= STATE_PREVIEWING;
		camera.startPreview();
	}
	
	protected void release() {
		if ((state & STATE_PREVIEWING) != 0) {
			state &= ~STATE_PREVIEWING;
			camera.stopPreview();
		}
		state = STATE_IDLE;
		
		if (camera != null) {
			camera.release();
			camera = null;
			cameraInfo = null;
		}
		
		// With the listener cleared, any focus or picture callback still pending after release
		// delivers nothing.
		listener = null;
	}
	
	protected void stopPreview() {
		if ((state & STATE_PREVIEWING) != 0) {
			state &= ~STATE_PREVIEWING;
			camera.stopPreview();
		}
	}
	
	/**
	 * Ignored while the capturing bit is set. The bit is cleared when the picture arrives or when
	 * takePicture throws.
	 */
	protected void takePicture() {

		if (camera == null) {
			return;
		}
		
		if ((state & STATE_CAPTURING) != 0) {
			return;
		}
		
		state |= STATE_CAPTURING;

		if (listener != null) {
			listener.onPictureStarted();
		}

		Camera.Parameters parameters = camera.getParameters();
		// Rounds orientation to the nearest multiple of 90: 100 becomes (145 / 90) * 90 = 90, 350
		// becomes 360, and anything from -45 to 44 becomes 0.
		int angle = (90 * ((orientation + 45) / 90));
		int rotation;
		// Back cameras add the device angle to the sensor orientation and front cameras subtract
		// it. Example: sensor 90 with angle 360 gives 450 % 360 = 90; a front sensor at 270 with
		// angle 90 gives 540 % 360 = 180.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
			rotation = cameraInfo.orientation + angle; 
		} else {
			rotation = cameraInfo.orientation - angle + 360;
		}
		parameters.setRotation(rotation % 360);
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.w("UXFMECAM", "Cannot set picture orientation", e);
		}

		try {
			// Only the JPEG callback is given; the raw and postview callbacks are null.
			camera.takePicture(new Camera.ShutterCallback() {

				@Override
				public void onShutter() { // noop
				}
			}, null, null, new Camera.PictureCallback() {

				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					// Cleared before the listener runs, so the listener can start another capture
					// from inside onPictureTaken2.
					state &= ~STATE_CAPTURING;
					if (listener != null) {
						listener.onPictureTaken2(data);
					}			

				}
			});
		} catch (Exception e) {
			Log.e("UXFMECAM", "Failed to take a picture", e);
			state &= ~STATE_CAPTURING;
		}
	}
	
	/**
	 * Focuses on rect (view pixels in a w by h view). Returns false when there is no camera, no
	 * running preview, a pending capture, or rejected focus parameters. When the device supports
	 * no focus areas, nothing is changed and true is still returned.
	 */
	protected boolean focusOnArea(RectF rect, int w, int h) {

		if (camera == null) {
			return false;
		}

		if ((state & STATE_PREVIEWING) == 0)	{
			return false;
		}
		
		if ((state & STATE_CAPTURING) != 0) {
			return false;
		}
		
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getMaxNumFocusAreas() > 0) {
			Rect frect = toFocusRect(rect, w, h);
			
			List<String> supportedFocusModes = parameters.getSupportedFocusModes();
			if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				// A focus request leaves the camera in auto mode; the mode chosen in
				// configureCamera is not restored here.
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			List<Camera.Area> areas = new ArrayList<Camera.Area>();
			// One area at the top weight of 1000, reused as the metering area where the device
			// supports metering areas.
			areas.add(new Camera.Area(frect, 1000));
			parameters.setFocusAreas(areas);
			if (parameters.getMaxNumMeteringAreas() > 0) {
				parameters.setMeteringAreas(areas);
			}
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				Log.w("UXFMECAM", "Cannot set focus area", e);
				if (listener != null) {
					listener.onAutoFocus2(false);
				}
				return false;
			}

			if (listener != null) {
				listener.onFocusAreaSet(rect);
			}			
			
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera camera) {
					if (listener != null) {
						listener.onAutoFocus2(success);
					}
				}

			});
		}
		return true;
	}
}
