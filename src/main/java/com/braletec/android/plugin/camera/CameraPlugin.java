/*
 * Web-command bridge that takes one photo per "capture" command and returns its bytes to the
 * page's callbacks. onWebCommand stores the callback names and the saveToGallery option and
 * requests permissions. launchCamera then starts either an external camera that writes a file in
 * the public Pictures directory, or CameraActivity, which writes into InMemoryFileProvider.
 * onActivityResult for request code 5 hands the uri to ImageLoader, and onLoaded or
 * sendResultError reports back and calls resetParams. While successCallback is non-null a capture
 * is pending, and new commands are refused until resetParams clears it.
 */
package com.braletec.android.plugin.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.plugin.PluginBase;
import app.plugin.PluginHost;

import com.braletec.android.richmedia.AppConfig;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraPlugin extends PluginBase implements ImageLoader.LoadCallback {

	private PluginHost host;

	private Uri outputUri;
	private File photoFile;

	private String successCallback;
	private String errorCallback;

	private int callbackId;
	private ImageLoader cameraCapture;
	private boolean saveToGallery;

	/**
	 * Runs only after permissions are granted. It sets outputUri, and in the gallery case
	 * photoFile, which onActivityResult and deliverResult read later.
	 */
	private void launchCamera() {
		Activity activity = host.getActivity();

		// Try to launch external camera
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		if(saveToGallery) {
			// Create output file in the public pictures directory
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			try {
				if(!dir.exists())
					dir.mkdirs();
			} catch(SecurityException e) {
				e.printStackTrace();
				sendResultError("AccessDenied");
				return;
			}
			// Build output uri from photo file
			photoFile = new File(dir, System.currentTimeMillis() + ".jpg");
			// getUriForFile throws IllegalArgumentException unless a FileProvider with this
			// authority covers the Pictures directory.
			outputUri = FileProvider.getUriForFile(
					activity,
					activity.getPackageName() + ".fileprovider",
					photoFile);
			// Each camera app that resolves the intent gets an explicit read and write grant on
			// the FileProvider uri; resetParams revokes these grants.
			for(ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
				activity.grantUriPermission(info.activityInfo.packageName, outputUri,
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} else {
			// Try to launch built-in camera and build temp. output uri
			intent.setClass(host.getContext(), CameraActivity.class);
			// A fixed name, so every built-in capture reuses one in-memory entry;
			// InMemoryFileProvider.openFile replaces any earlier bytes under that path.
			outputUri = InMemoryFileProvider.buildUri(activity.getApplicationContext(), "captured.jpg");
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
		try {
			// onActivityResult filters on request code 5. Any launch failure is reported as
			// "NoCamera".
			activity.startActivityForResult(intent, 5);
		} catch(Exception e) {
			e.printStackTrace();
			// No camera available or it cannot save the image to the given path
			sendResultError("NoCamera");
		}
	}

	/**
	 * In the gallery case, the bytes are read through a file uri to photoFile instead of the
	 * FileProvider uri given to the camera. The bytes arrive asynchronously in onLoaded, and
	 * cameraCapture is kept so that onDestroy can cancel the load.
	 */
	private void deliverResult() {
		// Load the image as a byte array and feed back to the app
		cameraCapture = new ImageLoader();

		// Use photo file as output uri if it exists
		Uri uri;
		if(saveToGallery && photoFile != null) {
			uri = Uri.fromFile(photoFile);
		} else {
			uri = outputUri;
		}

		cameraCapture.load(host.getActivity(), uri, this);
	}

	/**
	 * Grants are revoked only in the gallery case, the only case that made them. Clearing
	 * successCallback ends the pending state that onWebCommand checks; callbackId is left for the
	 * next command to overwrite.
	 */
	private void resetParams() {
		if(outputUri != null && saveToGallery) {
			host.getActivity().revokeUriPermission(outputUri,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		outputUri = null;
		photoFile = null;
		successCallback = null;
		errorCallback = null;
		saveToGallery = false;
	}

	/**
	 * A null errorMsg sends the empty object "{}". resetParams runs even when no error callback
	 * was given.
	 */
	private void sendResultError(String errorMsg) {
		if(errorCallback != null) {
			// Should never throw an exception
			JSONObject obj = new JSONObject();
			try {
				if(errorMsg != null) {
					obj.put("errorMsg", errorMsg);
				}
			} catch(JSONException e) {
			}
			String jsonStr = obj.toString();
			callWebCommandCallback(callbackId, errorCallback, jsonStr);
		}
		resetParams();
	}

	/**
	 * names and values pair by index. A gallery capture sends data as the bytes and url as
	 * photoFile's absolute path; a built-in capture sends data alone. Null bytes, or a callback
	 * call that returns false, fall through to an error with no message.
	 */
	@Override
	public void onLoaded(byte[] data) {
		if(data != null) {
			cameraCapture = null;
			boolean withUrl = saveToGallery;
			Object[] values = new Object[withUrl ? 2 : 1];
			String[] names;
			if(withUrl) {
				names = new String[]{"data", "url"};
				values[1] = photoFile.getAbsolutePath();
			} else {
				names = new String[]{"data"};
			}
			String callback = successCallback;
			if(callback == null) {
				return;
			}
			values[0] = data;
			if(callWebCommandCallbackWithParams(callbackId, callback, names, values)) {
				resetParams();
				return;
			}
		}
		sendResultError(null);
	}

	/**
	 * The media scan makes the saved gallery file visible to other apps before its bytes are
	 * loaded. Result codes other than OK and CANCELED, such as the 2 or 3 set by CameraActivity,
	 * report an error with no message.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 5) {
			if(resultCode == Activity.RESULT_OK) {
				// Scan saved media
				if(saveToGallery) {
					if(photoFile != null) {
						MediaScannerConnection.scanFile(host.getContext(),
								new String[]{photoFile.toString()}, null, null);
					}
				}
				deliverResult();
			} else if(resultCode == Activity.RESULT_CANCELED) {
				sendResultError("UserCancelled");
			} else {
				sendResultError(null);
			}
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public boolean onCreate(PluginHost host) {
		this.host = host;
		return true;
	}

	/**
	 * Cancels a pending load. For a built-in capture that still holds outputUri, it asks
	 * InMemoryFileProvider to drop the buffered bytes; gallery files stay in place.
	 */
	@Override
	public void onDestroy() {
		if(cameraCapture != null) {
			cameraCapture.cancel();
			cameraCapture = null;
		}
		// Delete capture image only if it is not in shared media and
		// was kept in memory
		if(outputUri != null && !saveToGallery) {
			ContentResolver resolver = host.getActivity().getContentResolver();
			resolver.delete(outputUri, null, null);
		}
		host = null;
	}

	@Override
	public void onPause() {
	}

	@Override
	public boolean onPushNotificationMessage(Context context, Map<String, String> message, int situation) {
		return false;
	}

	@Override
	public boolean onRMECommand(String cmdName, Hashtable<String, String> params) {
		return false;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onWebCommand(int callbackId, String commandName, String commandParams) {
		JSONObject params;
		try {
			// Malformed JSON is only logged, since the callback names are inside that JSON.
			params = new JSONObject(commandParams);
		} catch(JSONException e) {
			Log.e("UXFMECAM", "Invalid Web Command");
			return;
		}
		// The refused command gets its own onError callback with no arguments under its own
		// callbackId; the pending capture is left untouched.
		if(successCallback != null) {
			// A capture is already pending
			String errCallback = PluginBase.getJSONStringValue(params, "onError");
			if(errCallback != null) {
				callWebCommandCallback(callbackId, errCallback, null);
			}
			return;
		}
		this.callbackId = callbackId;
		errorCallback = getJSONStringValue(params, "onError");
		successCallback = getJSONStringValue(params, "onSuccess");
		// Parse options
		JSONObject options = getJSONObjectValue(params, "options");
		// Without options, saveToGallery stays false, the value resetParams leaves.
		if(options != null) {
			saveToGallery = getJSONBoolValue(options, "saveToGallery", false);
		}
		if("capture".equals(commandName)) {
			String[] permissions = saveToGallery ? new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE} :
					new String[]{Manifest.permission.CAMERA};
			if(AppConfig.sdkVersion >= 33) {
				// From API level 33 media permissions are requested instead of storage access
				permissions = saveToGallery ? new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
						Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO} :
						new String[]{Manifest.permission.CAMERA};
			}
			// A denial reports "UserDenied" when the user answered the request and "AccessDenied"
			// otherwise; a grant launches the camera.
			host.requestPermissions(new PluginHost.ResultCallback() {
				@Override
				public void onPermissionResult(boolean permissionGranted, boolean userChoice) {
					if(!permissionGranted)
						sendResultError(userChoice ? "UserDenied" : "AccessDenied");
					else
						launchCamera();
				}
			}, permissions);
		} else {
			// Any other command name is reported as an error with no message, and the stored state
			// is reset.
			Log.e("UXFMECAM", "Unknown command " + commandName);
			sendResultError(null);
		}
	}

	@Override
	public String getFeature() {
		return "CAMERA";
	}

	@Override
	public boolean shouldShowPushNotification() {return false;}
}
