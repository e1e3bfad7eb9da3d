/*
 * Bridge through which view events are passed to native code.
 */
package com.braletec.android.rmengineport.mobileextension.stzwebview;

public class WebViewEvent {
    public static native boolean onWebViewEvent(long webViewRef, int type, String jsParams);
}
