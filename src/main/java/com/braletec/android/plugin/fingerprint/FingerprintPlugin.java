/*
 * Exposes device-lock and biometric checks to web pages as plugin commands, answering each through
 * named JavaScript callbacks. onWebCommand parses the JSON parameters, records the caller's
 * context ID and callback names in fields, then dispatches to one handler per command. Each
 * handler replies through callWebCommandCallback or sendResultError and then clears the stored
 * callbacks with resetParams. While an onSuccess callback is stored, new commands are turned away.
 * Authentication can finish later, either in a BiometricPrompt callback or in onActivityResult
 * after the device-credential screen closes.
 */
package com.braletec.android.plugin.fingerprint;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.plugin.PluginBase;
import app.plugin.PluginHost;

import com.braletec.android.richmedia.AppConfig;

import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintPlugin extends PluginBase {

    private static final String LOG_TAG = "UXFMEAUTH";

    /**
     * Request code used when starting the device-credential screen; onActivityResult handles only
     * results carrying this code.
     */
    private static final int FINGERPRINT_REQUEST_CODE = 7;

    // PARAMETERS
    private static final String PARAM_CALLBACK = "callback";
    private static final String PARAM_MESSAGE = "message";

    /**
     * Names of the JavaScript functions to call when the request succeeds or fails, read from the
     * command's JSON parameters.
     */
    private static final String PARAM_ONSUCCESS = "onSuccess";
    private static final String PARAM_ONERROR = "onError";


    // ONERROR RESULT
    private static final String RESULT_ERRORMSG = "errorMsg";

    private static final String TYPE_TOUCHID = "touchID";
    private static final String TYPE_FACEID = "faceID";
    /**
     * This and TYPE_FACE_FINGER hold the same text, "faceID,touchID", so biometricType cannot tell
     * the two hardware sets apart.
     */
    private static final String TYPE_FACE_FINGER_IRIS = TYPE_FACEID + ","+TYPE_TOUCHID;
    private static final String TYPE_FACE_FINGER = TYPE_FACEID + ","+TYPE_TOUCHID;
    /**
     * Devices with iris hardware but no face hardware are also reported under this "faceID" value.
     */
    private static final String TYPE_FACE_IRIS = TYPE_FACEID;
    private static final String TYPE_NONE = "none";




    // Command
    private static final String COMMAND_ISBIOMETRICAVAILABLE = "isBiometricAvailable";
    private static final String COMMAND_BIOMETRICTYPE = "biometricType";
    private static final String COMMAND_AUTHENTICATE = "authenticate";
    private static final String DEVICESECURE = "isDeviceSecure";


    // ErrorString
    private static final String ERROR_ACCESSDENIED = "AccessDenied";
    private static final String ERROR_NOTENROLLED = "notEnrolled";
    private static final String ERROR_AUTHFAILED = "AuthenticationFailed";
    private static final String ERROR_TOO_MANY_ATTEMPTS = "TooManyAttempts";
    private static final String ERROR_NOTSUPPORTED = "NotSupported";
    private static final String ERROR_NOTCONFIGURED = "NotConfigured";
    private static final String ERROR_UNKNOWNERROR = "unknownError";
    private static final String ERROR_NOPASSCODE = "notPasscodeSet";

    /**
     * Callbacks of the single request in progress; a non-null m_sOnSuccess marks a request as
     * pending, and resetParams clears both.
     */
    private String m_sOnSuccess, m_sOnError;


    /**
     * Context of the pending request, passed back with every callback; resetParams leaves it set
     * and the next accepted command overwrites it.
     */
    private int m_nContextID;
    private PluginHost m_oPluginContextProvider;


    /**
     * Fetched from the host on each accepted command, so handlers always use the host's current
     * activity.
     */
    private AppCompatActivity m_oActivity;

    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;



    @Override
    public String getFeature() {
        return "FINGERPRINT";
    }

    @Override
    public void onActivityResult(int nRequestCode, int nResultCode, Intent oIntent) {
        // Only the credential screens launched by onAuthenticate or loginWithPassword use this
        // request code; any other request code is ignored.
        if(nRequestCode == FINGERPRINT_REQUEST_CODE){
            if(nResultCode == Activity.RESULT_OK){
                // Success carries no data; the callback fields are then cleared so the next
                // command is accepted.
                callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
                resetParams();
            } else {
                // Any result other than RESULT_OK, such as the user backing out, is reported as
                // AuthenticationFailed; sendResultError also clears the pending state.
                sendResultError(ERROR_AUTHFAILED);
            }
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public boolean onCreate(PluginHost oPluginContextProvider) {
        // The host is kept so each web command can fetch the current activity from it.
        m_oPluginContextProvider = oPluginContextProvider;
        return true;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public boolean onPushNotificationMessage(Context oContext, Map<String, String> oHashtableParams, int nNotificationId) {
        return false;
    }

    @Override
    public boolean onRMECommand(String sCommand, Hashtable<String, String> oData) {
        return false;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onWebCommand(int nContextID, String sCommand, String sJSON) {
        JSONObject oJSONInParams;
        try {
            // Unparsable JSON is dropped before any field changes, so an already pending request
            // is left undisturbed.
            oJSONInParams = new JSONObject(sJSON);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid Web Command");
            return;
        }
        // A request is already pending: only notify the new caller's error callback
        if (m_sOnSuccess != null) {
            // The second caller gets its onError callback with no data, and the pending request's
            // stored callbacks stay in place.
            String sCallback = getJSONStringValue(oJSONInParams, PARAM_ONERROR);
            if (sCallback != null) {
                callWebCommandCallback(nContextID, sCallback, null);
            }
            return;
        }

        // A command sent without onSuccess leaves m_sOnSuccess null, so it does not block the
        // commands that follow.
        m_nContextID = nContextID;
        m_sOnError = getJSONStringValue(oJSONInParams, PARAM_ONERROR);
        m_sOnSuccess = getJSONStringValue(oJSONInParams, PARAM_ONSUCCESS);

        // The message is passed to the credential screen as its description; it may be null if the
        // parameter is absent.
        String sMessage = getJSONStringValue(oJSONInParams, PARAM_MESSAGE);

        m_oActivity = m_oPluginContextProvider.getActivity();

        switch (sCommand) {
            case COMMAND_ISBIOMETRICAVAILABLE:
                isBiometricAvailable(sMessage);
                break;
            case COMMAND_AUTHENTICATE:
                onAuthenticate(sMessage);
                break;
            case COMMAND_BIOMETRICTYPE:
                checkBiometricType(oJSONInParams);
                break;
            case DEVICESECURE:
                checkIsDeviceSecure();
                break;
            default:
                // Nothing will answer an unknown command, so it leaves nothing pending.
                resetParams();
                break;
        }
    }

    @Override
    public boolean shouldShowPushNotification() {
        return false;
    }


    /**
     * Reports the available biometric hardware types to the callback given in the parameters.
     */
    private void checkBiometricType(JSONObject oJSONInParams){
        String sCallback = getJSONStringValue(oJSONInParams, PARAM_CALLBACK);
        if(AppConfig.sdkVersion > Build.VERSION_CODES.M) {
            PackageManager oPM = m_oActivity.getPackageManager();
            boolean isFingerHWPresent = oPM.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);

            if (AppConfig.sdkVersion >= Build.VERSION_CODES.Q) {
                boolean isFaceHWPresent = oPM.hasSystemFeature(PackageManager.FEATURE_FACE);
                boolean isIrisHWPresent = oPM.hasSystemFeature(PackageManager.FEATURE_IRIS);

                // Face + Finger + Iris
                if ((isFaceHWPresent && isFingerHWPresent && isIrisHWPresent)){
                    callWebCommandCallback(m_nContextID, sCallback, TYPE_FACE_FINGER_IRIS);
                }
                // Finger + Face
                else if ((isFaceHWPresent && isFingerHWPresent)) {
                    callWebCommandCallback(m_nContextID, sCallback, TYPE_FACE_FINGER);
                }
                // Face
                else if ((isFaceHWPresent && isIrisHWPresent) || (isIrisHWPresent && isFingerHWPresent) || isFaceHWPresent || isIrisHWPresent) {
                    callWebCommandCallback(m_nContextID, sCallback, TYPE_FACE_IRIS);
                }
                // Finger
                else if (isFingerHWPresent) {
                    callWebCommandCallback(m_nContextID, sCallback, TYPE_TOUCHID);
                }else {
                    sendResultError(TYPE_NONE);
                    return;
                }
                // Reached only after one of the successful branches above; the "none" branch
                // returns earlier because sendResultError clears the callbacks itself.
                resetParams();
                return;
            } else {
                // Before Q only fingerprint hardware is queried. Without it, control falls through
                // to the "none" error below.
                if (isFingerHWPresent) {
                    callWebCommandCallback(m_nContextID, sCallback, TYPE_TOUCHID);
                    resetParams();
                    return;
                }
            }

        }
        sendResultError(TYPE_NONE);
    }
    /**
     * Biometrics are not required to be enrolled or configured.
     */
    private void checkIsDeviceSecure() {
        final KeyguardManager keyguardManager = (KeyguardManager) m_oActivity.getSystemService(Context.KEYGUARD_SERVICE);

        JSONObject oResult = new JSONObject();

        try {
            boolean isSecure = false;
            if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
                isSecure = Objects.requireNonNull(keyguardManager).isDeviceSecure();
            }else {
                isSecure = Objects.requireNonNull(keyguardManager).isKeyguardSecure();
            }
            oResult.put(DEVICESECURE, isSecure);
        } catch (JSONException e) {
            callWebCommandCallback(m_nContextID, m_sOnError, null);
            resetParams();
        }
        String sJsonPost = oResult.toString();
        callWebCommandCallback(m_nContextID, m_sOnSuccess, sJsonPost);
        resetParams();
    }

    /**
     * Checks run in a fixed order, and the first failure is sent to onError: permission, then a
     * secure lock screen, then hardware, then enrolment. From Q on, any canAuthenticate result
     * other than no hardware or none enrolled counts as available. Before M, or when the M to P
     * branch throws, the answer is NotSupported.
     */
    private void isBiometricAvailable(String sMessage) {

        if (AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
            if (AppConfig.sdkVersion >= Build.VERSION_CODES.Q) {

                if(m_oActivity.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED){
                    sendResultError(ERROR_ACCESSDENIED);
                    return;
                }

                final KeyguardManager keyguardManager = (KeyguardManager) m_oActivity.getSystemService(Context.KEYGUARD_SERVICE);
                if(!Objects.requireNonNull(keyguardManager).isDeviceSecure()){
                    sendResultError(ERROR_NOPASSCODE);
                    return;
                }

                // BIOMETRIC_WEAK accepts any class of biometric sensor, so face or iris sensors
                // also count as hardware here.
                if(BiometricManager.from(m_oActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE){
                    sendResultError(ERROR_NOTSUPPORTED);
                    return;
                }

                if(BiometricManager.from(m_oActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED){
                    sendResultError(ERROR_NOTENROLLED);

                }else{
                    callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
                    resetParams();

                }
                return;

            } else {
                if(m_oActivity.checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED){
                    sendResultError(ERROR_ACCESSDENIED);
                    return;
                }

                try {

                    final KeyguardManager mKeyguardManager = (KeyguardManager) m_oActivity.getSystemService(Context.KEYGUARD_SERVICE);
                    // First check to see if the device is secure
                    if (!Objects.requireNonNull(mKeyguardManager).isDeviceSecure()) {
                        sendResultError(ERROR_NOPASSCODE);
                        return;
                    }
                    FingerprintManager mFingerprintManager = m_oActivity.getSystemService(FingerprintManager.class);


                    if (Objects.requireNonNull(mFingerprintManager).isHardwareDetected()) {

                        if (mFingerprintManager.hasEnrolledFingerprints()) {
                            // On M to P, success also needs a non-null credential intent, which
                            // the keyguard returns only when a secure lock is set. A null intent
                            // falls through to notEnrolled.
                            Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, sMessage);

                            if (intent != null) {
                                callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
                                resetParams();
                                return;
                            }
                        }
                        sendResultError(ERROR_NOTENROLLED);
                        return;
                    }
                    sendResultError(ERROR_NOTSUPPORTED);
                    return;
                } catch (Exception e) {
                    // Any failure is reported as not supported below
                }
            }
        }

        sendResultError(ERROR_NOTSUPPORTED);

    }

    /**
     * Starts the system lock-screen credential check, and onActivityResult later turns its result
     * into the callback reply. If no intent is returned, nothing is sent here.
     */
    private void loginWithPassword(String sMessage, AppCompatActivity oActivity){
        if (AppConfig.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            final KeyguardManager keyguardManager = (KeyguardManager) oActivity.getSystemService(Context.KEYGUARD_SERVICE);
            Intent intent = Objects.requireNonNull(keyguardManager).createConfirmDeviceCredentialIntent(null, sMessage);

            if (intent != null) {
                oActivity.startActivityForResult(intent, FINGERPRINT_REQUEST_CODE);
            }
        }
    }

    /**
     * From Q on, this shows a BiometricPrompt whose callbacks reply later. From M to P, it opens
     * the device-credential screen directly, with no fingerprint prompt, and onActivityResult
     * replies. Example on Q without biometric hardware: the test at 362 fails, and control skips
     * every inner return to reach NotSupported at the end.
     */
    private void onAuthenticate(String sMessage){

        if(AppConfig.sdkVersion >= Build.VERSION_CODES.M) {
            if (AppConfig.sdkVersion >= Build.VERSION_CODES.Q) {
                if (m_oActivity.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
                    sendResultError(ERROR_ACCESSDENIED);
                    return;
                }

                if (BiometricManager.from(m_oActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                    KeyguardManager keyguardManager = (KeyguardManager) m_oActivity.getSystemService(Context.KEYGUARD_SERVICE);
                    // Biometrics must be enrolled and a secure lock set, because the prompt's
                    // negative button falls back to the lock-screen credential.
                    if (BiometricManager.from(m_oActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED && Objects.requireNonNull(keyguardManager).isDeviceSecure()) {
                        // The prompt callbacks run on the main thread through this executor, so
                        // they may touch the activity.
                        executor = ContextCompat.getMainExecutor(m_oActivity);
                        biometricPrompt = new BiometricPrompt(m_oActivity, executor, new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                super.onAuthenticationError(errorCode, errString);
                                // The "Use account password" button arrives as this error code and
                                // switches to the device-credential screen; the request stays
                                // pending until onActivityResult.
                                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                                    loginWithPassword(sMessage, m_oActivity);
                                } else if (errorCode == BiometricPrompt.ERROR_CANCELED ||
                                        errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                                    sendResultError(ERROR_AUTHFAILED);
                                } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                                    sendResultError(ERROR_TOO_MANY_ATTEMPTS);
                                } else {
                                    sendResultError(ERROR_AUTHFAILED);
                                }
                            }

                            @Override
                            public void onAuthenticationFailed() {
                                super.onAuthenticationFailed();
                            }

                            @Override
                            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                super.onAuthenticationSucceeded(result);
                                // Success passes no data; clearing the callbacks afterwards lets
                                // the next command through.
                                callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
                                resetParams();
                            }
                        });

                        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                .setTitle("Biometric login for app")
                                .setSubtitle("Log in using biometric credential")
                                .setNegativeButtonText("Use account password")
                                .build();

                        // Returns at once; the reply comes later from one of the callbacks above.
                        biometricPrompt.authenticate(promptInfo);

                        return;
                    }
                    sendResultError(ERROR_NOTCONFIGURED);
                    return;
                }
            } else {
                if(m_oActivity.checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED){
                    sendResultError(ERROR_ACCESSDENIED);
                    return;
                }
                FingerprintManager mFingerprintManager = m_oActivity.getSystemService(FingerprintManager.class);

                try {

                    if (Objects.requireNonNull(mFingerprintManager).isHardwareDetected()) {

                        KeyguardManager mKeyguardManager = (KeyguardManager) m_oActivity.getSystemService(Context.KEYGUARD_SERVICE);

                        // Enrolled fingerprints and a secure lock are both required; if either is
                        // missing, the reply is NotConfigured.
                        if (!(mFingerprintManager.hasEnrolledFingerprints() && Objects.requireNonNull(mKeyguardManager).isDeviceSecure())) {
                            sendResultError(ERROR_NOTCONFIGURED);

                            return;
                        }

                        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, sMessage);

                        if (intent != null) {
                            // The reply arrives later through onActivityResult with this request
                            // code.
                            m_oActivity.startActivityForResult(intent, FINGERPRINT_REQUEST_CODE);
                            return;
                        }

                        sendResultError(ERROR_NOTCONFIGURED);
                        return;
                    }
                    sendResultError(ERROR_NOTSUPPORTED);
                    return;
                } catch (Exception e) {
                    // Any failure is reported as not supported below
                }
            }
        }

        sendResultError(ERROR_NOTSUPPORTED);
    }

    /**
     * Clearing m_sOnSuccess ends the pending state checked in onWebCommand; m_nContextID is kept
     * until the next accepted command.
     */
    private void resetParams() {
        m_sOnSuccess = null;
        m_sOnError = null;
    }

    /**
     * Sends {"errorMsg": sResult} to the stored onError callback, or an empty object if sResult is
     * null. If no onError was given, nothing is sent, but the pending state is still cleared.
     */
    private void sendResultError(String sResult) {
        if (m_sOnError != null) {
            JSONObject oResultParams = new JSONObject();
            if (sResult != null) {
                try {
                    oResultParams.put(RESULT_ERRORMSG, sResult);
                } catch (JSONException e) {
                    // Nothing to do...
                }
            }
            String sJsonPost = oResultParams.toString();
            callWebCommandCallback(m_nContextID, m_sOnError, sJsonPost);
        }
        resetParams();
    }
}
