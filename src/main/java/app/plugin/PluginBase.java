/*
 * Base for plugins the engine drives by feature name; subclasses answer web commands, push
 * messages and activity lifecycle events. The dispatcher stores the engine handle through
 * setRMEInterface before calling onCreate. Both callback helpers pass that stored handle on to
 * RMEInterface, so they belong after that call. The static JSON helpers turn a missing or
 * unreadable key into null or the given default instead of an exception.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class PluginBase {

    public static final String KEY_NOTIFICATION_ID = "pluginNotificationId";
    public static final String KEY_DATA = "data";

    /**
     * Returns null when the key is absent or its value cannot be read as a string.
     */
    protected static String getJSONStringValue(JSONObject jsonObject, String key) {
        String value = null;
        try {
            value = jsonObject.getString(key);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Example: {"a": true} read with key "b" and default false gives false.
     */
    protected static boolean getJSONBoolValue(JSONObject jsonObject, String key, boolean defValue) {
        boolean value = defValue;
        try {
            value = jsonObject.getBoolean(key);
        } catch (JSONException e) {
        }
        return value;
    }

    protected static JSONObject getJSONObjectValue(JSONObject jsonObject, String key) {
        JSONObject value = null;
        try {
            value = jsonObject.getJSONObject(key);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * @return success
     */
    public abstract boolean onCreate(PluginHost pluginHost);

    public abstract String getFeature();

    public abstract void onWebCommand(int nCbId, String command, String szJSon);

    public abstract boolean onRMECommand(String command, Hashtable<String, String> attributes);

    /**
     * @return success
     */
    public abstract boolean onPushNotificationMessage(Context context, Map<String, String> data, int nNotifId);

    public abstract void onDestroy();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onActivityResumed(Activity activity);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract boolean shouldShowPushNotification();

    // -------------------------------------------------------------------------

    private long m_oRMEInterface = 0;

    /**
     * Package-private and final, so only code in this package sets the handle; the dispatcher does
     * so before the plugin's onCreate runs.
     */
    final void setRMEInterface(long m_oRMEInterface) {
        this.m_oRMEInterface = m_oRMEInterface;
    }

    // -------------------------------------------------------------------------

    protected boolean callWebCommandCallback(
            int callbackId, String callbackFunc, String resp) {
        // Calls the page's callbackFunc for callbackId with resp as the payload; the boolean is
        // the engine's result.
        return RMEInterface.callWebCommandCallback(m_oRMEInterface, callbackId, callbackFunc, resp);
    }

    protected boolean callWebCommandCallbackWithParams(
            int callbackId, String callbackFunc, String[] argNames, Object[] argValues) {
        // argNames and argValues are paired by index to build the named arguments of the call.
        return RMEInterface.callWebCommandCallbackWithParams(m_oRMEInterface, callbackId, callbackFunc, argNames, argValues);
    }
}
