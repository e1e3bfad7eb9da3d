/*
 * Stores, reads and deletes key/value items for a web page through the plugin host, one command at
 * a time. onWebCommand parses the JSON params, keeps the onSuccess/onError callback names and the
 * context ID in fields, and dispatches saveItem, getItem or deleteItem. An item's key becomes the
 * alias of an AES key generated in the Android keystore, which marks the item as present, while
 * the value itself is written and read through Pref. Reading first needs user authentication,
 * either through BiometricPrompt from API 29 or through the device credential screen whose result
 * comes back in onActivityResult. Results reach the page as JSON via callWebCommandCallback, and
 * resetParams then frees the plugin for the next command.
 */
package com.braletec.android.plugin.keychainstorage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import app.plugin.PluginBase;
import app.plugin.PluginHost;

import com.braletec.android.plugin.keychainstorage.sharedpref.Pref;
import com.braletec.android.richmedia.AppConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import javax.crypto.KeyGenerator;

import org.json.JSONException;
import org.json.JSONObject;

public class KeychainStoragePlugin extends PluginBase {
	/*****************
     * Params names
    *****************/
	private static final String PARAM_ONSUCCESS = "onSuccess";
	/**
	 * The values of onSuccess and onError are names of page callbacks, not data;
	 * callWebCommandCallback is later invoked with these names.
	 */
	private static final String PARAM_ONERROR = "onError";
    
	//put item
    private static final String PARAM_KEY = "key";
    private static final String PARAM_VALUE = "value";    
    /**
     * authReason is appended to the biometric prompt title and passed as the credential screen
     * description when the user picks the password option.
     */
    private static final String PARAM_AUTHREASON = "authReason";
    
    /**********************
     * Commands names
    ***********************/
    private static final String COMMAND_SAVEITEM = "saveItem";
    private static final String COMMAND_GETITEM = "getItem";
    private static final String COMMAND_DELETEITEM = "deleteItem";


	 /***************************
     * Result Field names
     ***************************/

    // returned on OnSuccess
    private static final String RESULT_KEYVALUEDATA = "keyValueData";
    
    //returned on Onerror
    private static final String RESULT_ERRORMSG = "errorMsg";

	// error definitons
    private static final String ERROR_FAILED = "failed";
    /**
     * These strings go back to the page as the errorMsg field, e.g.
     * sendResultError(ERROR_ITEMNOTFOUND) yields {"errorMsg":"itemNotFound"}.
     */
    private static final String ERROR_USER_CANCELED = "userCancelled";
    private static final String ERROR_AUTHFAILED = "authFailed";
    private static final String ERROR_ITEMNOTFOUND = "itemNotFound";
    private static final String ERROR_TOO_MANY_ATTEMPTS = "TooManyAttempts";

    private static final String ERROR_DUPLICATEITEM = "duplicateItem";

    
    
   
    private static final String LOG_TAG             = "UXFMEKEY";
    /**
     * Request codes tell onActivityResult which command started the credential screen: 9 resumes a
     * read and 10 resumes a save.
     */
    private static final int FINGERPRINT_GETDATA_AUTH_REQUEST_CODE = 9;
    private static final int FINGERPRINT_SAVEDATA_AUTH_REQUEST_CODE = 10;
    /**
     * Refreshed from the host at every accepted command, so prompts and intents use the activity
     * current at that time.
     */
    private AppCompatActivity m_oActivity;
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    /**
     * Kept in fields because a read finishes in onActivityResult or in the prompt callback, after
     * authenticateUser has returned.
     */
    private String keyGet, authReason;
/**
 * Doubles as the busy flag: while non-null, onWebCommand rejects new commands, and resetParams
 * clears it.
 */
private String m_sOnSuccess = null;
    	private String m_sOnError = null ;
		/**
		 * Holds the params of the latest parsed command; onActivityResult reads it to finish a
		 * save.
		 */
		private JSONObject oParsedParams;
	private int m_nContextID ;
	private PluginHost m_oPluginContextProvider;


