/*
 * Reads the device's magnetic-field and orientation sensors and hands the latest values to a
 * polling caller, with an optional compass azimuth corrected by the local magnetic declination.
 * startMagneticFieldManager resets the shared static state, registers the single listener instance
 * and, in modes 1 and 2, looks up a location for the declination. onSensorChanged writes the
 * volatile fields and getMagneticFieldData reads them into a caller array plus a bit mask of valid
 * slots. Only one session exists at a time, because every field is static.
 * stopMagneticFieldManager must end a session before another start succeeds.
 */
package com.braletec.android.rmengineport.mobileextension.magneticfield;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import app.permission.PermissionRequester;
import app.permission.PermissionResultCallback;

import com.braletec.android.richmedia.AppConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MagneticFieldManager implements SensorEventListener {
    // managed session states
    private static boolean running = false;
	private static int mode = 0;

	/**
	 * The one listener registered with the SensorManager, so that stopMagneticFieldManager can
	 * unregister it; it is null outside a session.
	 */
	private static MagneticFieldManager instance;

    // magnetic data
    private static volatile float azimuth = 0, pitch = 0, roll = 0;
    private static volatile float magneticX = 0, magneticY = 0, magneticZ = 0;
    private static volatile float elapsedTime = 0;
    /**
     * Timestamp of the first event in the session, in the sensor's nanosecond clock; elapsedTime
     * is measured from it.
     */
    private static volatile long firstTimestamp = 0;
    private static volatile boolean timestampSet = false;
    private static float declination = 0;
    private static boolean declinationSet = false;
    private static volatile boolean orientationAvailable = false;
    private static volatile boolean magneticAvailable = false;

    /**
     * updates the declination using the last known location,
     * requesting the location permissions if they are not granted.
     *
     * @param forceFine boolean, when true the declination is not computed
     *
     * @return 0 on success
     */
    private static int updateDeclination(Boolean forceFine) {
    	final LocationManager locationManager = (LocationManager) AppConfig.host.context.getSystemService(Context.LOCATION_SERVICE);
    	// A one-element array, so the anonymous permission callback can assign the location that
    	// the code below reads.
    	final Location[] location = { null };

        String listPermissions[] = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };
		PermissionResultCallback permissionResultCallback = new PermissionResultCallback() {
			@Override
			public void onPermissionResult(boolean isGranted, boolean anyRequested) {
				if (isGranted) {
					location[0] = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (null == location[0]) {
						location[0] = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}
			}
		};


        int retVal = 0;
		List<String> requestedPermissions = null;
        try {
			// If the package info lookup throws, the list stays null and requireNonNull below
			// throws, which returns 3.
			requestedPermissions = Arrays.asList(AppConfig.host.activity.getPackageManager().getPackageInfo(AppConfig.host.activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (Exception e) {
		}

        try {
			Objects.requireNonNull(requestedPermissions);
			if (requestedPermissions.contains(android.Manifest.permission.ACCESS_FINE_LOCATION) || requestedPermissions.contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				// The last known location is read directly only when both fine and coarse are
				// granted; otherwise the permissions are requested and only the callback reads a
				// location.
				if ((ContextCompat.checkSelfPermission(AppConfig.host.context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(AppConfig.host.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
					location[0] = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (null == location[0]) {
						location[0] = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				} else {
					((PermissionRequester) AppConfig.host.activity).requestPermissions(permissionResultCallback, listPermissions);
				}
			}
        } catch (Exception ex) {
			// Return codes: 2 when the location call is refused with a SecurityException, 3 for
			// any other failure.
			if (ex instanceof SecurityException)
				retVal = 2;
			else
				retVal = 3;
		}

        if (!forceFine && location[0] != null) {
            GeomagneticField myMagneticField;
            // The field model is evaluated at sea level (altitude 0) and the current time;
            // getDeclination gives degrees east of true north.
            myMagneticField = new GeomagneticField((float) location[0].getLatitude(), (float) location[0].getLongitude(), 0, System.currentTimeMillis());
            declination = myMagneticField.getDeclination();
            declinationSet = true;
        }

        return retVal;
    }

    /**
     * data needs at least 8 slots and field at least 1. Returns 3 without a session, 0 on success,
     * or the declination error code from updateDeclination.
     */
    public static int getMagneticFieldData(float data[], int[] field) {
        if (!running) {
            return 3;
        }

        // Until the first event of the required sensor arrives, field[0] is 0 and data is left
        // untouched.
        if ((mode == 1) || (mode == 2)) {
            if (!orientationAvailable) {
                field[0] = 0;
                return 0;
            }
        } else if (!magneticAvailable) {
            field[0] = 0;
            return 0;
        }

        // field is a sum of:
        //   0x1 > magnetic x
        //   0x2 > magnetic y
        //   0x4 > magnetic z
        //   0x8 > azimuth
        //  0x10 > azimuth with declination
        //  0x20 > pitch
        //  0x40 > roll
        //  0x80 > elapsed time
        int value = 0;
        int res = 0;
        // In mode 2 a missing declination is retried on every poll until a location is found; mode
        // 1 never computes it, so 0x10 is never set there.
        if ((mode == 2) && !declinationSet) {
            res = updateDeclination(false);
        }

        if (res == 0) {
			// Slot 7 is always filled, and the mask below always carries 0x80 for it.
			data[7] = elapsedTime;
			if (magneticAvailable) {
                // Android reports the field in microtesla, so the factor 1000 gives nanotesla; for
                // example, 45.2 becomes 45200.
                data[0] = 1000 * magneticX;
                data[1] = 1000 * magneticY;
                data[2] = 1000 * magneticZ;
                value |= 0x1;
                value |= 0x2;
                value |= 0x4;
            }
            if (orientationAvailable) {
                data[3] = azimuth;
                value |= 0x8;
                if (declinationSet) {
                    data[4] = azimuth + declination;
                    // Wraps the corrected azimuth into [0, 360): 350 + 15 = 365 becomes 5, and 2 +
                    // (-5) = -3 becomes 357.
                    if (data[4] < 0) {
                        data[4] += 360;
                    }
                    if (data[4] >= 360) {
                        data[4] -= 360;
                    }
                    value |= 0x10;
                }
                data[5] = pitch;
                value |= 0x20;
                data[6] = roll;
                value |= 0x40;
            }

            field[0] = value | (1 << 7);
        }

        return res;
    }

    /**
     * Returns 3 if a session is already running, 1 if no sensor could be registered, or an
     * updateDeclination code; on any nonzero result the session is stopped again.
     */
    public static int startMagneticFieldManager(int iMode) {
        int res = 0;

        if (running) {
            return 3;
        }

		mode = iMode;

        instance = new MagneticFieldManager();
        running = true;
        timestampSet = false;
        orientationAvailable = false;
        magneticAvailable = false;
        declinationSet = false;

        SensorManager sensorManager = (SensorManager) AppConfig.host.context.getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        boolean sensorRegistered = false;
        // Every magnetic-field sensor is registered in every mode; one successful registration is
        // enough for success.
        for (int i = 0; i < sensors.size(); i++) {
            boolean registered = sensorManager.registerListener(instance, sensors.get(i), SensorManager.SENSOR_DELAY_NORMAL);
            sensorRegistered |= registered;
        }

        // Mode 1 passes true, so it checks permissions and reads a location but leaves the
        // declination unset.
        res = (mode == 1) || (mode == 2) ? updateDeclination(mode == 1) : 0;

        // register orientation sensor if needed
        if (res == 0 && ((mode == 1) || (mode == 2))) {
            sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
            for (int i = 0; i < sensors.size(); i++)
            {
                boolean registered = sensorManager.registerListener(instance, sensors.get(i), SensorManager.SENSOR_DELAY_NORMAL);
                sensorRegistered |= registered;
            }
        }

        // fail if no sensor registered
        if (res == 0 && !sensorRegistered) {
            res = 1;
        }

        if (res != 0) {
            // stop all
            stopMagneticFieldManager();
        }

        return res;
    }

    public static void stopMagneticFieldManager() {
        // Does nothing outside a session; an error while unregistering is ignored so that the
        // state is still cleared.
        if (running) {
			try {
				SensorManager sensorManager = (SensorManager) AppConfig.host.context.getSystemService(Context.SENSOR_SERVICE);
				sensorManager.unregisterListener(instance);
			} catch (Exception ex) {
			}
			instance = null;
			running = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are sorted by sensor type; each sets its own availability flag, and
        // getMagneticFieldData uses that flag to decide which outputs are valid.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            azimuth = event.values[0];
            pitch = event.values[1];
            roll = event.values[2];
            orientationAvailable = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticX = event.values[0];
            magneticY = event.values[1];
            magneticZ = event.values[2];
            magneticAvailable = true;
        }

        if (!timestampSet) {
            firstTimestamp = event.timestamp;
            timestampSet = true;
        }

        // Converts the nanosecond difference to milliseconds: 2,500,000,000 ns after the first
        // event gives 2500.
        elapsedTime = (float)(event.timestamp - firstTimestamp) / 1e6f;
    }
}
