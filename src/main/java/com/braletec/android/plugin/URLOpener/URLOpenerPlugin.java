package com.braletec.android.plugin.URLOpener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import app.plugin.PluginBase;
import app.plugin.PluginHost;

import com.braletec.android.richmedia.AppConfig;
import com.uscc.myaccount.R;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class URLOpenerPlugin extends PluginBase {

    /**
     * Id of the command whose reply is pending; success and error callbacks are sent with it.
     */
    int commandId;
    private String successCallback = null;
    private String errorCallback = null;

    /**
     * Set in onCreate and cleared in onDestroy; URL opening reads the context and activity from
     * it.
     */
    private PluginHost host = null;

    private void openAppSettings() {
        try {
            Context appContext = AppConfig.app.appContext;
            // getPackageInfo throws when the package is not found, which lands in the catch below
            // as "PackageNameNotFound".
            String packageName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).packageName;
            Intent intent = new Intent();
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
            intent.putExtra("android.provider.extra.CHANNEL_ID", appContext.getString(R.string.stz_default_notif_channel_id));
            // The catch also covers failure to start the settings screen, which is reported with
            // the same code.
            AppConfig.app.currentActivity.startActivity(intent);
            callWebCommandCallback(commandId, successCallback, null);
            resetParams();
        }
        catch (Exception e) {
            // senderror
            sendError(errorCallback, "PackageNameNotFound");
            return;
        }
    }

    /**
     * Sends {"errorMsg": errorMsg} to the page. With no error callback nothing is sent; the pending
     * state is cleared either way.
     */
    private void sendError(String _errorCallback, String errorMsg) {
        if (_errorCallback != null) {
            JSONObject o = new JSONObject();
            // A null errorMsg sends an empty object, "{}".
            if (errorMsg != null) {
                try {
                    o.put("errorMsg", errorMsg);
                } catch (JSONException e) {
                }
            }
            String szJSON = o.toString();
            callWebCommandCallback(commandId, _errorCallback, szJSON);
        }
        resetParams();
    }

    private void resetParams() {
        successCallback = null;
        errorCallback = null;
    }

    @Override
    public String getFeature() {
        return "WAP";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public boolean onCreate(PluginHost pluginHost) {
        host = pluginHost;
        return true;
    }

    @Override
    public void onDestroy() {
        // clear resources
        host = null;
    }

    @Override
    public void onPause() {
    }

    @Override
    public boolean onPushNotificationMessage(Context context, Map<String, String> data, int nNotifId) {
        // we don't need these
        return false;
    }

    @Override
    public boolean onRMECommand(String command, Hashtable<String, String> attributes) {
        // we don't handle any RMECommand
        return false;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onWebCommand(int nCbId, String command, String szJSonParameters) {
        JSONObject parameters = null;
        try {
            parameters = new JSONObject(szJSonParameters);
        } catch (JSONException e) {
            // Unparsable parameters get no reply, and any pending command's state is left
            // unchanged.
            Log.e("UXFMEUO", "Invalid Web Command");
            return;
        }
        // A non-null success callback marks a command in flight. The new command is refused
        // through its own onError, with the new id and no payload, and the stored state is kept.
        if (successCallback != null) {
            String _errorCallback = getJSONStringValue(parameters,"onError");
            if (_errorCallback != null) {
                callWebCommandCallback(nCbId, _errorCallback, null);
            }
            // other method call is currently in progress
            return;
        }
        commandId = nCbId;
        // client parameters
        errorCallback = getJSONStringValue(parameters,"onError");
        successCallback = getJSONStringValue(parameters,"onSuccess");
        String _url = getJSONStringValue(parameters, "url");
        // The callback names are stored before this branch, so openAppSettings replies through
        // them; url is ignored for this command.
        if (command.equals("openAppSettings")) {
            openAppSettings();
            return;
        }
        // URL
        if (!URLUtil.isValidUrl((_url))) {
            // send error
            sendError(errorCallback, "InvalidRequest");
            return;
        }
        try {
            Uri uri = Uri.parse(_url);
            Intent intent;
            if (_url.startsWith("file:///")) {
                if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
                    // FileProvider throws for a path outside its configured roots, which the catch
                    // reports as "DirectoryNotExposed"; any other exception in this block gets the
                    // same code.
                    uri = FileProvider.getUriForFile(
                            host.getContextWrapper(),
                            host.getContextWrapper().getPackageName() + ".fileprovider",
                            new File(uri.getPath()));
                }
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets the
                // receiving app open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String extension = MimeTypeMap.getFileExtensionFromUrl(_url);
                if (extension != null) {
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // The URI is attached together with the type, and only when the extension maps
                    // to a known MIME type.
                    if (mimeType != null) {
                        intent.setDataAndType(uri, mimeType);
                    }
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            // Without an activity the start goes through a plain context, which needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (host.getActivity() == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // When no installed app can handle the intent, nothing is started and the page gets
            // "NoHandler".
            if (intent.resolveActivity(host.getContextWrapper().getPackageManager()) != null) {
                host.getContextWrapper().startActivity(intent);
                callWebCommandCallback(commandId, successCallback, null);
                resetParams();
            } else {
                sendError(errorCallback, "NoHandler");
            }
        } catch (Exception e) {
            // senderror
            sendError(errorCallback, "DirectoryNotExposed");
            return;
        }
    }

    @Override
    public boolean shouldShowPushNotification() {
        return false;
    }
}
