package com.braletec.android.richmedia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braletec.android.rmenginesdk.RMEInterface;
import com.uscc.myaccount.R;

import java.util.Vector;

/**
 * This class manages the Scripted Launch mechanisms like : 
 * <ul>
 * <li>Storing pending Scripted Launches in Shared Preferences</li>
 * <li>Checking subject of notification (if it contains a Scripted Launch)</li>
 * <li>Launching the Scripted Launch </li>
 * </ul>
 * 
 */

public class ScriptedLaunchManager {

    /**
     * Singleton. The constructor runs once and loads the shared static queue from preferences.
     */
    private static ScriptedLaunchManager instance;
    /**
     * Scripted launch strings, oldest first. Index 0 is the one processPendingLaunch works on.
     */
    private static Vector<String> pendingLaunches = null;

    
    private ScriptedLaunchManager(Context context) {
        super();
        pendingLaunches = this.loadPendingLaunches(context);
    }
    
    /**
     * Looks at field 2 only. "A0", "A1" and "A2" give 0, 1 and 2; anything else, including a
     * missing or one-character field, gives -1. For example, "k;0;A1;..." gives 1. Only the first
     * two characters are checked, so "A1x" also gives 1.
     */
    private int getLaunchType(String requestLine, String splitter){
    	int ret = -1;
    	try{
    		String[] requestNameValue = requestLine.split(";");
    		String requestType = requestNameValue[2];

    		if(requestType.charAt(0) != 'A'){
    			return ret;
    		}

    		switch(requestType.charAt(1)){
    		case '0' :
    			ret = 0;
    			break;
    		case '1' : 
    			ret = 1;
    			break;
    		case '2' :
    			ret = 2;
    			break;
    		default:
    			break;
    		}

    	}
    	catch(Throwable e){
    	}
    	
    	return ret;
    }
    
    
    /**
     * Gives singleton instance of ScriptedLaunchManager
     * @param context Context of current activity
     * @return singleton instance
     */
    public static ScriptedLaunchManager getInstance(Context context) {
        // The context is used only on the first call, to load the queue.
        if(instance == null) {
            instance = new ScriptedLaunchManager(context);
        }
        return instance;
    }

    /**
     * This method indicates if the scripted launch effectively contains a content inside.
     * @return true if scripted launch has some external content
     */
    private static boolean hasLaunchPayload(final String scriptedLaunch) {
        // Field 6 is read only when field 4 is empty. Because split drops trailing empty fields,
        // "k;0;A0;;" has four fields and gives false.
        boolean hasLaunchPayload = false;
        try {
            final String[] fields = scriptedLaunch.split(";");
            hasLaunchPayload = !fields[4].isEmpty() || !fields[6].isEmpty();
        } catch (final Throwable e) {
        }
		return hasLaunchPayload;
    }

    /**
     * This method retrieves saved pending launches from SharedPreferences 
     * @param context context of current activity
     * @return pending launch saved in SharedPreferences
     */
    private Vector<String> loadPendingLaunches(final Context context) {
        // Loads the stored entries by index, then appends SLM_SL if present. A missing element key
        // loads as null, and a missing length gives an empty queue.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final String KEY_ARRAY_LENGTH = "PREFKEY_SL_ARRAY_LENGTH";
        final String KEY_ARRAY_ELMT = "PREFKEY_SL_ARRAY";
        final String SLM_SL = "SLM_SL";
        
        final int pendingLaunchesLength = prefs.getInt(KEY_ARRAY_LENGTH, 0);
        final Vector<String> result = new Vector<String>(pendingLaunchesLength);
		for (int i = 0; i < pendingLaunchesLength; i++) {
			result.add(prefs.getString(KEY_ARRAY_ELMT + i, null));
		}
        
        String regularNotifSl = prefs.getString(SLM_SL, null);
		if(regularNotifSl != null){
			result.add(regularNotifSl);
		}
		return result;
    }

    /**
     * Rewrites the whole stored queue: it removes the old indexed keys and SLM_SL, then writes the
     * new count and each entry by index.
     */
    private void savePendingLaunches(final Context context, final Vector<String> pendingLaunches) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        final String KEY_ARRAY_LENGTH = "PREFKEY_SL_ARRAY_LENGTH";
        final String KEY_ARRAY_ELMT = "PREFKEY_SL_ARRAY";
        final String SLM_SL = "SLM_SL";
        
