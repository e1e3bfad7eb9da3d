/*
 * Starts or stops the device vibrator through the system service taken from the host context in
 * AppConfig. A zero duration cancels any vibration, a negative one becomes one day, and a positive
 * one replaces any running vibration with one of that many milliseconds.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.os.Vibrator;

import com.braletec.android.richmedia.AppConfig;

public class VibratorManager {

    // Returns 0 on success, 8 when there is no vibrator, 3 on a security error and 1 on any other failure
    public static int vibrate(long duration) {
        int status = 8;

        Context context = AppConfig.host.context;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null) {
            // Preset so that an exception other than SecurityException leaves 1.
            status = 1;

            if (duration < 0) {
                // So vibrate(-5) runs for 86400000 ms unless vibrate(0) cancels it first.
                duration = 86400000L; // one day
            }
            

            if (duration == 0) {			
                try {
                    vibrator.cancel();
                    status = 0;
                } catch (Exception e) {
                    if (e instanceof SecurityException) {
                        status = 3;
                    }
                }
            } else {
                try {
                    if (vibrator.hasVibrator()) {
                        // Cancelling first makes the new duration replace a vibration already
                        // running.
                        vibrator.cancel();
                    }
                    vibrator.vibrate(duration);
                    status = 0;
                } catch (Exception e) {
                    if (e instanceof SecurityException) {
                        status = 3;
                    }
                }
            }
        }
        return status;
    }

}
