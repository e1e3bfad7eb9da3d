/*
 * Keeps a single process-wide accelerometer listener and caches its latest reading in static
 * fields for callers that poll. start() creates and registers the listener lazily, and each getter
 * calls it first, so the first read triggers registration. The pause, resume and slow/fast
 * re-registration calls act only while registered is set, and stop() clears it. onSensorChanged
 * writes the negated axis values under lock, and the getters read them under the same lock and
 * scale them to hundredths of standard gravity.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.braletec.android.richmedia.AppConfig;

public class AccelerometerManager implements SensorEventListener {

    /**
     * Guards the three cached axis values, which the sensor callback writes and the getters read.
     */
    private static Object lock = new Object();

    /**
     * Set only by start() and cleared only by stop(); pause() leaves it true so that resume() can
     * register the same instance again.
     */
    private static boolean registered = false;

    private static AccelerometerManager instance = null;

    /**
     * Latest axis values in m/s², already sign-inverted; they stay 0 until the first sensor event
     * arrives.
     */
    private static float accelX;
    private static float accelY;
    private static float accelZ;

    /**
     * Switches the existing listener to a 1,000,000 microsecond (one second) sampling period by
     * unregistering and registering it again; does nothing before start().
     */
    public static void reregisterSlow(Context context) {
        if (registered) {
            SensorManager sensorMgr = (SensorManager) context.getApplicationContext().
                getSystemService(Context.SENSOR_SERVICE);

            sensorMgr.unregisterListener(instance);
            sensorMgr.registerListener(instance, sensorMgr.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER), 1000000);
        }
    }

    /**
     * Returns early when already registered, so repeated getter calls never add listeners. It uses
     * the host's stored context rather than one passed in by the caller.
     */
    public static void start() {
        if (registered)
        {
            return;
        }
        SensorManager sensorMgr = (SensorManager) AppConfig.host.context.getApplicationContext().
            getSystemService(Context.SENSOR_SERVICE);
        instance = new AccelerometerManager();
        sensorMgr.registerListener(instance, sensorMgr.getDefaultSensor(
            Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        registered = true;

    }

    /**
     * Brings back the SENSOR_DELAY_UI rate that start() uses, for example after reregisterSlow().
     */
    public static void reregisterFast(Context context) {
        if (registered) {
            SensorManager sensorMgr = (SensorManager) context.getApplicationContext().
                getSystemService(Context.SENSOR_SERVICE);

            sensorMgr.unregisterListener(instance);
            sensorMgr.registerListener(instance, sensorMgr.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Unregisters but keeps instance and registered, so resume() can reuse the same listener.
     */
    public static void pause(Context context) {
        if (registered) {
		    ((SensorManager) context.getApplicationContext().
		        getSystemService(Context.SENSOR_SERVICE)).unregisterListener(instance);
		}
	}

    public static void resume(Context context) {
        if (registered) {
            SensorManager sensorMgr = (SensorManager) context.getApplicationContext().
                getSystemService(Context.SENSOR_SERVICE);
            sensorMgr.registerListener(instance, sensorMgr.getDefaultSensor(
                Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		}
	}

    /**
     * Dropping the instance means the next start(), including one made through a getter, builds
     * and registers a fresh listener.
     */
    public static void stop(Context context)
    {
        if (!registered)
        {
            return;
        }
        SensorManager sensorMgr = (SensorManager) context.getApplicationContext().
            getSystemService(Context.SENSOR_SERVICE);
	    sensorMgr.unregisterListener(instance);
	    instance = null;
	    registered = false;
    }

    public static int getX()
    {
        start();
        synchronized (lock)
        {
            // Converts m/s² to percent of g, truncating toward zero: an accelX of -9.80665 gives
            // -100, and 4.9 gives 49.
            return (int) ((accelX / SensorManager.STANDARD_GRAVITY) * 100.f);
        }
    }

    public static int getY()
    {
        start();
        synchronized (lock)
        {
            return (int) ((accelY / SensorManager.STANDARD_GRAVITY) * 100.f);
        }
    }

    public static int getZ()
    {
        start();
        synchronized (lock)
        {
            return (int) ((accelZ / SensorManager.STANDARD_GRAVITY) * 100.f);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // nothing to be done
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        synchronized (lock)
        {
            // The platform values are negated before caching, so a device lying flat face up,
            // which reports about +9.81 on Z, yields a getZ() near -100.
            accelX = -event.values[0];
            accelY = -event.values[1];
            accelZ = -event.values[2];
        }
    }

}
