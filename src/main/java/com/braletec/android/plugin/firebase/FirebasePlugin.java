/*
 * Bridges commands from a web page to Firebase Analytics and Firebase Messaging, and prepares the
 * app for push notifications. onWebCommand parses the JSON arguments, stores the caller's
 * onSuccess and onError callback names with the context id, and dispatches to one handler per
 * command. Each handler reports through callWebCommandCallback or the sendResult helpers, which
 * clear the stored callbacks afterwards. Because those fields are shared, a new command is turned
 * away while one with an onSuccess callback is still pending, and an asynchronous token request
 * keeps them set until its task completes. onCreate asks for the notification permission and
 * creates the default channel, and onPushNotificationMessage forwards incoming push data as a
 * script message.
 */
package com.braletec.android.plugin.firebase;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.plugin.PluginBase;
import app.plugin.PluginHost;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.richmedia.ScriptedLaunchManager;
import com.uscc.myaccount.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FirebasePlugin extends PluginBase {
    final static private String LOG_TAG = "UXFMEFB";

    private final static String COMMAND_LOGEVENT = "logevent";
    private final static String COMMAND_GETTOKEN = "getFCMToken";
    private final static String COMMAND_SETUSERID = "setUserID";
    private final static String COMMAND_SETUSERPROPERTY = "setUserProperty";

    private final static String PARAM_USERID = "userID";
    private final static String PARAM_KEY = "key";
    private final static String PARAM_VALUE = "value";
    private final static String PARAM_ONSUCCESS = "onSuccess";
    private final static String PARAM_ONERROR = "onError";
    private final static String PARAM_NAME = "name";
    private final static String PARAM_EVENTPARAMETERS = "eventParameters";

    private final static String ERROR_INVALIDDATA = "InvalidData";
    private final static String ERROR_TOKENNOTSET = "FCMTokenNotSet";
    private final static String ERROR_UNKNOWNERROR = "unknownError";

    private final static String RESULT_TOKEN = "token";
    private final static String RESULT_ERRORMSG = "errorMsg";

    private static int NOTIFICATION_ID = FirebasePlugin.class.getName().hashCode();
    private static final String NOTIFICATION_CHANNEL_NAME = "Default";
    /**
     * Key added to each forwarded push payload; its value tells whether the message carried a
     * Firebase message id.
     */
    private static String TAPPED = "notificationTapped";

    /**
     * Host supplied in onCreate; its application context backs every Analytics call, and it is
     * cleared in onDestroy.
     */
    private PluginHost m_oPluginContextProvider;

    /**
     * Callback names for the command in progress. A non-null m_sOnSuccess marks the plugin busy,
     * and resetParams clears both.
     */
    private String m_sOnSuccess;
    private String m_sOnError;
    /**
     * Context id of the pending command, reused when an asynchronous result arrives later.
     */
    private int m_nContextID;
    /**
     * Request code passed when asking for the notification permission.
     */
    private static final int PN_REQUEST_CODE = 12;
    private Activity m_oActivity;

    @Override
    public boolean shouldShowPushNotification() {
        return true;
    }

    /**
     * Converts one flat JSON object into a Bundle, typing each value by what JSONTokener parses
     * from its string form. For example "7" becomes an int, "3000000000" a long, "2.5" a double
     * and "true" a boolean, and anything else is stored as the original string. A value that
     * cannot be tokenized is printed and its key skipped, rather than failing the whole object.
     * Nested objects and arrays are not expanded here and end up as their JSON text.
     */
    private Bundle createBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        Iterator<String> iterator = jsonObject.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            String valueToParse = jsonObject.optString(key);
            try {
                Object obValue = new JSONTokener(valueToParse).nextValue();
                switch (obValue.getClass().getSimpleName()) {
                    case "Long":
                        bundle.putLong(key, Long.parseLong(valueToParse));
                        break;
                    case "Boolean":
                        bundle.putBoolean(key, Boolean.parseBoolean(valueToParse));
                        break;
                    case "Double":
                        bundle.putDouble(key, Double.parseDouble(valueToParse));
                        break;
                    case "Integer":
                        bundle.putInt(key, Integer.parseInt(valueToParse));
                        break;
                    default:
                        bundle.putString(key, valueToParse);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return bundle;
    }

    /**
     * Requests the messaging registration token asynchronously and does not read the JSON
     * arguments. The stored callbacks stay set until onComplete fires, so other commands are
     * refused meanwhile if an onSuccess was given. Success sends {"token": ...} to onSuccess, and
     * failure sends the FCMTokenNotSet error to onError.
     */
    private void getFCMToken(final JSONObject jsonObject) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    sendResultError(ERROR_TOKENNOTSET);
                    return;
                }
                String token = task.getResult();
                sendResultSuccess(token);
            }
        });

    }

    /**
     * Logs an Analytics event named by the name argument. eventParameters may be a nested object
     * or a string holding JSON, since getString returns the text of either. Values are typed as in
     * createBundle, except that an array becomes a list of Bundles and an object becomes a nested
     * Bundle. Any value that fails to parse, or an array element that is not an object, aborts the
     * whole event with InvalidData before anything is logged.
     */
    private void logEvent(final JSONObject jsonObject) {
        String name = PluginBase.getJSONStringValue(jsonObject, PARAM_NAME);
        JSONObject eventParameters;
        try {
            String str = jsonObject.getString(PARAM_EVENTPARAMETERS);
            eventParameters = new JSONObject(str);
        } catch (JSONException e) {
            sendResultError(ERROR_INVALIDDATA);
            return;
        }

        Bundle bundle = new Bundle();
        Iterator<String> iterator = eventParameters.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String valueToParse = eventParameters.optString(key);
            try {
                ArrayList<Bundle> parcelableArrayList = new ArrayList<>();
                Object obValue = new JSONTokener(valueToParse).nextValue();
                switch (obValue.getClass().getSimpleName()) {
                    case "Long":
                        bundle.putLong(key, Long.parseLong(valueToParse));
                        break;
                    case "Boolean":
                        bundle.putBoolean(key, Boolean.parseBoolean(valueToParse));
                        break;
                    case "Double":
                        bundle.putDouble(key, Double.parseDouble(valueToParse));
                        break;
                    case "Integer":
                        bundle.putInt(key, Integer.parseInt(valueToParse));
                        break;
                    // Each element must itself be an object, and createBundle flattens it. For
                    // example {"items":[{"id":1},{"id":2}]} yields a list of two Bundles under
                    // "items".
                    case "JSONArray":
                        for (int i = 0; i < eventParameters.getJSONArray(key).length(); i++) {
                            parcelableArrayList.add(createBundle(eventParameters.getJSONArray(key).getJSONObject(i)));
                        }
                        bundle.putParcelableArrayList(key, parcelableArrayList);
                        break;
                    case "JSONObject":
                        // The object is read again from its JSON text and flattened one level;
                        // deeper objects inside it stay as strings.
                        bundle.putBundle(key, (createBundle(new JSONObject(eventParameters.getString(key)))));
                        break;

                    default:
                        bundle.putString(key, valueToParse);
                        break;
                }
            } catch (JSONException e) {
                sendResultError(ERROR_INVALIDDATA);
                return;
            }

        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_oPluginContextProvider.getContextWrapper().getApplicationContext());
        firebaseAnalytics.logEvent(name, bundle);

        // Success is reported with no payload, then the callbacks are cleared so the next command
        // is accepted.
        callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
        resetParams();
    }

    private void resetParams() {
        m_sOnSuccess = null;
        m_sOnError = null;
    }

    /**
     * Sends {"errorMsg": ...} to the stored onError callback when one was given; otherwise nothing
     * is sent. Either way the callbacks are cleared so the plugin is no longer busy. A null
     * message yields {}.
     */
    private void sendResultError(String errorMsg) {
        if (m_sOnError != null) {
            JSONObject json = new JSONObject();
            if (errorMsg != null) {
                try {
                    json.put(RESULT_ERRORMSG, errorMsg);
                } catch (JSONException e) {
                }
            }
            String jsonStr = json.toString();
            callWebCommandCallback(m_nContextID, m_sOnError, jsonStr);
        }
        resetParams();
    }

    /**
     * Counterpart of sendResultError for the token result: {"token": ...} goes to onSuccess, and a
     * null token gives {}. The callbacks are cleared whether or not a callback was set.
     */
    private void sendResultSuccess(String token) {
        if (m_sOnSuccess != null) {
            JSONObject json = new JSONObject();
            if (token != null) {
                try {
                    json.put(RESULT_TOKEN, token);
                } catch (JSONException e) {
                }
            }
            String jsonStr = json.toString();
            callWebCommandCallback(m_nContextID, m_sOnSuccess, jsonStr);
        }
        resetParams();
    }

    /**
     * Passes the userID argument straight to Analytics and reports success without checking it.
     */
    private void setUserID(final JSONObject jsonObject) {
        String userID = PluginBase.getJSONStringValue(jsonObject, PARAM_USERID);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_oPluginContextProvider.getContextWrapper().getApplicationContext());
        firebaseAnalytics.setUserId(userID);

        callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
        resetParams();
    }

    /**
     * Sets one Analytics user property from the key and value arguments, then reports success with
     * no payload.
     */
    private void setUserProperty(final JSONObject jsonObject) {
        String key = PluginBase.getJSONStringValue(jsonObject, PARAM_KEY);
        String value = PluginBase.getJSONStringValue(jsonObject, PARAM_VALUE);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(m_oPluginContextProvider.getContextWrapper().getApplicationContext());
        firebaseAnalytics.setUserProperty(key, value);

        callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
        resetParams();
    }

    @Override
    public String getFeature() {
        return "FIREBASE";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    /**
     * Keeps the host and its activity. On sdkVersion TIRAMISU or later it asks for
     * POST_NOTIFICATIONS if that is not yet granted; the answer is not handled in this class.
     * Returns true once the channel is in place.
     */
    @Override
    public boolean onCreate(PluginHost pluginContextProvider) {
        this.m_oPluginContextProvider = pluginContextProvider;
        m_oActivity = pluginContextProvider.getActivity();

        NotificationManager mNotificationManager =
                (NotificationManager) m_oActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        if (AppConfig.sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            if (m_oActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                String[] permissionArr = new String[]{Manifest.permission.POST_NOTIFICATIONS};
                m_oActivity.requestPermissions(permissionArr, PN_REQUEST_CODE);
            }
        }

        // The channel id is read from a string resource, while the name shown to users is fixed as
        // Default.
        String NOTIFICATION_CHANNEL_ID = m_oActivity.getString(R.string.stz_default_notif_channel_id);
        // The user-visible name of the channel.
        CharSequence name = NOTIFICATION_CHANNEL_NAME;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel for the notification
            if (mNotificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                NotificationChannel mChannel =
                        new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                // Importance is raised to high before the channel is registered, so the created
                // channel is high importance rather than the default passed to the constructor.
                mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);

            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        m_oPluginContextProvider = null;
    }

    @Override
    public void onPause() {

    }

    /**
     * On sdkVersion 31 or later the message is ignored here. Below that, the data map is tagged
     * with notificationTapped, "true" when it has a google.message_id entry and "false" otherwise.
     * It is then serialized to JSON and embedded in a script message for ScriptedLaunchManager.
     * The map passed in is changed in place, and the method returns false in every case.
     */
    @Override
    public boolean onPushNotificationMessage(Context context, Map<String, String> data, int id) {

        if (AppConfig.sdkVersion >= 31) {
            return false;
        } else {
            if (data != null) {
                if (!data.containsKey("google.message_id")) {
                    data.put(TAPPED, "false");
                } else {
                    data.put(TAPPED, "true");
                }
                String dataJson = new JSONObject(data).toString();
                String message = "stz;0;A0;Bnull=null;null;FHAWK_notification_data=" + dataJson + ";HAWK_notification_reception;";
                ScriptedLaunchManager.getInstance(context).handleScriptMessage(context, message);
            }
        }
        return false;
    }

    @Override
    public boolean onRMECommand(String command, Hashtable<String, String> parameters) {
        return false;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onWebCommand(int contextId, String commandId, String jsonArgs) {
        JSONObject jsonObject;
        try {
            // Unparseable arguments are only logged, and no callback can run because the callback
            // names are inside them.
            jsonObject = new JSONObject(jsonArgs);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid Web Command");
            return;
        }

        // A command is already pending: the new one gets its onError called with no payload and is
        // dropped, leaving the pending callbacks untouched. A caller that omits onSuccess never
        // marks the plugin busy.
        if (m_sOnSuccess != null) {
            String onError = PluginBase.getJSONStringValue(jsonObject, PARAM_ONERROR);
            if (onError != null) {
                callWebCommandCallback(contextId, onError, null);
            }
            return;
        }

        // Stored before dispatch because every handler, including the asynchronous token request,
        // reads the callbacks from these fields.
        this.m_nContextID = contextId;
        m_sOnError = PluginBase.getJSONStringValue(jsonObject, PARAM_ONERROR);
        m_sOnSuccess = PluginBase.getJSONStringValue(jsonObject, PARAM_ONSUCCESS);

        if (commandId.equals(COMMAND_LOGEVENT)) {
            logEvent(jsonObject);
        } else if (commandId.equals(COMMAND_GETTOKEN)) {
            getFCMToken(jsonObject);
        } else if (commandId.equals(COMMAND_SETUSERID)) {
            setUserID(jsonObject);
        } else if (commandId.equals(COMMAND_SETUSERPROPERTY)) {
            setUserProperty(jsonObject);
        } else {
            // Unknown command ids get the unknownError message on onError.
            sendResultError(ERROR_UNKNOWNERROR);
        }
    }
}
