package com.braletec.android.rmenginesdk;

/**
 * Receives the calls that RMEInterface forwards once it is registered through setListener.
 */
public interface RMEngineListener {

	public void onWebCommand(String url, int id, String cmd, String params);
	public void onEngineEvent(int type, Object data, String url, int id);
	
}
