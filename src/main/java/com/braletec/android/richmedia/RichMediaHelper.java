/*
 * Static helpers acting on the engine held by AppConfig.host. applyWhitelist enables UrlFilter
 * with the configured patterns only when the resource string is exactly "TRUE". readErrorConfig
 * stores two node names from a manifest query string; reportError, called after it, writes one
 * blocked URL into the errorCode node and starts the onError node.
 */
package com.braletec.android.richmedia;

import com.braletec.android.rmenginesdk.RMEInterface;
import com.uscc.myaccount.R;

import java.util.Hashtable;

/**
 * Acts on the activity and engine of AppConfig.host, which must be set.
 */
public class RichMediaHelper {
    /**
     * Null until readErrorConfig runs, or when the manifest lacks onError.
     */
    static String errorHandlerNode;
    static String errorCodeNode;

    public static void applyWhitelist() {
        // The host's context: its activity, or the service when it runs headless.
        final android.content.Context context = AppConfig.host.context;
        String whitelisting = context.getResources().getString(R.string.stz_whitelisting);
        boolean doWhitelisting = whitelisting.equals("TRUE");

        if (doWhitelisting) {
            String[] patterns = context.getResources().getStringArray(R.array.stz_whitelisting_list);
            com.braletec.android.rmengineport.connection.UrlFilter.setPatterns(patterns);
            com.braletec.android.rmengineport.connection.UrlFilter.enable(true);
        }
    }

    public static void readErrorConfig(String manifest) {
        Hashtable<String, String> paramsHash = new Hashtable<String, String>();
        RMEInterface.parseQuery(manifest, paramsHash);
        errorHandlerNode = paramsHash.get("onError");
        errorCodeNode = paramsHash.get("errorCode");
    }

    public static void reportError() {
        // Takes one blocked URL per call; nothing happens when none is pending.
        String blockedURL = com.braletec.android.rmengineport.connection.UrlFilter.pollBlockedUrl();

        if (blockedURL != null) {
            try {
                long engineHandle = AppConfig.host.engineHandle;
                RMEInterface.setTextContent(engineHandle, errorCodeNode, blockedURL);
            } catch (Exception e) {
            }

            // Kept in a separate try so the handler still starts if writing the URL throws.
            try {
                long engineHandle = AppConfig.host.engineHandle;
                RMEInterface.startNodeAfter(engineHandle, errorHandlerNode, 1);
            } catch (Exception e) {
            }
        }
    }
}
