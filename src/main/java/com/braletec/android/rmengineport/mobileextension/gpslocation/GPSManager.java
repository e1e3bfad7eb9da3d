/*
 * Tracks the device position for callers that poll a shared nine-slot int array. startGPS checks
 * the manifest and runtime location permissions, then subscribes the single static instance to
 * both GPS and network updates on the main looper and, through a handler, to GPS status events.
 * The listener callbacks write the shared static state under lock, and getGPSLocation reads it,
 * turning the latest fix into scaled integers with a status code. Each fix is reported once, since
 * filling the array clears the stored location. stopGPS unsubscribes and resets the state so
 * startGPS can begin again.
 */
package com.braletec.android.rmengineport.mobileextension.gpslocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import app.permission.PermissionRequester;
import app.permission.PermissionResultCallback;

import com.braletec.android.richmedia.AppConfig;

import java.util.Arrays;
import java.util.List;

public class GPSManager implements LocationListener, GpsStatus.Listener{

    /**
     * Guards the static state shared by polling threads and listener callbacks on the main looper;
     * Java monitors are reentrant, so callbacks holding it may call stopGPS.
     */
    private static final Object lock = new Object();
    /**
     * The one listener object registered for both providers and for GPS status, so one
     * removeUpdates call drops both providers.
     */
    private static GPSManager instance = new GPSManager();
    /**
     * Returned by reference on every poll, so callers see later writes; slots for data a fix lacks
     * keep their earlier values.
     */
    private static int gpsData[] = new int[9];
    /**
     * Minimum time in milliseconds between updates; the distance threshold passed alongside is 0.
     */
    private static int updateIntervalMs = 200;

    private static boolean  starting;           // A procedure has been started and is waiting for a valid reply
    private static boolean  locationReady;      // A valid location is available
    private static boolean  fixPending;         // Updates are still being made so don't use the last location
    private static Location lastLocation;       // last known location

    private static boolean  hasFirstFixTime;    // the time of the first location update is used for time difference values
    private static long      firstFixTime;

    private static int statusIndex = 0;
    private static int flagsIndex = 1;
    private static int longitudeIndex = 2;
    private static int latitudeIndex = 3;
    private static int accuracyIndex = 4;
    private static int altitudeIndex = 5;
    /**
     * Slot 6 is not written in this class.
     */
    private static int reservedIndex = 6;
    private static int speedIndex = 7;
    private static int timeDeltaIndex = 8;
    private static LocationManager locationManager = null;
    private static Handler handler = null;
    private static GpsStatus gpsStatus = null;
    private static boolean noSatellites = false;
    private static String provider = "";
    /**
     * One-shot signal set when satellites disappear, cleared when getGPSLocation reads it or when
     * satellites return.
     */
    private static boolean satelliteLost = false;

