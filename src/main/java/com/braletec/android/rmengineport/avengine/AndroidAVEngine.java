/*
 * Gives native code its engines: a VideoPlayer for native playback, and null because no
 * third-party engine exists.
 */
package com.braletec.android.rmengineport.avengine;

public class AndroidAVEngine {

	public static native void onEvent(int cId, int type, int value);

	public static Object constructNativeAVEngine()	{
		return new VideoPlayer();
	}
	
	public static Object constructThirdPartyAVEngine()	{
		// no third-party AV engine is provided
		return null;
	}
	
}
