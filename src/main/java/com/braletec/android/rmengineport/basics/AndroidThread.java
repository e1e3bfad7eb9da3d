/*
 * Runs the native onThreadMainT on a new Java thread with the caller's handle, and keeps that
 * thread so terminate() can interrupt it.
 */
package com.braletec.android.rmengineport.basics;

public class AndroidThread {
	
	private static Thread workerThread;
	
	public static native void onThreadMainT(long callback);

	public static void start(final long callback) {
		// Call onThreadMainT in a new thread context.
		workerThread = new Thread(new Runnable() {

			@Override
			public void run() {
				onThreadMainT(callback);
			}
		});
		
		workerThread.start();
	}

	public static void terminate() {
		// Any exception is swallowed, such as when start() has not run yet and workerThread is
		// null.
		try
		{
			workerThread.interrupt();
		}
		catch (Exception e)
		{
		}
	}

}