        final int currentPrefsLength = prefs.getInt(KEY_ARRAY_LENGTH, 0);
        
        // Erasing existing keys first.
        for (int i = 0; i < currentPrefsLength; i++) {
			prefsEditor.remove(KEY_ARRAY_ELMT + i);
		}
        prefsEditor.remove(SLM_SL);
        // apply() updates memory at once, so the puts below land after the removals. A shorter
        // queue therefore leaves no stale indexed keys.
        prefsEditor.apply();
        
        // Storing number of values stored in tab
        prefsEditor.putInt(KEY_ARRAY_LENGTH, pendingLaunches.size());
        // Storing scripted Launches strings
        for (int i = 0; i < pendingLaunches.size(); i++) {
        	prefsEditor.putString(KEY_ARRAY_ELMT + i, pendingLaunches.get(i));
		}
        // Blocking returning until all values confirmed correctly stored. 
        prefsEditor.commit();
    }

    /**
     * true starts RichMediaService with no UI. false opens RichMedia in a new task, which is
     * required when the context is a service.
     */
    private void startTarget(final Context context, final boolean inDoze) {
        if (inDoze == true) {
            context.startService(new Intent(context, RichMediaService.class));
        } else {
            Intent startIntent = new Intent(context, RichMedia.class);
            startIntent.setAction(Intent.ACTION_MAIN);
            startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
       }
    }

    /**
     * This method processes the first pending scripted launches.
     * @param context actual context of current instance (Activity/Service)
     * @param paused only used when destination is 3
     * @param destination kind of treatment : 1, 2 or 3
     * 
     */
    protected synchronized void processPendingLaunch(final Context context, final boolean paused, final int destination) {
        
        // Security check : If no pending launch : do nothing
        if(pendingLaunches.isEmpty()) {
            return;
        }
        
        boolean launchTreated = false;
        // Requires AppConfig.host to be set.
        long engineHandle = AppConfig.host.engineHandle;
        
        // Destination 1 only parses the head. The head is removed only when parsing fails (-1);
        // otherwise it stays queued for a later 2 or 3.
        switch(destination) {
        case 1:
            int ret = RMEInterface.parseScriptedLaunch(engineHandle, pendingLaunches.get(0), context.getString(R.string.stz_sns_key));
            launchTreated = ret == -1;
            break;
        // Destination 2: if the engine is paused or the app is in the background, it executes with
        // false and keeps the head. Otherwise it executes with true and removes the head.
        case 2://Resume pending launches flow
            if(AppConfig.host.paused==true || (AppConfig.resumed==false)) {
                RMEInterface.executeScriptedLaunch(engineHandle, false);
            } else {
                RMEInterface.executeScriptedLaunch(engineHandle, true);
                launchTreated = true;
            }
            break;
        // Destination 3 acts only when paused: it parses and executes the head with true, then
        // removes it.
        case 3:
            if(paused) {
                RMEInterface.parseScriptedLaunch(engineHandle, pendingLaunches.get(0), context.getString(R.string.stz_sns_key));
                RMEInterface.executeScriptedLaunch(engineHandle, true);
                launchTreated = true;
            }
            break;
        }

        // Removing the head also destroys the engine's parsed launch and saves the shorter queue
        // at once.
        if(launchTreated) {
            RMEInterface.destroyScriptedLaunch(engineHandle);
            pendingLaunches.remove(0);
            savePendingLaunches(context, pendingLaunches);
        }
    }

    /**
     * This method returns the actual pending launches list
     * @return pending launches list
     */
    public Vector<String> getPendingLaunches() {
        // Returns the live shared vector. Changes made by the caller are persisted only at the
        // next save.
        return pendingLaunches;
    }
    
    /**
     * This method manages the reception of a scripted launch : it tries to recognize the parameter. The external content is checked before storing the parameter. 
     * @param context : the actual running context (Activity or Service)
     * @param scriptedLaunch : this String should contain the scripted launch
     * @return true if the selected strategy lets the caller show a notification, otherwise false
     */
    public synchronized boolean handleScriptMessage(Context context, String scriptedLaunch) {
    	
        // Launch strategy bits
        final int PUSH_LAUNCH_DEFAULT = 0;
        final int PUSH_LAUNCH_STORE = 1; // Keep the scripted launch as pending when it has a payload
        final int PUSH_LAUNCH_EXEC = 2; // Execute the parsed scripted launch (flag false)
        final int PUSH_LAUNCH_EXEC_NB = 4; // Execute the parsed scripted launch (flag true)
        final int PUSH_LAUNCH_S_START = 8; // Start the RichMediaService service
        final int PUSH_LAUNCH_START = 16; // Start the RichMedia activity
        final int PUSH_LAUNCH_CALL = 32; // Report the scripted launch as accepted
        
        final String name = context.getString(R.string.stz_sns_key);
        // A string that does not start with stz_sns_key followed by ';' is rejected before
        // anything is stored or started.
        if(!scriptedLaunch.startsWith(((null == name) ? "" : name) + ";")) {
            return false; // Not recognized as Scripted Launch.
        }
        // Bitmask of steps, run below in a fixed order: store, execute(false), execute(true),
        // start service, start activity. CALL only sets the return value.
        int strategy = PUSH_LAUNCH_DEFAULT;
        // With no running engine, the launch type alone decides. A0 stores and reports. A1 also
        // starts the service. A2 stores and starts the activity but does not report, so no
        // notification is shown. Unknown types are only reported.
        if(AppConfig.host == null || !AppConfig.host.isEngineRunning()) {
            final int launchType = getLaunchType(scriptedLaunch, context.getString(R.string.stz_sns_key));
            switch (launchType) {
            case 0:
                strategy |= PUSH_LAUNCH_CALL;
                strategy |= PUSH_LAUNCH_STORE;
                break;
            case 1:
            	strategy |= PUSH_LAUNCH_S_START;
                strategy |= PUSH_LAUNCH_CALL;
                strategy |= PUSH_LAUNCH_STORE;
                break;
            case 2:
                strategy |= PUSH_LAUNCH_START;
                strategy |= PUSH_LAUNCH_STORE;
            	break;
            default:
                strategy |= PUSH_LAUNCH_CALL;
            }
        } else {
            // With a running engine, a parse result of -1 rejects the string and nothing is
            // stored. A foreground, unpaused engine executes at once and returns false. Otherwise
            // the string is stored and executed with false. A result of 2 starts the activity
            // instead of reporting.
            int ret = RMEInterface.parseScriptedLaunch(AppConfig.host.engineHandle, scriptedLaunch, context.getString(R.string.stz_sns_key));
            if(ret == -1) {
                return false; // Failed to parse script
            }
            if(AppConfig.host.paused == false && AppConfig.resumed == true) {
                strategy |= PUSH_LAUNCH_EXEC_NB;
            } else {
                if(ret == 2) {
                    strategy |= PUSH_LAUNCH_START;
                    strategy |= PUSH_LAUNCH_EXEC;
                    strategy |= PUSH_LAUNCH_STORE;

                } else {
                    strategy |= PUSH_LAUNCH_CALL;
                    strategy |= PUSH_LAUNCH_EXEC;
                    strategy |= PUSH_LAUNCH_STORE;

                }
            }
        }

        // Queued only when field 4 or 6 has content, and saved at once so the next load still has
        // it.
        if( ((strategy & PUSH_LAUNCH_STORE) != 0) && hasLaunchPayload(scriptedLaunch)) {
            pendingLaunches.add(scriptedLaunch);
            savePendingLaunches(context, pendingLaunches);
        }

        if( (strategy & PUSH_LAUNCH_EXEC) != 0 ) {
            // EXEC and EXEC_NB are set only in the running-engine branch, so engineHost is
            // non-null here.
            RMEInterface.executeScriptedLaunch(AppConfig.host.engineHandle, false);
        }
        
        if( (strategy & PUSH_LAUNCH_EXEC_NB) != 0) {
            RMEInterface.executeScriptedLaunch(AppConfig.host.engineHandle, true);
        }

        if( (strategy & PUSH_LAUNCH_S_START) != 0) {
            startTarget(context, true);
        }

        if( (strategy & PUSH_LAUNCH_START) != 0) {
            startTarget(context, false);
        }

        // true tells the caller to show a notification.
        return (strategy & PUSH_LAUNCH_CALL) != 0;
    }

    /**
     * Replaces the list of pending launches
     * 
     * @param newVec
     *            new vector of pending launches
     */
    public void setPendingLaunches(final Vector<String> newVec) {
        // Replaces the shared queue in memory only. Nothing is saved here.
        ScriptedLaunchManager.pendingLaunches = newVec;
    }
}
