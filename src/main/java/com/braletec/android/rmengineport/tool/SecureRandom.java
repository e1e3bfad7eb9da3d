/*
 * Returns a new array of the requested length, filled with bytes from java.security.SecureRandom.
 */
package com.braletec.android.rmengineport.tool;

public class SecureRandom {

	public static byte[] genBytes(int length) {
		java.security.SecureRandom generator = new java.security.SecureRandom();
		byte[] result = new byte[length];
		generator.nextBytes(result);
		
		return result;
	}

}
