/*
 * Measures the distance in meters between two latitude/longitude points with Android's Location
 * helper, giving 0 if that call throws.
 */
package com.braletec.android.rmengineport.basics;

import android.location.Location;

public class AndroidMath 
{
	/**
	 * One-slot output buffer reused by every call; Location.distanceBetween writes the distance
	 * into index 0.
	 */
	private static final float[] distanceOut = new float[1];
	
	public static float distanceBetween(float lat1, float lon1, float lat2, float lon2) 
	{
		try { 
			Location.distanceBetween(lat1, lon1, lat2, lon2, distanceOut); 
		}
		catch (Exception e) 
		{ 
			distanceOut[0] = 0.f;
		}
		
		return distanceOut[0]; 
	}
}
