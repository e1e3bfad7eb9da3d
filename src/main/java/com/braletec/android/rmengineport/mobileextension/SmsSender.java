/*
 * Sends a text SMS through the platform SmsManager and returns a status code. The code is 8 when
 * no telephony radio is detected, 3 when SEND_SMS is not granted, 1 when the reflective lookup or
 * send throws, and 0 otherwise. The SmsManager class is picked by SDK level and its methods are
 * found by reflection. The message is split with divideMessage and sent as a multipart message
 * with no sent or delivery intents, so 0 only means the call returned without throwing.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.braletec.android.richmedia.AppConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class SmsSender {

    /**
     * Returns null below Ice Cream Sandwich, when the radio version string is empty, or when
     * reading it throws anything.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static String getRadioVersion() {
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                String radioVersion = android.os.Build.getRadioVersion();
                if (!radioVersion.isEmpty()) {
                    return radioVersion;
                }
            } catch (Throwable t) {
                // Do nothing
            }
        }
        return null;
    }

	public static int sendSMS(String destination, String message) {
		// Reporting 'no GSM modem' case
		TelephonyManager tm = (TelephonyManager) AppConfig.host.context.getSystemService(Context.TELEPHONY_SERVICE);
		int type = tm.getPhoneType();
		// A phone type of NONE alone does not fail the send; the device still counts as having a
		// modem if it reports a radio version.
		if (type == TelephonyManager.PHONE_TYPE_NONE) {
			// Try to detect radio version explicitly
			String radioVersion = getRadioVersion();
			if (radioVersion == null) {
				return 8;
			}
		}

		String packageName = AppConfig.host.context.getPackageName();
		// Checks the app's own package, so the result reflects what this app was granted.
		if (AppConfig.host.context.getPackageManager().checkPermission(Manifest.permission.SEND_SMS, packageName) != PackageManager.PERMISSION_GRANTED) {
			return 3; // not allowed by the manifest
		}

		Class smsManagerClass = null;
		Object smsManagerInst = null;
		Method getSmsManager = null;
		Method sendMultipartMessage = null;
		Method divideMessage = null;
		try {
			// DONUT and later load android.telephony.SmsManager; older levels load the gsm package
			// class with the same method names.
			if (AppConfig.sdkVersion >= Build.VERSION_CODES.DONUT) {
				smsManagerClass = Class.forName("android.telephony.SmsManager");
			}
			else {
				smsManagerClass = Class.forName("android.telephony.gsm.SmsManager");
			}
			getSmsManager = smsManagerClass.getMethod("getDefault", new Class[0]);
			sendMultipartMessage = smsManagerClass.getMethod("sendMultipartTextMessage", new Class[] {String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class});
			divideMessage = smsManagerClass.getMethod("divideMessage", new Class[] { String.class });
			// getDefault is static, so the receiver passed to invoke is ignored.
			smsManagerInst = getSmsManager.invoke(smsManagerClass);
			// A null service centre uses the default. The null sent and delivery lists mean no
			// per-part status is reported back.
			sendMultipartMessage.invoke(smsManagerInst, destination, null, (ArrayList) divideMessage.invoke(smsManagerInst, message), null, null);
		}
		catch (Exception publicSdkAccessFail) {
			return 1; // this is internal problem, anyway
		}

		return 0; // done, positive assumption (except crashes...)
	}
}
