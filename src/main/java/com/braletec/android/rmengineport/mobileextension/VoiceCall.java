/*
 * Places a phone call to a given number through the host activity from AppConfig. When the device
 * has no phone radio it returns 8 at once. Otherwise it goes on only if the app's manifest
 * declares CALL_PHONE: it starts an ACTION_CALL intent directly when the runtime permission is
 * held, or asks for it and dials from the callback if the user grants it. A null number, an
 * undeclared permission and a pending request all return 0; SecurityException gives 3 and any
 * other exception 1.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.permission.PermissionRequester;
import app.permission.PermissionResultCallback;

import com.braletec.android.richmedia.AppConfig;

import java.util.Arrays;
import java.util.List;

public class VoiceCall {

    public static int makeCall(final String phoneNumber) {
        if ( phoneNumber != null ) {
            TelephonyManager mgr = (TelephonyManager) AppConfig.host.context.getSystemService(Context.TELEPHONY_SERVICE);

            if (TelephonyManager.PHONE_TYPE_NONE == mgr.getPhoneType()) {
                return 8;
            } else {
                try {
                    PermissionResultCallback callPhonePermission = new PermissionResultCallback() {

                        @Override
                        public void onPermissionResult(boolean granted, boolean anyRequested) {
                            // The callback runs after makeCall has returned, so its outcome never
                            // changes the returned code; a refusal places no call.
                            if (granted) {
                                // Uri.encode escapes characters such as '#' (as %23), so the whole
                                // number stays in the scheme-specific part of the tel: URI.
                                Uri call = Uri.parse("tel:" + Uri.encode(phoneNumber));
                                Intent intent = new Intent(Intent.ACTION_CALL, call);
                                AppConfig.host.activity.startActivity(intent);
                            }

                        }
                    };
                    // Left null if the package lookup fails, which skips the call and returns 0.
                    List<String> permissions = null;
                    try {
                        PackageInfo info = AppConfig.host.activity.getPackageManager().getPackageInfo(AppConfig.host.activity.getPackageName(), PackageManager.GET_PERMISSIONS);
                        permissions = Arrays.asList(info.requestedPermissions);
                    } catch (Exception e) {
                    }

                    if (permissions != null && permissions.contains("android.permission.CALL_PHONE")) {
                        int hasPerm = ContextCompat.checkSelfPermission(AppConfig.host.context, Manifest.permission.CALL_PHONE);

                        // requestPermission answers asynchronously; the activity must implement
                        // PermissionRequester, or the cast throws ClassCastException, which is
                        // returned as 1.
                        if (hasPerm != PackageManager.PERMISSION_GRANTED)
                            ((PermissionRequester) AppConfig.host.activity).requestPermission(callPhonePermission, Manifest.permission.CALL_PHONE);
                        else {
                            Uri call = Uri.parse("tel:" + Uri.encode(phoneNumber));
                            Intent intent = new Intent(Intent.ACTION_CALL, call);
                            AppConfig.host.activity.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    if (e instanceof SecurityException) {
                        return 3;
                    }
                    return 1;
                }
            }
        }

        return 0;
    }
}
