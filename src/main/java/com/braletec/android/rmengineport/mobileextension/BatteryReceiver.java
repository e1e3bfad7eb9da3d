/*
 * Tracks battery level and charger state by registering a receiver for the sticky battery-changed
 * broadcast. start() registers it once and each getter calls start() first; onReceive updates the
 * static values, which stay -1 until the first broadcast is handled. release() unregisters the
 * receiver so that a later start() can register a new one.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.braletec.android.richmedia.AppConfig;

public class BatteryReceiver extends BroadcastReceiver {

    private static Object lock = new Object();

    private static BatteryReceiver br = null;
    private static int batteryLevel = -1;
    private static int pluggedState = -1;
    private static boolean registered = false;

    public static void start() {
        if (registered)
        {
            return;
        }
        br = new BatteryReceiver();
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the last battery broadcast is delivered soon after
        // registration.
        AppConfig.host.context.registerReceiver(br, iFilter, android.Manifest.permission.BROADCAST_STICKY, null);
        registered = true;
    }

    public static int getBatteryLevel()
    {
        start();

        synchronized (lock) {
            return batteryLevel;
        }
    }

    public static int isPlugged()
    {
        start();

        synchronized (lock) {
            return pluggedState;
        }
    }

    public static void release()
    {
        if (!registered) {
            return;
        }
        AppConfig.host.context.unregisterReceiver(br);
        br = null;
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra("level", -1);
        int scale = intent.getIntExtra("scale", -1);
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        if (level >= 0 && scale > 0) {
            synchronized (lock) {
                // Scales the level to a percentage: level 45 on a scale of 50 gives 90. Broadcasts
                // with a missing level or a non-positive scale leave the previous value in place.
                batteryLevel = (level * 100) / scale;
            }
        }

        // 1 only for AC or USB charging; any other plug value, including the -1 default, gives 0.
        pluggedState = 0;
        if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC ||
                chargePlug == BatteryManager.BATTERY_PLUGGED_USB) {
            synchronized (lock) {
                pluggedState = 1;
            }
        }
    }

}
