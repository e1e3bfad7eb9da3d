/*
 * Receives the web commands and engine events that RMEInterface forwards to its registered
 * listener.
 */
package com.braletec.android.rmenginesdk;

public interface RMEngineListener {

	public void onWebCommand(String feature, int callbackId, String command, String json);
	public void onEngineEvent(int type, Object data, String command, int value);
	
}
