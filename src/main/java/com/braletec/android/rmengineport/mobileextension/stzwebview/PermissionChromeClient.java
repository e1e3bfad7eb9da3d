package com.braletec.android.rmengineport.mobileextension.stzwebview;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import app.permission.PermissionRequester;
import app.permission.PermissionResultCallback;

import com.braletec.android.richmedia.AppConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(21)
public class PermissionChromeClient extends WebChromeClient {

    private static final String[] AUDIO_PERMISSIONS = {
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    private static final String[] CAMERA_PERMISSIONS = {
            android.Manifest.permission.CAMERA
    };

    private static final String[] AUDIO_CAMERA_PERMISSIONS = {
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
            android.Manifest.permission.CAMERA
    };

    /**
     * Static, so a newer media request from any view replaces one still awaiting its result, and
     * the callback then answers only the newest.
     */
    private static PermissionRequest pendingPermission;
    private static String[] pendingResources;

    private GeolocationPermissions.Callback geoCallback;
    private String origin;
    /**
     * Stays empty when the user agent has no Chrome token, which turns off the custom dialogs.
     */
    private String chromeVersion = "";

    public PermissionChromeClient(Context context) {
        String ua = WebSettings.getDefaultUserAgent(context);
        int index = ua.indexOf(" Chrome/");
        if (index != -1) {
            int endIndex = ua.indexOf(" ", index + 1);
            if (endIndex != -1)
                chromeVersion = ua.substring(index + 8, endIndex);
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        List<String> resourceList = new ArrayList<>();
        boolean audioPermission = false;
        boolean videoPermission = false;

        String[] resources = request.getResources();
        // Only audio and video capture are collected; the loop stops once both are seen, and other
        // resources are neither granted nor kept.
        for (String resource : resources) {
            switch (resource) {
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    audioPermission = true;
                    pendingPermission = request;
                    resourceList.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    break;
                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                    videoPermission = true;
                    pendingPermission = request;
                    resourceList.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                    break;
                default:
                    break;
            }

            if (audioPermission && videoPermission)
                break;
        }

        // The grant covers only these collected resources, even if the page asked for more.
        pendingResources = resourceList.toArray(new String[resourceList.size()]);

        PermissionResultCallback callback = new PermissionResultCallback() {
            @Override
            public void onPermissionResult(boolean allGranted, boolean anyRequested) {
                // Clearing pendingPermission afterwards makes a repeated callback do nothing.
                if (pendingPermission != null) {
                    if (allGranted)
                        pendingPermission.grant(pendingResources);
                    else
                        pendingPermission.deny();

                    pendingPermission = null;
                }
            }
        };

        // When both are wanted, all three permissions are asked for together, and allGranted must
        // hold for all of them before anything is granted.
        if (audioPermission && videoPermission) {
            ((PermissionRequester) AppConfig.host.activity).requestPermissions(callback, AUDIO_CAMERA_PERMISSIONS);
        } else if (audioPermission) {
            ((PermissionRequester) AppConfig.host.activity).requestPermissions(callback, AUDIO_PERMISSIONS);
        } else if (videoPermission) {
            ((PermissionRequester) AppConfig.host.activity).requestPermissions(callback, CAMERA_PERMISSIONS);
        } else {
            // No resource this app can grant: the page gets its answer at once.
            request.deny();
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Reads origin and geoCallback only when the result arrives, so a second prompt before
        // then sends the answer to the newer origin and callback.
        PermissionResultCallback permissionResultCallback = new PermissionResultCallback() {
            @Override
            public void onPermissionResult(boolean allGranted, boolean anyRequested) {
                // The final false asks the WebView not to remember the decision.
                geoCallback.invoke(PermissionChromeClient.this.origin, allGranted, false);
            }
        };

        this.origin = origin;
        this.geoCallback = callback;

        List<String> requestedPerms = null;
        String permissionToRequest;
        try {
            PackageInfo packageInfo = AppConfig.host.activity.getPackageManager().getPackageInfo(AppConfig.host.activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // A package that declares no permissions gives a null array, so asList throws; the
            // catch leaves requestedPerms null and location is refused.
            requestedPerms = Arrays.asList(packageInfo.requestedPermissions);
        } catch (Exception e) {
        }

        // Fine location is preferred when the manifest declares it, and coarse location otherwise;
        // with neither declared, the page is refused at once without asking the user.
        if (requestedPerms != null && requestedPerms.contains(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissionToRequest = android.Manifest.permission.ACCESS_FINE_LOCATION;
        } else if (requestedPerms == null || !requestedPerms.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            geoCallback.invoke(this.origin, false, false);
            return;
        } else {
            permissionToRequest = android.Manifest.permission.ACCESS_COARSE_LOCATION;
        }

        ((PermissionRequester) AppConfig.host.activity).requestPermission(permissionResultCallback, permissionToRequest);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
        // The custom dialog applies only on this exact version; every other version goes straight
        // to the default, as does any exception while building or showing it.
        if (!chromeVersion.equals("40.0.0.0"))
            return super.onJsAlert(view, url, message, result);

        try {
            AlertDialog.Builder alertDialog = buildDialog(view,
                    false, false, url, message, null, result);
            alertDialog.show();
            // Returning true tells the WebView that this client will finish the JsResult through
            // the dialog's buttons or its cancel listener.
            return true;
        } catch (Throwable exc) {
            exc.printStackTrace();
        }

        return super.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {
        if (!chromeVersion.equals("40.0.0.0"))
            return super.onJsConfirm(view, url, message, result);

        try {
            AlertDialog.Builder alertDialog = buildDialog(view,
                    true, false, url, message, null, result);
            alertDialog.show();
            return true;
        } catch (Throwable exc) {
            exc.printStackTrace();
        }

        return super.onJsConfirm(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, final String message, final String defaultValue, final JsPromptResult result) {
        if (!chromeVersion.equals("40.0.0.0"))
            return super.onJsPrompt(view, url, message, defaultValue, result);

        try {
            AlertDialog.Builder alertDialog = buildDialog(view,
                    false, true, url, message, defaultValue, result);
            alertDialog.show();
            return true;
        } catch (Throwable exc) {
            exc.printStackTrace();
        }

        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    private String getDialogTitle(Context context, String url) {
        String title;
        // Framework strings are looked up by name. If a name is missing, getIdentifier gives 0 and
        // getString throws, so the calling onJs method falls back to the default dialog.
        if(!URLUtil.isDataUrl(url)) {
            try {
                URL urlObj = new URL(url);
                Resources system = Resources.getSystem();
                int id = system.getIdentifier("js_dialog_title", "string", "android");
                // The title uses only the scheme and host joined by ://, not the full URL; a URL
                // that java.net.URL cannot parse is used whole.
                title = context.getString(id, urlObj.getProtocol() + "://" + urlObj.getHost());
            } catch (MalformedURLException exc) {
                title = url;
            }
        } else {
            Resources system = Resources.getSystem();
            int id = system.getIdentifier("js_dialog_title_default", "string", "android");
            title = context.getString(id);
        }
        return title;
    }

    private AlertDialog.Builder buildDialog(WebView view, boolean showCancel, boolean inputMode, String url, String message, String dftVal, final JsResult jsResult) {

        String title = getDialogTitle(view.getContext(), url);
        AlertDialog.Builder result = null;

        result = new AlertDialog.Builder(view.getContext());
        result.setTitle(title);

        final EditText text;

        // Cancelling the dialog cancels the JsResult, so the page is not left waiting for an
        // answer.
        result.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                jsResult.cancel();
            }
        });

        if(!inputMode) {
            result.setMessage(message);
            text = null;
        } else {
            Resources system = Resources.getSystem();
            // Prompt mode inflates the framework's js_prompt layout, puts the default text in its
            // value field and the message in its message view.
            int id = system.getIdentifier("js_prompt", "layout", "android");
            View v = LayoutInflater.from(view.getContext()).inflate(id, null);
            system = Resources.getSystem();
            id = system.getIdentifier("value", "id", "android");
            text = (EditText) v.findViewById(id);
            text.setText(dftVal);
            system = Resources.getSystem();
            id = system.getIdentifier("message", "id", "android");
            ((TextView) v.findViewById(id)).setText(message);
            result.setView(v);
        }

        result.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a prompt returns the typed text; alerts and confirms confirm without a
                // value.
                if(text != null && jsResult instanceof JsPromptResult) {
                    ((JsPromptResult)jsResult).confirm(text.getText().toString());
                } else {
                    jsResult.confirm();
                }
            }
        });

        // Only confirm dialogs get a Cancel button; an alert or prompt can still be cancelled
        // through the cancel listener.
        if(showCancel) {
            result.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    jsResult.cancel();
                }
            });
        }

        return result;
    }
}
