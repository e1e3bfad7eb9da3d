/*
 * Reports device levels to the caller: signal strength as a percentage, screen brightness as
 * 0..100, and heap use in kilobytes. startSignalListening registers a new instance with
 * TelephonyManager. Its onSignalStrengthsChanged callback updates a cached value under signalLock,
 * and getSignalStrength reads that value under the same lock. Brightness is read straight from the
 * host activity's window. Brightness writes are posted to a Handler on the main looper, because
 * window attributes are changed on the UI thread.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;

import com.braletec.android.richmedia.AppConfig;

public class LevelManager extends PhoneStateListener {

    private static Object signalLock = new Object();
    private static int signalStrength;

    /**
     * This one array is reused by every getMemoryUsage call, so a later call overwrites the values
     * an earlier caller holds.
     */
    private static int[] memoryUsage = new int[2];

    //this handler is intended to manage UI "dirty" operations on Windows, eg. backlight setting
    private static Handler brightnessHandler = new Handler(Looper.getMainLooper(), new Handler.Callback () {

        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    int val = ((Integer)msg.obj).intValue();
                    Window window = AppConfig.host.activity.getWindow();
                    WindowManager.LayoutParams attrs = window.getAttributes();
                    // A level of 0 is raised to 1, so the window gets 0.01 rather than 0; for
                    // example, 50 becomes 0.5.
                    if(val == 0){
                        val = 1;
                    }
                    attrs.screenBrightness = ((float)val) / 100f;
                    window.setAttributes(attrs);
                    return true;
            }
            return false;

        }
    });

    public static void startSignalListening() {
        TelephonyManager tm = (TelephonyManager) AppConfig.host.context.getSystemService(Context.TELEPHONY_SERVICE);
        tm.listen(new LevelManager(), LevelManager.LISTEN_SIGNAL_STRENGTHS);
    }

    public static int getBrightnessLevel() {
        WindowManager.LayoutParams attrs = AppConfig.host.activity.getWindow().getAttributes();
        // A negative value means the window follows the system brightness (no override), and that
        // case is reported as 50.
        if(attrs.screenBrightness < 0){
            return 50;
        }
        // Truncates the fraction, so 0.755 becomes 75.
        return (int)(attrs.screenBrightness * 100);
    }

    public static int[] getMemoryUsage() {
        // A collection is requested first so that the free figure leaves out garbage the runtime
        // is able to reclaim.
        System.gc();
        // Shifting right by 10 converts bytes to KB. Slot 1 holds the total and slot 0 holds used
        // = total - free; for example, 8192 KB total with 3072 KB free gives 5120.
        memoryUsage[1] = (int)(Runtime.getRuntime().totalMemory() >> 10);
        memoryUsage[0] = memoryUsage[1] - (int)(Runtime.getRuntime().freeMemory() >> 10);
        return memoryUsage;
    }

    public static int getSignalStrength() {
        synchronized (signalLock) {
            return signalStrength;
        }
    }

    public static void setBrightnessLevel(int aLevel) {
        // Message code 0 selects the brightness case in the handler; the level travels as the
        // message object.
        Message msg = Message.obtain(brightnessHandler, 0);
        msg.obj = new Integer(aLevel);
        brightnessHandler.sendMessage(msg);
    }



    @Override
    public void onSignalStrengthsChanged(SignalStrength strength) {
        int anAsu = strength.getGsmSignalStrength();
        synchronized (signalLock) {
            // GSM ASU is scaled so that 31 maps to 100; for example, 15 gives 1500/31 = 48. Zero
            // or negative readings are stored as 0.
            if (anAsu > 0) {
                signalStrength = 100 * anAsu / 31;
            }
            else {
                signalStrength = 0;
            }
        }
        super.onSignalStrengthsChanged(strength);
    }
}
