/*
 * Turns an incoming data SMS into a script for ScriptedLaunchManager: each message part in the
 * pdus extra is decoded through reflection, and the bodies are joined in order.
 */
package com.braletec.android.richmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.lang.reflect.Method;

public class SMSReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String   script = null;

		try {
			if (intent.getAction().equals("android.intent.action.DATA_SMS_RECEIVED")) {
				// The SmsMessage class is chosen by SDK level and reached through reflection, so
				// the same code works with either class location.
				String       className = ((AppConfig.sdkVersion >= Build.VERSION_CODES.DONUT) ?
						                   "android.telephony.SmsMessage"                        :
						                   "android.telephony.gsm.SmsMessage");
				Class<?>     c       = Class.forName(className);
				Method       createFromPdu = null;
				Object[]     sms     = null;

				createFromPdu = c.getMethod("createFromPdu", new Class[] { byte[].class });
				Method       getBody = c.getMethod("getDisplayMessageBody");
				StringBuilder body = new StringBuilder();
				Bundle       bundle  = intent.getExtras();

				if (bundle != null) {
					Object[]  pdus = (Object[])bundle.get("pdus");
					sms = new Object[pdus.length];
					for (int i = 0; i < pdus.length; ++i) {
						sms[i] = createFromPdu.invoke(c, new Object[] { (byte[]) pdus[i] });
					}
				}

				if (sms != null) {
					for (Object o : sms) {
						body.append((String)getBody.invoke(o));
					}
					script = body.toString();
				}
			}
		} catch (Exception e) { }

		// Any exception, or an action other than a data SMS, leaves script null, so nothing is
		// dispatched.
		if(script != null) {
			ScriptedLaunchManager.getInstance(context).handleScriptMessage(context, script);
		}
	}//onReceive
}
