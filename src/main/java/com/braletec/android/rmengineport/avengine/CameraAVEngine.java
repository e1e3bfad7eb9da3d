/*
 * Drives the device camera as a video source for native code. openURL opens the camera and
 * registers a surface callback, playAt starts the preview, getCapture takes a still,
 * startVideoRecording and stopVideoRecording record video, and close or destroy tear everything
 * down. All state lives in static fields; instances exist only to receive camera, recorder and
 * surface callbacks, which can arrive on other threads. Commands and callbacks record results as
 * type/value pairs in eventQueue under eventLock, and native code sees them only when run()
 * delivers them through onEvent; run() also starts any preview that was postponed until the
 * surface existed. While captureFileName is set, new captures and recordings are refused.
 */
package com.braletec.android.rmengineport.avengine;

import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.richmedia.VideoArea;
import com.braletec.android.rmengineport.basics.FileIO;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class CameraAVEngine implements android.hardware.Camera.ErrorCallback,
		android.media.MediaRecorder.OnErrorListener,
		android.media.MediaRecorder.OnInfoListener,
		android.view.SurfaceHolder.Callback,
		android.hardware.Camera.PictureCallback {

	/**
	 * Holds the last value that was also pushed as a type-0 event: 1 after openURL, 5 when the
	 * preview starts, 6 on suspend and 0 on close.
	 */
	private static int state;
	/**
	 * The identifier passed back with every onEvent call, set by construct.
	 */
	private static int cameraId;
	private static android.hardware.Camera camera;
	private static android.media.MediaRecorder mediaRecorder;
	private static final Object eventLock = new Object();
	/**
	 * Counts ints rather than events; each event takes two slots, so the count is always even.
	 */
	private static int eventCount;
	private static int eventCapacity = 8;
	/**
	 * Grows by 8 ints whenever it is full, and is emptied by run() or destroy().
	 */
	private static int[] eventQueue = new int[eventCapacity];
	private static android.hardware.Camera.Parameters cameraParameters;
	private static boolean suspended;
	/**
	 * The shared receiver for camera errors, recorder errors and info, and picture data.
	 */
	private static final CameraAVEngine callbackInstance = new CameraAVEngine();
	private static String captureFileName;
	private static long recordingStartTime = 0;
	private static long lastCheckTime = 0;
	/**
	 * Holds the Surface.ROTATION_* value (0 to 3) read in openCamera, which sets the order of the
	 * frame size and the recording orientation hint.
	 */
	private static int displayRotation = 0;
	private static int profileQuality = 1;
	private static int cameraIndex = 0;
	private static Class<?> camcorderProfileClass = null;
	/**
	 * openCamera sets this on SDK 8 and above; when it is non-null, startVideoRecording takes
	 * format, size, rates and codecs from it.
	 */
	private static Object camcorderProfile = null;
	/**
	 * A separate instance is registered on the surface holder so that close can remove it.
	 */
	private static CameraAVEngine holderCallback;
	public static boolean surfaceReady;
	/**
	 * Set when a preview has to wait for the surface; run() starts it later.
	 */
	private static boolean previewPending;

	public static native void onEvent(int cId, int type, int value);

	public static int getState() {
		return state;
	}

	private static void pushEvent(int type, int value) {
		synchronized (eventLock) {
			int newSize = eventCount + 1;
			// Capacity and count are both even, so growing when the count reaches capacity always
			// leaves room for both ints; at 8 ints, a push moves the queue to 16 and copies the
			// old 8.
			if (newSize > eventCapacity) {
				int[] oldEventQueue = eventQueue;
				eventCapacity += 8;
				eventQueue = new int[eventCapacity];
				System.arraycopy(oldEventQueue, 0, eventQueue, 0,
						eventCapacity - 8);
			}
			eventQueue[eventCount++] = type;
			eventQueue[eventCount++] = value;
		}
	}

	/**
	 * Open the camera and apply the preview size and the display orientation
	 */
	private static void openCamera() {
		camera = android.hardware.Camera.open();
		boolean autoSize = true;
		int width = 640, height = 480;
		// On SDK 8 and above the size is the CamcorderProfile video frame size for profileQuality,
		// on SDK 5 to 7 it is the largest supported picture size by area, and older SDKs keep the
		// camera defaults.
		if (AppConfig.sdkVersion >= 8) {
			// take the recommended default size
			try {
				camcorderProfileClass = Class
						.forName("android.media.CamcorderProfile");
				camcorderProfile = camcorderProfileClass
						.getMethod("get", new Class[] { Integer.TYPE }).invoke(
								camcorderProfileClass, profileQuality);
				width = camcorderProfileClass.getField("videoFrameWidth")
						.getInt(camcorderProfile);
				height = camcorderProfileClass.getField("videoFrameHeight")
						.getInt(camcorderProfile);
			} catch (Exception e) {
				// Without a profile, startVideoRecording falls back to 3GPP with the default
				// encoders.
				camcorderProfileClass = null;
				camcorderProfile = null;
				autoSize = false;
			}
		} else {
			if (AppConfig.sdkVersion >= 5) {
				// take the biggest size
				List<android.hardware.Camera.Size> cSizes = null;
				try {
					cSizes = (List<android.hardware.Camera.Size>) Class
							.forName("android.hardware.Camera$Parameters")
							.getMethod("getSupportedPictureSizes",
									new Class[] {}).invoke(
									camera.getParameters());
				} catch (Exception e) {
				}
				if (cSizes == null) {
					autoSize = false;
				} else {
					int iMax = 0;
					for (int i = 0; i < cSizes.size(); i++) {
						if (cSizes.get(i).width * cSizes.get(i).height > cSizes
								.get(iMax).width * cSizes.get(iMax).height) {
							iMax = i;
						}
					}
					width = cSizes.get(iMax).width;
					height = cSizes.get(iMax).height;
				}
			} else {
				// let the default applies
				autoSize = false;
			}
		}
		// Preview and picture get the same size; if the camera rejects these parameters, the
		// earlier ones stay.
		if (autoSize) {
			try {
				android.hardware.Camera.Parameters cp = camera.getParameters();
				cp.setPreviewSize(width, height);
				cp.setPictureSize(width, height);
				camera.setParameters(cp);
			} catch (Exception e) {
				// ignore
			}
		}
		// apply the orientation
		int degrees = 0;
		android.view.Display display = AppConfig.host.activity
				.getWindowManager().getDefaultDisplay();
		try {
			displayRotation = display.getRotation(); 
			switch (displayRotation) {
			case android.view.Surface.ROTATION_0:
				degrees = 0;
				break;
			case android.view.Surface.ROTATION_90:
				degrees = 90;
				break;
			case android.view.Surface.ROTATION_180:
				degrees = 180;
				break;
			case android.view.Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
				break;
			}

			// 90 is assumed when CameraInfo is not available, below SDK 9.
			int rotation = 90;
			if (AppConfig.sdkVersion >= 9) {
				Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
				Class<?> cameraClass = Class.forName("android.hardware.Camera");

			    Object cameraInfo = cameraInfoClass.newInstance();	
			    cameraClass
			    	.getMethod("getCameraInfo", new Class[] {
			    			Integer.TYPE, cameraInfoClass } )
			    	.invoke(cameraClass, cameraIndex, cameraInfo );

			    rotation = cameraInfoClass.getField("orientation").getInt(cameraInfo);
			}
			// Adding 360 keeps the result non-negative: a camera at 90 with the display at
			// ROTATION_270 gives (90 - 270 + 360) % 360 = 180, and at ROTATION_90 it gives 0.
			int result = (rotation - degrees + 360) % 360;
			camera.getClass().getMethod("setDisplayOrientation", new Class[] { Integer.TYPE }).invoke(camera, result);
		} catch (Exception e) {
			// orientation not supported --> keep default
			displayRotation = 0; 		
		}
		// Errors go to the shared instance, which resets the capture state and pushes an error
		// event.
		camera.setErrorCallback(callbackInstance);
	}

	/**
	 * Stop the preview and release the camera
	 */
	private static void releaseCamera() {
		if (null != camera) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Release the camera; remember the camera parameters
	 */
	public static void allSuspend() {
		// Any recording is stopped first, which reopens the camera; that camera's parameters are
		// then saved for allResume.
		stopVideoRecording();
		if (camera != null) {
			cameraParameters = camera.getParameters();
		} else {
			// With no camera there is nothing to restore, so suspended stays false and no event is
			// pushed.
			return;
		}
		releaseCamera();
		suspended = true;
		state = 6;
		pushEvent(0, 6);
	}

	/**
	 * Re-create and re-open the camera, and restore the parameters from before
	 * suspend
	 */
	public static void allResume() {
		if (suspended) {
			try {
				openCamera();
				playAt(-1);
				// Parameters are restored after the preview request, so a preview postponed by
				// playAt still uses them when run() starts it.
				camera.setParameters(cameraParameters);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Complete release of the engine: closes it if needed and drops the
	 * pending events
	 */
	public static void destroy() {
		if (0 != state) {
			close();
		}
		// Clearing the queue after close also throws away the state event that close just pushed,
		// so native code gets no final notification.
		synchronized (eventLock) {
			eventCount = 0;
		}
	}

	public static void close() {
		stopVideoRecording();
		releaseCamera();
		// The surface callback is removed and every flag is cleared, so a later openURL starts
		// from a fresh state.
		AppConfig.surfaceHolder.removeCallback(holderCallback);
		VideoArea.onVideoOutputStop((byte) 3);
		previewPending = false;
		suspended = false;
		captureFileName = null;
		surfaceReady = false;
		state = 0;
		pushEvent(0, 0);
	}
	
	/**
	 * Constructor
	 * 
	 * @param cId
	 *            this engine's identifier, for callbacks
	 */
	public static void construct(int cId) {
		cameraId = cId;
	}

	public static long getRecordingDuration() {
		long duration = 0;
		if (null != mediaRecorder) {
			long now = System.currentTimeMillis();
			lastCheckTime = now;
			// Returns milliseconds since recording started: -1 if the clock went back, capped at
			// Integer.MAX_VALUE, and 0 when no recorder exists.
			if (now < recordingStartTime) {
				duration = -1;
			} else {
				duration = (now - recordingStartTime);
				if (duration > Integer.MAX_VALUE) {
					duration = Integer.MAX_VALUE;
				}
			}
		}
		return duration;
	}
	
	public static int[] getVideoFrameSize() {
		if (null != camera) {
			android.hardware.Camera.Parameters cp = camera.getParameters();
			// Rotation 0 or 2 reports height first, so a 640x480 preview gives {480, 640};
			// rotation 1 or 3 keeps {640, 480}, and with no camera the result is null.
			if ((displayRotation == 0) || (displayRotation == 2)) {
				// width and height of the preview are swapped
				int[] dims = { cp.getPreviewSize().height, cp.getPreviewSize().width };
				return dims;
			}
			else if ((displayRotation == 1) || (displayRotation == 3)) {
				int[] dims = { cp.getPreviewSize().width, cp.getPreviewSize().height };
				return dims;
			}
		}
		return null;
	}
	
	public static int setVideoOutputParams(int oX, int oY, int w, int h, int cW, int cH, int a) {
		VideoArea.onVideoDisplayUpdate((byte) 3, oX, oY, w, h, cW, cH, a);
		return 0;
	}

	/**
	 * Listener for onError(MediaRecorder,int,int) (called from CameraAPI
	 * thread)
	 */
	@Override
	public void onError(android.media.MediaRecorder mr, int what, int extra) {
		resetCaptureState();
		pushEvent(1, 19);
	}

	/**
	 * Listener for onError(int,Camera) (called from CameraAPI thread)
	 */
	@Override
	public void onError(int error, android.hardware.Camera c) {
		resetCaptureState();
		pushEvent(1, 4);
	}

	/**
	 * Listener for onInfo(MediaRecorder,int,int) (called from CameraAPI
	 * thread)
	 */
	@Override
	public void onInfo(android.media.MediaRecorder mr, int what, int extra) {
		// Reaching a limit ends the recording normally and keeps the file; any other info code is
		// handled like a recorder error.
		if (what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
			what == android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			stopVideoRecording();
		} else {
			resetCaptureState();
			pushEvent(1, 19);
		}
	}

	/**
	 * Listener for onPictureTaken(byte[],Camera) (called from CameraAPI
	 * thread)
	 */
	@Override
	public void onPictureTaken(byte[] data, android.hardware.Camera c)	{
		synchronized (eventLock) {
			// A null name means the capture state was cleared in the meantime, so the picture data
			// is dropped.
			if (null == captureFileName) {
				return;
			}
			// After success the name stays set so getCaptureFileName can hand it out; until then,
			// new captures are refused.
			if (FileIO.writeFile(captureFileName, data)) {
				pushEvent(10, 0);
			} else {
				pushEvent(1, 19);
			}
		}
		try {
			// The camera stops its preview after taking a picture, so the preview is restarted
			// here.
			c.startPreview();
		} catch (Throwable t)	{
			// ignore failures to restart the preview
			return;
		}
	}

	/**
	 * Listener for surfaceCreated(SurfaceHolder) (called from MainActivity
	 * thread)
	 */
	@Override
	public void surfaceCreated(android.view.SurfaceHolder sh) {
		surfaceReady = true;
		// If the preview was running, the new surface needs the preview bound to it again, and
		// run() does that.
		if (5 == state)	{
			previewPending = true;
		}
	}

	/**
	 * Listener for surfaceDestroyed(SurfaceHolder) (called from MainActivity
	 * thread)
	 */
	@Override
	public void surfaceDestroyed(android.view.SurfaceHolder sh)	{
		surfaceReady = false;
	}

	/**
	 * Listener for surfaceChanged(SurfaceHolder,int,int,int) (called from
	 * MainActivity thread)
	 */
	@Override
	public void surfaceChanged(android.view.SurfaceHolder sh, int format,
			int width, int height) {
		surfaceReady = true;
	}

	/**
	 * Open the camera and register the surface callback, unless the camera is
	 * already open
	 * 
	 * @param urlStr
	 *            not used
	 * @return 0 if the command was accepted
	 */
	public static int openURL(String urlStr) {
		// Returns 1 if the video area cannot be prepared, 2 if opening the camera throws, and 0
		// otherwise, including when the camera is already open.
		if (null == camera)	{
			if (!VideoArea.finalizeVideoArea((byte) 3)) {
				return 1;
			}
			try	{
				openCamera();
			} catch (Exception e) {
				VideoArea.onVideoOutputStop((byte) 3);
				return 2;
			}
			holderCallback = new CameraAVEngine();
			// surfaceReady is set to true before the callback is registered, so playAt binds the
			// preview at once instead of postponing it.
			surfaceReady = true;
			AppConfig.surfaceHolder.addCallback(holderCallback);
			state = 1;
			pushEvent(0, 1);
		}
		return 0;
	}

	/**
	 * this method runs all pending callbacks
	 */
	public static void run() {
		try {
			synchronized (eventLock) {
				// Pairs are delivered in the order they were pushed, while eventLock is held, so
				// callbacks on other threads wait until delivery ends.
				for (int i = 0; i < eventCount / 2; i++) {
					onEvent(cameraId, eventQueue[i * 2], eventQueue[(i * 2) + 1]);
				}
				eventCount = 0;
			}
			// A postponed preview starts only once the surface exists; starting it pushes a state
			// event that the next run() delivers.
			if (previewPending && surfaceReady) {
				// restart the preview that was postponed
				camera.stopPreview();
				camera.setPreviewDisplay(AppConfig.surfaceHolder);
				camera.startPreview();
				state = 5;
				pushEvent(0, 5);
				previewPending = false;
			}
		} catch (Throwable t) {
			// ignore
		}
	}

	/**
	 * nTime is not used; the result is 2 without a camera and 0 otherwise, even when the preview
	 * is only postponed or fails to start.
	 */
	public static int playAt(int nTime) {
		if (null != camera) {
			try {
				if (!surfaceReady) {
					// surface not ready yet: start the preview later in run()
					previewPending = true;
				} else {
					camera.setPreviewDisplay(AppConfig.surfaceHolder);
					camera.startPreview();
					state = 5;
					pushEvent(0, 5);
				}
			} catch (Throwable t)	{
				// ignore
			}
			return 0;
		}
		return 2;
	}

	/**
	 * Take a picture into a new image file
	 * 
	 * @return 0 if the capture was started, 19 if busy or no camera
	 */
	public static int getCapture() {
		if ((null != camera) && surfaceReady) {
			synchronized (eventLock) {
				// Reserving the name under the lock makes a second capture, or one during a
				// recording, return 19.
				if (null != captureFileName) {
					return 19;
				}
				// The name is the image location plus the current time in milliseconds plus .jpg.
				captureFileName = FileIO.getLocationFromType("image")
						+ System.currentTimeMillis() + ".jpg";
			}
			// asynchronous call
			camera.takePicture(null, null, callbackInstance);
			return 0;
		} else {
			return 19;
		}
	}

	public static String getCaptureFileName() {
		String fileName = null;
		synchronized (eventLock) {
			// Reading the name clears it, which frees the engine for the next capture or
			// recording; an onPictureTaken that arrives afterwards drops its data.
			fileName = captureFileName;
			captureFileName = null;
		}
		return fileName;
	}

	/**
	 * Cleanup after a failure: drops the reserved file name, releases any recorder and zeroes the
	 * recording times.
	 */
	private void resetCaptureState() {
		synchronized (eventLock) {
			captureFileName = null;
		}
		releaseRecorder();
		recordingStartTime = 0;
		lastCheckTime = 0;
	}

	public static int startVideoRecording() {
		if ((null != camera) && surfaceReady) {
			synchronized (eventLock) {
				if (null != captureFileName) {
					return 19;
				}
			}
			try {
				mediaRecorder = new android.media.MediaRecorder();
				mediaRecorder.setOnErrorListener(callbackInstance);
				mediaRecorder.setOnInfoListener(callbackInstance);
				
				// MediaRecorder needs its sources set before the output format, the format before
				// size, rates and encoders, and the output file before prepare(), so these steps
				// keep that order.
				mediaRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
				mediaRecorder.setVideoSource(android.media.MediaRecorder.VideoSource.CAMERA);
				int audioCodec = android.media.MediaRecorder.AudioEncoder.AMR_NB;
				int videoCodec = android.media.MediaRecorder.VideoEncoder.MPEG_4_SP;

				// With a profile, its format, size, frame rate, bit rates, sample rate, channel
				// count and codecs replace the 3GPP, AMR-NB and MPEG-4 SP defaults.
				if ((AppConfig.sdkVersion >= 8) && (null != camcorderProfileClass) && (null != camcorderProfile)) {
					Field fileFormatField = camcorderProfileClass.getField("fileFormat");
					mediaRecorder.setOutputFormat(fileFormatField.getInt(camcorderProfile));

					int width = camcorderProfileClass.getField("videoFrameWidth").getInt(camcorderProfile);		
					int height = camcorderProfileClass.getField("videoFrameHeight").getInt(camcorderProfile);		
					mediaRecorder.getClass()
						.getMethod("setVideoSize", new Class[] { Integer.TYPE, Integer.TYPE } )
						.invoke(mediaRecorder, width, height );

					Field videoFrameRateField = camcorderProfileClass.getField("videoFrameRate");
					mediaRecorder.getClass()
						.getMethod("setVideoFrameRate", new Class[] { Integer.TYPE } ).
						invoke(mediaRecorder, videoFrameRateField.getInt(camcorderProfile) );

					Field videoBitRateField = camcorderProfileClass.getField("videoBitRate");
					mediaRecorder.getClass()
						.getMethod("setVideoEncodingBitRate", new Class[] { Integer.TYPE } )
						.invoke(mediaRecorder, videoBitRateField.getInt(camcorderProfile) );
					
					Field audioBitRateField = camcorderProfileClass.getField("audioBitRate");
					mediaRecorder.getClass()
						.getMethod("setAudioEncodingBitRate", new Class[] { Integer.TYPE } )
						.invoke(mediaRecorder, audioBitRateField.getInt(camcorderProfile) );

					Field audioSampleRateField = camcorderProfileClass.getField("audioSampleRate");
					mediaRecorder.getClass()
						.getMethod("setAudioSamplingRate", new Class[] { Integer.TYPE } )
						.invoke(mediaRecorder, audioSampleRateField.getInt(camcorderProfile) );
					
					Field audioChannelsField = camcorderProfileClass.getField("audioChannels");
					mediaRecorder.getClass()
						.getMethod("setAudioChannels", new Class[] { Integer.TYPE } )
						.invoke(mediaRecorder, audioChannelsField.getInt(camcorderProfile) );
					
					Field audioCodecField = camcorderProfileClass.getField("audioCodec");
					audioCodec = audioCodecField.getInt(camcorderProfile);

					Field videoCodecField = camcorderProfileClass.getField("videoCodec");
					videoCodec = videoCodecField.getInt(camcorderProfile);

				}
				else	{
					mediaRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.THREE_GPP);
				}
				mediaRecorder.setAudioEncoder(audioCodec);
				mediaRecorder.setVideoEncoder(videoCodec);
				
				synchronized (eventLock) {
					// Setting the name here also marks the engine busy, so getCapture is refused
					// while recording.
					captureFileName = FileIO.getLocationFromType("video")
							+ System.currentTimeMillis() + ".3gp";
					mediaRecorder.setOutputFile(captureFileName);
				}
				
				// no duration or file size limit
				mediaRecorder.setMaxDuration(-1);
				mediaRecorder.setMaxFileSize(-1);
				mediaRecorder.setPreviewDisplay(AppConfig.surfaceHolder
						.getSurface());

				// The camera is released so the recorder can open it itself, and
				// stopVideoRecording reopens it afterwards.
				releaseCamera();

				// apply the orientation in recorded video
				if (AppConfig.sdkVersion >= 9) {
					Method setRotationMethod = mediaRecorder.getClass()
							.getMethod("setOrientationHint",
									new Class[] { int.class });
					// The hint follows the display rotation: 0 gives 90 degrees, 1 gives 0, 2
					// gives 270 and 3 gives 180.
					if (displayRotation == 0) {
						setRotationMethod.invoke(mediaRecorder,
								new Object[] { 90 });
					} else if (displayRotation == 1) {
						setRotationMethod.invoke(mediaRecorder,
								new Object[] { 0 });
					} else if (displayRotation == 2) {
						setRotationMethod.invoke(mediaRecorder,
								new Object[] { 270 });
					} else if (displayRotation == 3) {
						setRotationMethod.invoke(mediaRecorder,
								new Object[] { 180 });
					}
				}

				mediaRecorder.prepare();
				mediaRecorder.start();
				// getRecordingDuration measures from this start time.
				recordingStartTime = System.currentTimeMillis();
				lastCheckTime = 0;
				pushEvent(11, 0);
				return 0;
			} catch (Exception e) {
				// Any setup failure clears the reserved name and the recorder before 19 is
				// returned.
				callbackInstance.resetCaptureState();
				// The camera may already be released for the recorder; it is reopened as after a
				// recording.
				if (null == camera) {
					reopenCamera();
				}
				return 19;
			}
		} else {
			return 19;
		}
	}

	public static int stopVideoRecording() {
		if (null != mediaRecorder) {
			// stop() throws when no data was recorded yet, as right after start; the recording
			// then failed.
			boolean recorded = true;
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				recorded = false;
			}
			if (null != mediaRecorder)
				mediaRecorder.release();
			mediaRecorder = null;
			recordingStartTime = 0;
			lastCheckTime = 0;
			// On success the file name stays set for getCaptureFileName; on failure it is cleared
			// and an error event is pushed instead.
			if (recorded) {
				pushEvent(10, 0);
			} else {
				callbackInstance.resetCaptureState();
				pushEvent(1, 19);
			}
			// The camera was released when recording began, so it is reopened.
			reopenCamera();
			return 0;
		} else {
			// 19 means no recording was in progress.
			return 19;
		}
	}

	/**
	 * Reopens the camera released for the recorder and restarts its preview; failures are ignored.
	 */
	private static void reopenCamera() {
		try {
			openCamera();
			playAt(-1);
		} catch (Exception e) {
		}
	}

	private static void releaseRecorder() {
		if (null != mediaRecorder) {
			// reset() stops any recording still in progress before release() frees the recorder.
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

}