    private static void registerGpsListener() {
    	// Posting to a main-looper handler makes addGpsStatusListener run on the main thread
    	// whatever thread called startGPS.
    	handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (message.what==0) {
					// This local manager shadows the static field.
					LocationManager locationManager = (LocationManager) AppConfig.host.activity.getSystemService(Context.LOCATION_SERVICE);
					if (locationManager != null) {
						try {
							PermissionResultCallback gpsStatusPermission = new PermissionResultCallback() {
								@Override
								public void onPermissionResult(boolean granted, boolean anyRequested) {
									// Registered only when the user grants fine location; a
									// refusal leaves no status listener.
									if (granted)
										locationManager.addGpsStatusListener(GPSManager.instance);
								}
							};
							List<String> permissions = null;
							try {
								PackageInfo info = AppConfig.host.activity.getPackageManager().getPackageInfo(AppConfig.host.activity.getPackageName(), PackageManager.GET_PERMISSIONS);
								permissions = Arrays.asList(info.requestedPermissions);
							} catch (Exception e) {}

							// Only fine location is checked here, unlike startGPS, which accepts
							// coarse as well.
							if (permissions.contains("android.permission.ACCESS_FINE_LOCATION")) {
								int hasPerm = ContextCompat.checkSelfPermission(AppConfig.host.context, Manifest.permission.ACCESS_FINE_LOCATION);

								if (hasPerm != PackageManager.PERMISSION_GRANTED)
									((PermissionRequester) AppConfig.host.activity).requestPermission(gpsStatusPermission, Manifest.permission.ACCESS_FINE_LOCATION);
								else
									locationManager.addGpsStatusListener(instance);
							}
						} catch (Throwable throwable) {
						}
					}
					return true;
				}
				// Messages other than 0 are left unhandled.
				return false;
			}
		});
    	
    	handler.sendEmptyMessage(0);
    }

    public static int[] getGPSLocation() {
    	try {
	        // Checks run in priority order: a start in progress (3), both providers off (2),
	        // satellites lost (5), fix pending (3), no location yet (6); only the last branch
	        // fills coordinates.
	        synchronized (lock) {
	            // Check if a valid location is available and return its value.
	            if (starting) {
	                gpsData[statusIndex] = 3;
	                return gpsData;
	            }
	
	            // Check that the location provider is available
	            if (!isProviderEnabled()){
	                gpsData[statusIndex] = 2;
	                return gpsData;
	            }
	
	            if (satelliteLost) {
	                gpsData[statusIndex] = 5;
	                // Cleared on read so the loss is reported to one poll only.
	                satelliteLost = false;
	                return gpsData;
	            }
	
	            // If there are updates being made, don't use the current lastLocation value
	            if (fixPending) {
	                gpsData[statusIndex] = 3;
	                return gpsData;
	            }
	
	            // Check if a location is available
	            if (!locationReady) {
	                gpsData[statusIndex] = 6;
	                return gpsData;
	            }
	
	            // Get the current location, update the internal data and
	            // return it along with a status code.
	            if (lastLocation != null) {
	                fillGpsData();
	            } else {
	                // Reached after fillGpsData consumed the last fix or a status change dropped
	                // it; the next onLocationChanged clears the flag.
	                fixPending = true;
	                gpsData[statusIndex] = 3;
	            }
	            return gpsData;
	        }
		} catch (UnsupportedOperationException e) {
			// Only the status slot may differ from the previous poll here; nothing else is
			// updated.
			return gpsData;
		}
    }
    
    private static boolean isProviderEnabled() {
		// Reads the static manager set by startGPS, fetched here before any start; true when
		// either GPS or network is on.
		if (locationManager == null)
			locationManager = (LocationManager) AppConfig.host.activity.getSystemService(Context.LOCATION_SERVICE);
		// A network fix is enough, so polling can succeed while GPS itself is off.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
				|| locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static void fillGpsData() {
        Location loc = lastLocation;
        
        if (loc == null)
            return;

        // Set first fix time if it has not already been stored
        // Used to create relative timestamps
        if(!hasFirstFixTime) {
            firstFixTime = loc.getTime();
            hasFirstFixTime = true;
        }
            

        // Degrees times 10^7, truncated toward zero: longitude 13.4049 becomes 134049000 and
        // latitude -33.8688 becomes -338688000.
        gpsData[longitudeIndex] = (int)(loc.getLongitude() * 1e7);
        gpsData[latitudeIndex] = (int) (loc.getLatitude() * 1e7);
        // Milliseconds since the first reported fix of this start, so the first fix gives 0; the
        // int cast wraps once the gap passes Integer.MAX_VALUE ms, about 24.8 days.
        gpsData[timeDeltaIndex] = (int)(loc.getTime() - firstFixTime);

        // Set flags according to the validity of the location object
        int flags = 16 + 2 + 1;
        if (loc.hasAltitude()) {
            // Metres to centimetres, so 35.27 m becomes 3527; speed in m/s and accuracy in metres
            // use the same factor of 100.
            gpsData[altitudeIndex] = (int) (loc.getAltitude() * 100.0);
            flags += 4;
        }
        if (loc.hasSpeed()) {
            gpsData[speedIndex] = (int)(loc.getSpeed() * 100.0f);
            flags += 8;
        }

        if (loc.hasAccuracy()) {
            gpsData[accuracyIndex] = (int)(loc.getAccuracy() * 100.0f);
            flags += 32;
        }

        gpsData[flagsIndex] = flags;
        gpsData[statusIndex] = 0;

        // Consuming the fix makes the next poll report 3 until a new location arrives.
        lastLocation = null;
    }

    public static int startGPS() {
        int status = 0;
        try {
			synchronized (lock) {
			    // Returns 0 with no new request while a location is ready; stopGPS must run first
			    // to restart.
			    if (locationReady) {
			        // A location is already available
			        return status;
			    }
	
			    if (starting) {
			        return 6;
			    }
	
			    locationReady = false;
			    starting = true;
			    // hasFirstFixTime is reset here, not in stopGPS, so time deltas restart from each
			    // new start.
			    hasFirstFixTime = false;
			    noSatellites = false;
			    satelliteLost = false;
			}
	
			// The static field is set here so isProviderEnabled and the status listener use the
			// same manager.
			if ((locationManager = (LocationManager) AppConfig.host.activity.getSystemService(Context.LOCATION_SERVICE)) == null) {
			    status = 1;
			}
	
			if (status == 0) {
				PermissionResultCallback gpsPermission = new PermissionResultCallback() {
					@Override
					public void onPermissionResult(boolean granted, boolean anyRequested) {
						if (granted) {
							// Runs from the permission reply, after startGPS has already returned
							// 0; starting stays true until a fix, an AVAILABLE status, a refusal
							// or stopGPS clears it.
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
									updateIntervalMs, 0, instance, Looper.getMainLooper());
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
									updateIntervalMs, 0, instance, Looper.getMainLooper());
							registerGpsListener();
						} else {
							// Refused: no start is under way, so a later startGPS may ask again.
							synchronized (lock) {
								starting = false;
							}
						}
					}
				};
				try {
					List<String> permissions = null;
					try {
						PackageInfo info = AppConfig.host.activity.getPackageManager().getPackageInfo(AppConfig.host.activity.getPackageName(), PackageManager.GET_PERMISSIONS);
						permissions = Arrays.asList(info.requestedPermissions);
					} catch (Exception e) {}

					// The manifest must declare fine or coarse location; both are then requested
					// together through locationPermissions even when only one is missing.
					if (permissions.contains("android.permission.ACCESS_FINE_LOCATION") || permissions.contains("android.permission.ACCESS_COARSE_LOCATION")) {
						int hasFinePerm = ContextCompat.checkSelfPermission(AppConfig.host.context, Manifest.permission.ACCESS_FINE_LOCATION);
						int hasCoarsePerm = ContextCompat.checkSelfPermission(AppConfig.host.context, Manifest.permission.ACCESS_COARSE_LOCATION);

						if (hasFinePerm != PackageManager.PERMISSION_GRANTED || hasCoarsePerm != PackageManager.PERMISSION_GRANTED)
							((PermissionRequester) AppConfig.host.activity).requestPermissions(gpsPermission, locationPermissions);
						else {
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
									updateIntervalMs, 0, instance, Looper.getMainLooper());
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
									updateIntervalMs, 0, instance, Looper.getMainLooper());
							registerGpsListener();
						}
					}
				} catch (Throwable throwable) {
					status = 1;
				}
			}
	
			if (status != 0) {
			    // Cancel all started actions
			    synchronized (lock) {
			        starting = false;
			    }
			    // Any failure is reported as 6 and clears starting, so a later call may retry.
			    status =  6;
			} else {
			    status = 0;
			}
			return status;
		} catch (UnsupportedOperationException e) {
			return 0;
		}
    }

    public static void stopGPS() {
    	
		try {
			// Looked up afresh here rather than taken from the static field.
			LocationManager locationManager = (LocationManager) AppConfig.host.activity.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
			    locationManager.removeUpdates(instance);
			}
			
			
			synchronized (lock) {
			    // The shared array and hasFirstFixTime are left as they are.
			    locationReady = false;
			    starting = false;
			    fixPending = false;
			    lastLocation = null;
			    noSatellites = false;
			    satelliteLost = false;
			}
			// Last, as it throws UnsupportedOperationException from target SDK 31 on.
			if (locationManager != null) {
			    locationManager.removeGpsStatusListener(instance);
			}
		} catch (UnsupportedOperationException e) {}
    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Status events count only while the latest fix came from GPS; provider stays empty until
        // the first fix.
        if(provider.equals(LocationManager.GPS_PROVIDER)) {
            if(GpsStatus.GPS_EVENT_SATELLITE_STATUS == event) {
	            synchronized (lock) {
	                if(null != locationManager) {
	                    try {
							PermissionResultCallback gpsStatusPermission = new PermissionResultCallback() {
								@Override
								public void onPermissionResult(boolean granted, boolean anyRequested) {
									// Runs once the permission reply arrives, after this listener
									// call has already checked gpsStatus below.
									gpsStatus = locationManager.getGpsStatus(gpsStatus);
								}
							};
							List<String> permissions = null;
							try {
								PackageInfo info = AppConfig.host.activity.getPackageManager().getPackageInfo(AppConfig.host.activity.getPackageName(), PackageManager.GET_PERMISSIONS);
								permissions = Arrays.asList(info.requestedPermissions);
							} catch (Exception e) {}

							if (permissions.contains("android.permission.ACCESS_FINE_LOCATION")) {
								int hasPerm = ContextCompat.checkSelfPermission(AppConfig.host.context, Manifest.permission.ACCESS_FINE_LOCATION);

								if (hasPerm != PackageManager.PERMISSION_GRANTED)
									((PermissionRequester) AppConfig.host.activity).requestPermission(gpsStatusPermission, Manifest.permission.ACCESS_FINE_LOCATION);
								else
									gpsStatus = locationManager.getGpsStatus(gpsStatus);
							}

						} catch (Throwable ex) {
	                    }
	
	                    if(null != gpsStatus) {
	                        Iterable<GpsSatellite> it = gpsStatus.getSatellites();
	                        // noSatellites makes the change to an empty list raise satelliteLost
	                        // once; while the list stays empty it is not raised again.
	                        if(!it.iterator().hasNext()) {
	                            if(!noSatellites) {
	                                noSatellites = true;
	                                satelliteLost = true; 
	                            }
	                        } else {
	                            // Any visible satellite clears a loss that has not been polled
	                            // yet.
	                            noSatellites = false;
	                            satelliteLost = false;
	                        }
	                    }
	                }
	            }
            }
        }
    }

    @Override
    public void onLocationChanged(Location newLoc) {
        synchronized (lock) {
            lastLocation = newLoc;
            // Records whether this fix came from GPS or network, for onGpsStatusChanged.
            provider=  newLoc.getProvider();
            fixPending = false;
            // Clearing noSatellites lets a later empty satellite list raise satelliteLost again.
            noSatellites = false;
            // Only a start in progress is completed here; otherwise locationReady keeps its value.
            if (starting) {
                locationReady = true;
                starting = false;
            }
        }
    }

    @Override
    public void onProviderDisabled(String newProvider) {
        synchronized (lock) {
            // Acts only when both providers are off; stopGPS takes lock again, which the reentrant
            // monitor allows.
            if (!isProviderEnabled()){
                stopGPS();
            }
        }
    }

    @Override
    public void onProviderEnabled(String newProvider) {
        // nothing to do here at the moment
    }

    @Override
    public void onStatusChanged(String newProvider, int status, Bundle extras) {
        synchronized (lock) {
            // Update the internal state based on the status change
            if (status == LocationProvider.OUT_OF_SERVICE) {
                // A provider reporting out of service stops all updates, even if the other
                // provider still works.
                stopGPS();
            } else {
                if (status == LocationProvider.AVAILABLE) {
                    // Marks ready before any fix, so the next poll without a location sets
                    // fixPending and returns 3.
                    locationReady = true;
                    starting = false;
                } else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                    // Drops an unread fix so that it is not reported later.
                    lastLocation = null;
                }

            }
        }
    }

	/**
	 * Requested together by startGPS when either permission is not yet held.
	 */
	private static final String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

}
