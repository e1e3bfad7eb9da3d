package com.braletec.android.rmengineport.tool;

public class SecureRandom {

	/**
	 * Creates a new generator on every call. A negative length throws NegativeArraySizeException.
	 */
	public static byte[] genBytes(int l) {
		java.security.SecureRandom tmp = new java.security.SecureRandom();
		byte[] result = new byte[l];
		tmp.nextBytes(result);
		
		return result;
	}

}
