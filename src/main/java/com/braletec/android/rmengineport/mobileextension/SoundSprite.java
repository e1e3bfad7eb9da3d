/*
 * Plays short sounds through one SoundPool with up to 8 streams: construct creates the pool and
 * must run before the other methods, addSound loads a file and returns its ID, play starts that ID
 * at the music stream's current volume, and destroy releases the pool.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;

import com.braletec.android.richmedia.AppConfig;

public class SoundSprite {
    private static SoundPool soundPool;
    private static AudioManager audioManager;
    
    /**
     * SoundPool returns 0 when loading fails; that is mapped to -1.
     */
    static int addSound(String filePath) {
        int result = soundPool.load(filePath, 1);
        if (result == 0)
            return -1;
        else
            return result;
    }
    
    /**
     * Errors, such as a pool that is already released, are swallowed here and in allSuspend.
     */
    static void allResume() {
        try {
        	soundPool.autoResume();
        } catch (Exception e) {
        }
    }
    
    static void allSuspend() {
        try {
        	soundPool.autoPause();
        } catch (Exception e) {
        }
    }
    
    static boolean construct() {
    	// The builder exists from API 21; before that the pool takes the stream type directly.
    	if( AppConfig.sdkVersion >= 21 ) {
    		AudioAttributes attr = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
    		soundPool = new SoundPool.Builder().setMaxStreams( 8 ).setAudioAttributes(attr).build();
    	}
    	else {
    		soundPool = new SoundPool( 8, AudioManager.STREAM_MUSIC, 0 );
    	}
        return true;
    }
    
    static void destroy() {
        soundPool.release();
        soundPool = null;
    }
    
    /**
     * filePath holds a sound ID from addSound. play returns 0 while the sample is still loading,
     * so this retries up to 50 times with 10 ms sleeps, blocking for about half a second at most,
     * and returns -1 if it never starts.
     */
    static int play(int filePath, int playLoop) {
    	if( audioManager == null ) 
    		audioManager = (AudioManager)AppConfig.host.context.getSystemService(Context.AUDIO_SERVICE);
    	// SoundPool takes a volume from 0 to 1: the stream's level over its maximum
    	float currentVolume = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

    	int streamID = 0;
    	int tries = 0;
    	// Enforce sound present & done loading
		while( streamID == 0 && tries < 50) {
			streamID = soundPool.play(filePath, currentVolume,  currentVolume, 1, playLoop, 1f);
			tries++;
			SystemClock.sleep(10);
		}
		if( streamID == 0 )
			streamID = -1;
        return streamID;
    }
    
    static void removeSound(int fileID) {
        soundPool.unload(fileID);
    }
    
    static void stop(int streamID) {
        soundPool.stop(streamID);
    }

}
