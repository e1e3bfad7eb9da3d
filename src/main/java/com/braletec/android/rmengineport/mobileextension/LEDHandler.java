/*
 * Drives the device notification LED by posting or cancelling a single notification with id 0,
 * keeping colour, mode and blink timing in static fields. setState has to be called first: it
 * fetches the NotificationManager on first use, posts or cancels the notification and records the
 * mode. setColor and setTimeConfig store their values and re-post only when the recorded mode
 * already has the LED on or blinking. Because ledMode starts at 0, neither setter can reach the
 * manager before setState has fetched it.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import com.braletec.android.richmedia.AppConfig;

public class LEDHandler {

    private static NotificationManager notificationManager;

    private static int ledColor = Color.WHITE;
    private static int ledMode;					// 0 = off, 1 = on, 2 = blinking
    private static int onMillis;
    private static int offMillis;

    static boolean construct() {
        return true;
    }

    static void destroy() {
    }

    static void setColor(int aRGB) {
        ledColor = aRGB;
        if (ledMode != 0) {
            Notification nt = new Notification();
            // Clearing DEFAULT_LIGHTS makes the notification use ledARGB instead of the system
            // light; assigning flags outright drops any other flag bits.
            nt.defaults &= ~Notification.DEFAULT_LIGHTS;
            nt.flags = Notification.FLAG_SHOW_LIGHTS;
            nt.ledARGB = aRGB;
            // In steady mode (1) the timings are left at the fresh notification's zero values,
            // matching what setState(1) posts.
            if (ledMode == 2) {
                nt.ledOffMS = offMillis;
                nt.ledOnMS = onMillis;
            }
            // Reusing id 0 replaces the LED notification already shown instead of adding a second
            // one.
            notificationManager.notify(0, nt);
        }
    }

    static void setState(int aState) {
        if(notificationManager == null){
            notificationManager = (NotificationManager) AppConfig.host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (aState == 0) {
            // State 0 removes the id-0 notification, which switches the LED off.
            notificationManager.cancel(0);
        }
        else {
            Notification nt = new Notification();
            nt.defaults &= ~Notification.DEFAULT_LIGHTS;
            nt.flags = Notification.FLAG_SHOW_LIGHTS;
            nt.ledARGB = ledColor;
            // Only state 2 uses the stored timings; any other non-zero state is posted like state
            // 1, with zero on and off times.
            if (aState == 2) {
                nt.ledOffMS = offMillis;
                nt.ledOnMS = onMillis;
            }
            else {
                nt.ledOffMS = 0;
                nt.ledOnMS = 0;
            }
            notificationManager.notify(0, nt);
        }
        // The mode is recorded after the post or cancel, so the setters re-post from then on
        // whenever it is non-zero.
        ledMode = aState;
    }

    static void setTimeConfig(int someOnMilliseconds, int someOffMilliseconds) {
        onMillis = someOnMilliseconds;
        offMillis = someOffMilliseconds;
        // When the LED is off or steady the timings are only stored, and they take effect on the
        // next setState(2).
        if (ledMode == 2) {
            Notification nt = new Notification();
            nt.defaults &= ~Notification.DEFAULT_LIGHTS;
            nt.flags = Notification.FLAG_SHOW_LIGHTS;
            nt.ledARGB = ledColor;
            nt.ledOffMS = offMillis;
            nt.ledOnMS = onMillis;
            notificationManager.notify(0, nt);
        }
    }


}