    @Override
    public boolean onCreate(PluginHost oPluginContextProvider) {
        // The host is kept so each command can fetch the current activity.
        m_oPluginContextProvider = oPluginContextProvider;
        return true;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResumed(Activity currentActivity) {
        // do nothing
    }

    @Override
    public void onPause() {
        // do nothing
    }

    @Override
    public void onDestroy() {

    }
    


    @Override
    public String getFeature() {
        // Feature name under which the host routes web commands to this plugin.
        return "KEYCHAINSTORAGE";
    }

    /**
     * Returning false leaves host commands unhandled by this plugin.
     */
    @Override
    public boolean onRMECommand(String feature, Hashtable<String, String> params) {
        // does nothing and doesn't want to receive all commands
        return false;
    }

    /**
     * When the application requests the plugin to show a notification
     */
    @Override
    public boolean shouldShowPushNotification() {
        return false;
    }

    /**
     * When a push notification is received, before displaying it
     */
    @Override
    public boolean onPushNotificationMessage(Context context, Map<String, String> data, int id) {
        return false;
    }

    /**
     * Handles a command sent by the web page and dispatches it to the matching action
     */
    
    @Override
    public void onWebCommand(int nContextID, String sCommand, String sParams) {
        
        // Malformed JSON is only logged, because no callback name can be read to answer the page.
        try{
        oParsedParams = new JSONObject(sParams);
        }
        catch(JSONException e) {
            Log.e(LOG_TAG, "Invalid Web Command");
            return;
        }
        // A command is in progress, so the new one is refused without touching the stored callback
        // names or context ID.
        if(m_sOnSuccess != null) {
            // another command being processed
            String sOnErrorCallback = getJSONStringValue(oParsedParams, PARAM_ONERROR);
            if(sOnErrorCallback != null) {
                // The refusal goes to the new command's own onError with no result payload.
                callWebCommandCallback(nContextID, sOnErrorCallback, null);
            }
            return;
        }
        m_oActivity = m_oPluginContextProvider.getActivity();
        m_nContextID = nContextID;
        m_sOnError = getJSONStringValue(oParsedParams, PARAM_ONERROR);
        m_sOnSuccess = getJSONStringValue(oParsedParams, PARAM_ONSUCCESS);
        // Only getItem goes through a prompt here; saveItem checks device security without
        // authenticating, and deleteItem acts at once.
        switch(sCommand) {
            case COMMAND_SAVEITEM:
                saveData(oParsedParams);
                break;
            case COMMAND_GETITEM:
                authenticateUser(oParsedParams, COMMAND_GETITEM);
                break;
            case COMMAND_DELETEITEM:
                deleteData(oParsedParams);
                break;
            default:
                break;
        }
    }


    private void deleteData(JSONObject oParams) {
        String key = getJSONStringValue(oParams, PARAM_KEY);
        try {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // A missing alias is reported as failed here, not itemNotFound as on reads.
        boolean isAliasExists = keyStore.containsAlias(key);
        if (isAliasExists) {
            keyStore.deleteEntry(key);
            // Both the keystore alias and the Pref value go, so a later save of the same key is
            // not rejected as a duplicate.
            Pref.removeValue(m_oActivity, key);
            callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
            resetParams();
        }
        else {
            sendResultError(ERROR_FAILED);
        }
       }
        catch (IOException | GeneralSecurityException e){
            sendResultError(ERROR_FAILED);
        }
    }


    /* get data if api version >= 23 */
	private void getsavedData(String key, String reason) {
		// Runs only after authentication; the keystore alias only decides whether the item exists,
		// and the value comes from Pref.
		if (AppConfig.sdkVersion >= 23) {
    String returnedValue;
		try {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		boolean isAliasExists = keyStore.containsAlias(key);
		if (isAliasExists) {
				// If Pref returns null, sedResultSuccess still succeeds with an empty JSON object.
				returnedValue = Pref.getValue(m_oActivity, key);
		sedResultSuccess(returnedValue);			
		}
		else   {
		sendResultError(ERROR_ITEMNOTFOUND);
		}
		} catch (IOException | GeneralSecurityException e) {
			// A key that cannot be recovered or was invalidated counts as a missing item rather
			// than a general failure.
			if (e instanceof UnrecoverableEntryException || e instanceof KeyPermanentlyInvalidatedException) {
				sendResultError(ERROR_ITEMNOTFOUND);
			}
			else {
				sendResultError(ERROR_FAILED);
			}
		}
		}

    }



    /* Authenticate user with biometric prompt on api 29 and above, with device credential below */
	private void authenticateUser(JSONObject oParams, String callingCommand) {


        // Stored in fields so the read can resume later with the same key and reason.
        keyGet = getJSONStringValue(oParams, PARAM_KEY);
    
        authReason = getJSONStringValue(oParams,PARAM_AUTHREASON);
      

    	if(AppConfig.sdkVersion  >= 23) {
    		if(AppConfig.sdkVersion  >= 29) {
    			
    		// Checks run in order: permission, hardware, enrolment with a secure lock screen; the
    		// first one that fails reports authFailed and stops.
    		if (m_oActivity.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
    			sendResultError(ERROR_AUTHFAILED);
    			return;	
    		}
    		
    		if (BiometricManager.from(m_oActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
    			sendResultError(ERROR_AUTHFAILED);
    			return;
    		}
    		
    		KeyguardManager keyguardManager = null;
    		keyguardManager = (KeyguardManager) m_oActivity.getSystemService(Context.KEYGUARD_SERVICE);
    		if (BiometricManager.from(m_oActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
    				keyguardManager.isDeviceSecure() == false) {
    			sendResultError(ERROR_AUTHFAILED);
    			return;
    		}

		// The main executor delivers the prompt callbacks on the UI thread, where the activity can
		// be used.
		executor = ContextCompat.getMainExecutor(m_oActivity);
		biometricPrompt = new BiometricPrompt(m_oActivity,
				executor, new BiometricPrompt.AuthenticationCallback() {
				@Override
			public void onAuthenticationError(int errorCode,
									  @NonNull CharSequence errString) {
				super.onAuthenticationError(errorCode, errString);
				// The negative button is labelled as the password option, so it opens the device
				// credential screen, whose result lands in onActivityResult.
				if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
				//	User chose the negative button: fall back to the device credential
					loginWithPassword(authReason, m_oActivity, callingCommand);
				}
				else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_CANCELED) {
				//	User pressed back button or system has cancelled authentication
					sendResultError(ERROR_AUTHFAILED);
				}
				else if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
				//	Too many failed attempts
					sendResultError(ERROR_TOO_MANY_ATTEMPTS);
				}
				else {
					sendResultError(ERROR_AUTHFAILED);
				}
			}
				// A rejected attempt is not reported to the page; the prompt stays open for
				// another try, and only errors or success end the command.
				@Override
			public void onAuthenticationFailed() {
				super.onAuthenticationFailed();
			}

				@Override
			public void onAuthenticationSucceeded(
				@NonNull BiometricPrompt.AuthenticationResult result) {
				super.onAuthenticationSucceeded(result);
				// The same prompt serves reads from onWebCommand and saves retried from
				// saveSecuredData, so the calling command picks the action.
				if (callingCommand.equalsIgnoreCase(COMMAND_SAVEITEM)) {
					saveSecuredData(oParams);
				} 
				else if (callingCommand.equalsIgnoreCase(COMMAND_GETITEM)) {
					getsavedData(keyGet, authReason);
				}

    		}
    		});
    		// BiometricPrompt needs negative button text when device credential is not an allowed
    		// authenticator, so the password option comes through that button.
    		promptInfo = new BiometricPrompt.PromptInfo.Builder()
    		.setTitle("Biometric authentication for " + authReason)
    		.setSubtitle("Authenticate using biometric credential")
    		.setNegativeButtonText("Use account password")
    		.build();
				biometricPrompt.authenticate(promptInfo);
    	}

    		else {
					/* Authenticate user for biometric below api 29*/
    		if (m_oActivity.checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT) !=
    				PackageManager.PERMISSION_GRANTED)
    		{
    			sendResultError(ERROR_AUTHFAILED);
    			return;
    		}
    		try {
    		// FingerprintManager is used only to check hardware and enrolment; the user actually
    		// authenticates on the device credential screen.
    		FingerprintManager fingerprintManager =
    				m_oActivity.getSystemService(FingerprintManager.class);
    		if (fingerprintManager.isHardwareDetected()) {
    			KeyguardManager keyguardManager = null;
    			keyguardManager = (KeyguardManager) m_oActivity.getSystemService(Context.KEYGUARD_SERVICE);
    			
    			if (!fingerprintManager.hasEnrolledFingerprints() ||
    					keyguardManager.isDeviceSecure() == false)
    			{
    				sendResultError(ERROR_AUTHFAILED);
    			}

    			else {
    				// Null title and description give the system's default text; a null intent
    				// means there is no secure lock screen, reported as authFailed.
    				Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
    				if (intent != null) {
    				if (callingCommand.equalsIgnoreCase(COMMAND_SAVEITEM)) {
    					m_oActivity.startActivityForResult(intent,FINGERPRINT_SAVEDATA_AUTH_REQUEST_CODE);
					}
					else if (callingCommand.equalsIgnoreCase(COMMAND_GETITEM)) {
					    m_oActivity.startActivityForResult(intent,FINGERPRINT_GETDATA_AUTH_REQUEST_CODE);
					}
    			}
				else  {
				sendResultError(ERROR_AUTHFAILED);
    				}
        		}
    		}
    		else {
    			sendResultError(ERROR_AUTHFAILED);
    		}
				}
				catch (Exception e) {
				// Any exception while checking or launching, such as a missing system service, is
				// reported as authFailed.
				sendResultError(ERROR_AUTHFAILED);
					}
    		
    	}
    }
}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including backing out of the credential screen, is
        // reported as userCancelled.
        switch (requestCode){
            case FINGERPRINT_GETDATA_AUTH_REQUEST_CODE:
               if (resultCode == Activity.RESULT_OK) {
				getsavedData(keyGet, authReason);

               }
               else {
				sendResultError(ERROR_USER_CANCELED);
               }
            break;
			case FINGERPRINT_SAVEDATA_AUTH_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK) {
			  // The save resumes with oParsedParams, which must still hold the params of the save
			  // that opened the screen.
			  saveSecuredData(oParsedParams);
			   } 
			else {
			sendResultError(ERROR_USER_CANCELED);
		}

        }
}

