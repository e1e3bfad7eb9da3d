/*
 * Answers static queries about the host application and the device. It reads package name, label
 * and version from the PackageManager, device and OS literals from Build and system properties,
 * the ANDROID_ID setting, and the subscriber ID behind a READ_PHONE_STATE permission request.
 * Package lookups return null when the package is not found, and every method reads
 * AppConfig.host, so that must be set before any call.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.permission.PermissionRequester;
import app.permission.PermissionResultCallback;

import com.braletec.android.richmedia.AppConfig;

import java.util.Arrays;
import java.util.List;

public class DeviceInformation {

    /**
     * An empty string replaces a null package name, so the result stays distinct from the null
     * returned when the lookup fails.
     */
    public static String getApplicationBundleName() {
        try {
            PackageInfo packageInfo = AppConfig.host.context.getPackageManager().getPackageInfo(AppConfig.host.context.getPackageName(), 0);
            String packageName = packageInfo.packageName;
            if (packageName == null) packageName = "";
            return packageName;
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    public static String getApplicationName() {
        try {
            ApplicationInfo info = AppConfig.host.context.getPackageManager().getApplicationInfo
                (AppConfig.host.context.getPackageName(), 0);
            // Returns an empty string when the label is null and null when the package lookup
            // fails.
            String label = (String)AppConfig.host.context.getPackageManager().getApplicationLabel(info);
            if (label == null) label = "";
            return label;
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    public static String getApplicationVersion() {
        try {
            PackageInfo packageInfo = AppConfig.host.context.getPackageManager().getPackageInfo(AppConfig.host.context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (NameNotFoundException e) {
            return null;
        }
    }

    public static String getApplicationVersionCode() {
        try {
            PackageInfo packageInfo = AppConfig.host.context.getPackageManager().getPackageInfo(AppConfig.host.context.getPackageName(), 0);
            // Below API 28 the int versionCode is used and from 28 the long version code; both are
            // returned as decimal text.
            return AppConfig.sdkVersion < 28 ? ("" + packageInfo.versionCode) : ("" + packageInfo.getLongVersionCode());
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getCLCompatibleDeviceLiteral() {
        return Build.MODEL;
    }

    public static String getCLCompatibleOSLiteral() {
        return "Android";
    }

    /**
     * The characters '(', ')', ',', '=', '[', ']' and '/' in the model become '-', so a model
     * "AB(2)/C" gives "g_" + manufacturer + "_AB-2--C".
     */
    public static String getDeviceLiteral() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        model = model.replaceAll("[\\(,\\),=,\\[,\\],/]", "-");
        return "g_" + manufacturer + "_" + model;

    }

    public static String getISOLanguageName() {
        return System.getProperty("user.language");
    }

    public static String getOSLiteral() {
        // Prefixes "OMS." when productKind is 1 and "Android." otherwise, then appends os.name,
        // '/' and the release string.
        return ((1 == AppConfig.productKind) ? "OMS." : "Android.") + System.getProperty("os.name") + "/"
                + Build.VERSION.RELEASE;
    }

    public static String getUniqueDeviceID() {
        // used : ANDROID_ID
        return android.provider.Settings.Secure.getString(
                AppConfig.host.context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns whatever result[0] holds when the method ends: the subscriber ID once the callback
     * has run with permission granted, "" when it was denied or a SecurityException occurred, or
     * null if nothing set it. Permission is requested only when the manifest declares
     * READ_PHONE_STATE.
     */
    public static String getUniqueSubscriberID() {
        final TelephonyManager tm = (TelephonyManager) AppConfig.host
                .context.getSystemService(Context.TELEPHONY_SERVICE);
        // A one-element array lets the anonymous callback write the result that the outer method
        // returns.
        final String[] result = new String[] { null };
        PermissionResultCallback permissionReadPhoneStateCallback = new PermissionResultCallback() {
		    @Override
		    public void onPermissionResult(boolean isGranted, boolean anyRequested) {
		        if (isGranted && tm != null) {
		            try {
		                result[0] = tm.getSubscriberId();
		            } catch (Exception e1) {
		                if (e1 instanceof SecurityException) {
		                    result[0] = "";
		                }
		            }
		        } else if (result[0] == null) {
		            result[0] = "";
		        }
		    }
        };
        if (tm != null) {
            try {
                // We try to see if we can use PermissionRequester to handle this permission
                PackageInfo pi = AppConfig.host.context.getPackageManager().getPackageInfo(
                        AppConfig.host.context.getPackageName(), PackageManager.GET_PERMISSIONS);
                List<String> permissions = Arrays.asList(pi.requestedPermissions);
                if (permissions != null && permissions.contains(Manifest.permission.READ_PHONE_STATE)) {
                    ((PermissionRequester)AppConfig.host.activity).requestPermission(permissionReadPhoneStateCallback,
                            Manifest.permission.READ_PHONE_STATE);
                }
            } catch (Exception e1) {
                if (e1 instanceof SecurityException) {
                    result[0] = "";
                }
            }
        }
        return result[0];
    }

    /**
     * Always true.
     */
    public static boolean hasStableDeviceID() {
        return true;
    }
}