// Request device credentials when the user chose the password option of the biometric prompt
 @SuppressLint("NewApi")
private void loginWithPassword(String alias,AppCompatActivity activity, String callingCommand) {
 

  
    // alias carries authReason and is shown as the credential screen description; the request code
    // routes the result as in authenticateUser.
    if (AppConfig.sdkVersion  >= 21) {
    KeyguardManager keyguardManager =
            (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, alias);
    	
    // With no secure lock screen the intent is null and nothing is launched.
    if (intent != null) {
    	if (callingCommand.equalsIgnoreCase(COMMAND_SAVEITEM)) {
    					m_oActivity.startActivityForResult(intent,FINGERPRINT_SAVEDATA_AUTH_REQUEST_CODE);
					}
					else if (callingCommand.equalsIgnoreCase(COMMAND_GETITEM)) {
    					m_oActivity.startActivityForResult(intent,FINGERPRINT_GETDATA_AUTH_REQUEST_CODE);
					}

    }
}
}

/**
 * Clearing the onSuccess name is what lets onWebCommand accept the next command.
 */
private void resetParams(){
        m_sOnSuccess = null;
        m_sOnError = null;
}

/* save data after checking that the device is secured */
	private void saveData(JSONObject oParams) {
		// Saving needs no authentication now; it only checks that the device could authenticate
		// later, which reads require.
		if (AppConfig.sdkVersion  >= 23) {
    		if (AppConfig.sdkVersion  >= 29) {
    			
    		if (m_oActivity.checkSelfPermission(Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
    			sendResultError(ERROR_AUTHFAILED);
    			return;
    		}

    		if (BiometricManager.from(m_oActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==  BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
    			sendResultError(ERROR_AUTHFAILED);
    			return;
    		}

    		KeyguardManager  keyguardManager = (KeyguardManager) m_oActivity.getSystemService(Context.KEYGUARD_SERVICE);
    		if (BiometricManager.from(m_oActivity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ||
    				keyguardManager.isDeviceSecure() == false) {
    			sendResultError(ERROR_AUTHFAILED);
    			return;
    		}
			// All three checks passed on API 29 or higher, so the key is generated and the value
			// stored.
			saveSecuredData(oParams);	
		}
			else
			{
					/* save data if below api 29 and above api 23 */ 
    		if (m_oActivity.checkCallingOrSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
    		{
    			sendResultError(ERROR_AUTHFAILED);
    			return;
    		}
			try {
			FingerprintManager fingerprintManager = m_oActivity.getSystemService(FingerprintManager.class);
    		if (fingerprintManager.isHardwareDetected()) {
    			KeyguardManager keyguardManager = (KeyguardManager) m_oActivity.getSystemService(Context.KEYGUARD_SERVICE);
    			if (!fingerprintManager.hasEnrolledFingerprints() ||
    					keyguardManager.isDeviceSecure() == false)
    			{					
                   sendResultError (ERROR_AUTHFAILED);
    			}
    			else {
				// Enrolled fingerprints plus a secure lock screen are required before anything is
				// stored on API 23 to 28.
				saveSecuredData(oParams);						
				}
				}
    		else {
    			sendResultError(ERROR_AUTHFAILED);
    		}
			}
			catch (Exception e) {
				sendResultError(ERROR_AUTHFAILED);
			}

			}
		}
}


	private void saveSecuredData(JSONObject oParams) {
		// Key and value are read from the same params object; a save retried after authentication
		// passes that object again.
		String key = getJSONStringValue(oParams, PARAM_KEY);
		String value = getJSONStringValue(oParams, PARAM_VALUE);
		if (AppConfig.sdkVersion >= 23) {
			try {
        		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				boolean isAliasExists = keyStore.containsAlias(key);
				// An existing alias means the item is already stored, and the save is refused as
				// duplicateItem instead of overwriting.
				if (!isAliasExists) {
				// The key is created as an AES/GCM key that needs user authentication to use,
				// named by the item key so the alias marks the item.
				KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"); 
        				KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(key, KeyProperties.PURPOSE_ENCRYPT |
            					KeyProperties.PURPOSE_DECRYPT
        					)
        					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        					.setRandomizedEncryptionRequired(false)
        					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        					.setUserAuthenticationRequired(true)
        					.setUserAuthenticationValidityDurationSeconds(0);
        		// The generator is initialised on every level; only the enrollment flag needs 24.
        		if(AppConfig.sdkVersion >= 24) {
        				// From API 24 enrolling new biometrics invalidates the key, which reads
        				// then report as itemNotFound.
        				spec.setInvalidatedByBiometricEnrollment(true);
        		}
        				keyGenerator.init(spec.build());


        		keyGenerator.generateKey();
			// The value goes to Pref only after key generation succeeds, so a failed generation
			// leaves no stored value.
			Pref.setValue(m_oActivity, key, value);
            // Success is sent with no payload before the callbacks are cleared.
            callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
			resetParams();
            }
        	else  {
				sendResultError(ERROR_DUPLICATEITEM);
		}
        }
		catch (UnsupportedOperationException e){
			// A platform that cannot build this key configuration reports failed.
			sendResultError(ERROR_FAILED);
		}
		 catch (IOException | GeneralSecurityException e) {
    		// On UserNotAuthenticatedException an existing alias and value are deleted and
    		// authenticateUser runs again as a save; after the prompt succeeds, saveSecuredData
    		// finds no alias and generates a fresh key.
    		if (e instanceof UserNotAuthenticatedException) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                boolean isAliasExists = keyStore.containsAlias(key);
                if (isAliasExists) {
					keyStore.deleteEntry(key);
					Pref.removeValue(m_oActivity, key);
					authenticateUser(oParams, COMMAND_SAVEITEM);
				} 
				return;
            }
            catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e1) {
            }
			catch (GeneralSecurityException e2) {
				e2.printStackTrace();
				return;
			}
     }

			// Other keystore or I/O errors, and a failed cleanup above, end as failed.
			sendResultError(ERROR_FAILED);
     }
		}
}
	/**
	 * Sends the value as keyValueData, e.g. "abc" becomes {"keyValueData":"abc"}; without an
	 * onSuccess name nothing is sent, but the state is still reset.
	 */
	private void sedResultSuccess(String sresult) {
    	if(m_sOnSuccess != null) {
    	  	JSONObject oResult = new JSONObject();
    	  	if(sresult != null) {            	
                try {
                	oResult.put(RESULT_KEYVALUEDATA, sresult);
                }
                catch (JSONException e) {
                	// Should never happen
                }
            }
    	  	String sResult = oResult.toString();
            callWebCommandCallback(m_nContextID, m_sOnSuccess, sResult);
        }
        resetParams();
    }

	/**
	 * Sends the error code as errorMsg to the stored onError callback, skipping the call if no
	 * name was given, and always frees the plugin for the next command.
	 */
	private void sendResultError(String ErrorMsg) {
    	if(m_sOnError != null) {
    	  	JSONObject oResult = new JSONObject();
    	  	if(ErrorMsg != null) {            	
                try {
                	oResult.put(RESULT_ERRORMSG, ErrorMsg);
                }
                catch (JSONException e) {
                	// Should never happen
                }
            }
    	  	String sResult = oResult.toString();
            callWebCommandCallback(m_nContextID, m_sOnError, sResult);
        }
        resetParams();
    }

	
}
