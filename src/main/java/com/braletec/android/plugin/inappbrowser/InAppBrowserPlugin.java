/*
 * Plugin that opens a web page in a separate InAppBrowserActivity on an "open" web command and
 * closes it on "close". Results go to JavaScript callbacks named in the command's JSON parameters.
 * onWebCommand stores those callbacks and the context id in fields, then starts the activity for
 * result with a BrowserViewClient placed in a static field of that activity. The client reads the
 * same fields to send URL, load, HTTP and SSL events to the event callback, and onActivityResult
 * fires the close callback when the activity ends cancelled. A command counts as pending while
 * successCallback is set, and new commands are refused until it clears.
 */
package com.braletec.android.plugin.inappbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.plugin.PluginHost;

import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.rmengineport.connection.CertificateTrustManager;
import com.braletec.android.rmengineport.connection.UrlFilter;

import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.plugin.PluginBase;

public class InAppBrowserPlugin extends PluginBase
{
	// Private vars
	private PluginHost contextProvider;
	/**
	 * Activity from the host, refreshed on every open or close command; used to start the browser
	 * and to send the close broadcast.
	 */
	private Activity activity;
	/**
	 * True from a successful open until close or a cancelled return from the browser activity;
	 * blocks a second open meanwhile.
	 */
	private boolean browserOpen = false;
	/**
	 * Function names taken from the last accepted command's JSON; a non-null successCallback marks
	 * a command as pending, and eventCallback survives resetParams.
	 */
	private String successCallback,  errorCallback, eventCallback, closeCallback;
	/**
	 * Context of the last accepted command; every callback, including events raised later by the
	 * web view client, is sent to it.
	 */
	private int contextId;

	/**
	 * Builds a JSON object from whichever of the two strings are non-null and passes it to the
	 * event callback, e.g. ("HTTPError", "404") gives
	 * {"errorMsg":"HTTPError","description":"404"}; does nothing when no event callback was given.
	 */
	private void sendEventError(String errorMessage, String description)
	{
		if(eventCallback != null)
		{
			JSONObject json = new JSONObject();
			try
			{
				if(errorMessage != null)
				{
					json.put("errorMsg", errorMessage);
				}
				if(description != null)
				{
					json.put("description", description);
				}
			}
			catch (JSONException e)
			{
			}

			String errorDetails = json.toString();
			callWebCommandCallback(contextId, eventCallback, errorDetails);
		}
	}
	
	private void resetParams()
	{
		// eventCallback is left alone so events keep flowing while the browser stays open after an
		// open command's result has been delivered.
		successCallback = errorCallback = closeCallback = null;
	}
	
	/**
	 * Reports a failed command through the error callback, sending {} when errorMessage is null,
	 * then clears the result and close callbacks whether or not an error callback existed, which
	 * ends the pending state.
	 */
	private void sendResultError(String errorMessage)
	{
		if(errorCallback != null)
		{
			JSONObject json = new JSONObject();
			try
			{
				if(errorMessage != null)
				{
					json.put("errorMsg", errorMessage);
				}
			}
			catch (JSONException e)
			{
			}

			String errorDetails = json.toString();
			callWebCommandCallback(contextId, errorCallback, errorDetails);
		}
		resetParams();		
	}

	public String getFeature()
	{
		return "INAPPBROWSER";
	}

	public boolean onCreate(PluginHost contextProvider)
	{
		this.contextProvider = contextProvider;
		return true;
	}

	public void onPause()
	{
	}

	public void onResume()
	{
	}

	public void onDestroy()
	{
		this.contextProvider = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		// 6 is the request code passed to startActivityForResult for the browser; a cancelled
		// result marks the browser as closed, so the close callback fires and a new open becomes
		// possible.
		if((6 == requestCode) && (resultCode == Activity.RESULT_CANCELED))
		{
			callWebCommandCallback(contextId, closeCallback, null);
			browserOpen = false;
			resetParams();			
		}
	}

	public void onActivityResumed(Activity activity)
	{
	}

	public boolean onPushNotificationMessage(Context context, Map<String, String> data, int nNotifId)
	{
		return false;
	}

	public boolean shouldShowPushNotification()
	{
		return false;
	}

	// WebView client shared with InAppBrowserActivity
	public class BrowserViewClient extends WebViewClient
	{
		/**
		 * Spinner shown while a page loads; at most one exists at a time because onPageStarted
		 * only creates one when this is null.
		 */
		private ProgressBar progressBar = null;

		

		/**
		 * Forwards every navigation URL to the event callback as a "url" parameter and always
		 * returns false, so the web view loads each URL itself.
		 */
		private boolean sendUrlEvent(final String url)
		{
			boolean shouldOverride = false;
			if(eventCallback != null) {
				callWebCommandCallbackWithParams(contextId, eventCallback, new String[]{"url"}, new String[]{url});
			}
			return shouldOverride;
		}

		private void reportLoadError(int errorCode, String description)
		{
			// Maps platform error codes onto names for the event callback; e.g. ERROR_UNKNOWN with
			// a description containing "ERR_FILE_NOT_FOUND" becomes "FileNotFoundError",
			// ERROR_HOST_LOOKUP or ERROR_CONNECT becomes "ConnectionError", anything else
			// "UnknownError".
			String errorId = "UnknownError";
			if(errorCode == WebViewClient.ERROR_FILE_NOT_FOUND || (errorCode == WebViewClient.ERROR_UNKNOWN && description.contains("ERR_FILE_NOT_FOUND")))
			{
				errorCode = WebViewClient.ERROR_FILE_NOT_FOUND;
				errorId = "FileNotFoundError";
			}
			else if(errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT)
			{
				errorId = "ConnectionError";
			}
			sendEventError(errorId, description);
		}

		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished( view, url );
			// The parent cast matches onPageStarted, which put the spinner into the same
			// RelativeLayout.
			if(progressBar != null)
			{
				((RelativeLayout)view.getParent()).removeView(progressBar);
				progressBar = null;
			}
		}

		public void onPageStarted(WebView view, String url, Bitmap mFavicon)
		{
			super.onPageStarted(view, url, mFavicon);
			if(progressBar == null)
			{
				// Assumes the web view's parent is a RelativeLayout; the spinner is added there
				// and centred over the page.
				progressBar = new ProgressBar(view.getContext());
				progressBar.setIndeterminate(true);
				((RelativeLayout)view.getParent()).addView(progressBar);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)progressBar.getLayoutParams();
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				progressBar.setLayoutParams(layoutParams);
			}
		}

		public void onReceivedError(WebView view, int errorcode, String description, String failingUrl)
		{
			super.onReceivedError(view, errorcode, description, failingUrl);
			// On API 23 and later errors arrive through the WebResourceError overload below, whose
			// super call can route here, so reporting only on older versions keeps each error from
			// being reported twice.
			if(AppConfig.sdkVersion < 23)
			{
				reportLoadError(errorcode, description);
			}
		}

		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error)
		{
			super.onReceivedError(view, request, error);
			reportLoadError(error.getErrorCode(), error.getDescription().toString());
		}

		public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			super.onReceivedHttpError(view, request, errorResponse);
			// The HTTP status code becomes the description, so a 404 response sends
			// {"errorMsg":"HTTPError","description":"404"}.
			sendEventError("HTTPError", String.valueOf(errorResponse.getStatusCode()));
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			CertificateTrustManager certificateTrustManager = CertificateTrustManager.getInstance();
			try
			{
				// A certificate accepted by CertificateTrustManager lets the load continue despite
				// the WebView's SSL error; a rejected one falls back to the default handling,
				// which cancels the load, and is reported as an "SSLError" event.
				certificateTrustManager.checkCertificate(error.getCertificate());
				handler.proceed();
			}
			catch (CertificateException e)
			{
				super.onReceivedSslError(view, handler, error);
				sendEventError("SSLError", error.toString());
			}
		}

		public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request)
		{
			WebResourceResponse response = super.shouldInterceptRequest(view, request);
			// Requests whose URL UrlFilter rejects get an empty 403 "Forbidden" response instead
			// of being loaded; allowed ones keep the default result, normally null, so the web
			// view fetches them.
			if (!UrlFilter.isAllowed(request.getUrl().toString()))
			{
				response = new WebResourceResponse(null, null, 403, "Forbidden", null, null);
			}
			return response;
		}

		public WebResourceResponse shouldInterceptRequest (WebView view, String url)
		{
			WebResourceResponse response = super.shouldInterceptRequest(view, url);
			// This URL-only overload filters only below API 21, where the request-based overload
			// is not called; the empty response blocks the load there.
			if (AppConfig.sdkVersion < 21 && !UrlFilter.isAllowed(url))
			{
				response = new WebResourceResponse(null, null, null);
			}
			return response;
		}

		// return false if we're in the browser, true if we should let the activity handle this
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return sendUrlEvent(request.getUrl().toString());
		}
		
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return sendUrlEvent(url);
		}
	}

	public boolean onRMECommand(String command, Hashtable<String, String> hashtable)
	{
		return false;
	}

	public void onWebCommand(int contextId, String command, String parameters)
	{
		JSONObject parsedParams;

		try
		{
			// Unparseable parameters are dropped with no callback, since no callback names can be
			// read.
			parsedParams = new JSONObject(parameters);
		}
		catch (JSONException e)
		{
			Log.e("UXFMEIAB", "Invalid Web Command");
			return;
		}

		// While a command is pending, the new caller is answered through its own onError with no
		// data, and the stored state is left untouched.
		if(successCallback != null)
		{
			// Another webCommand is already pending
			String errorCallback = getJSONStringValue(parsedParams, "onError");
			if(errorCallback != null)
			{
				callWebCommandCallback(contextId, errorCallback, null);
			}
			return;
		}
		if(browserOpen && "open".equals(command))
		{
			String errorCallback = getJSONStringValue(parsedParams, "onError");
			if(errorCallback != null)
			{
				callWebCommandCallback(contextId, errorCallback, null);
			}
			return;
		}

		// From here the new command replaces the callbacks and the context, even when it later
		// fails.
		this.contextId = contextId;
		errorCallback = getJSONStringValue(parsedParams, "onError");
		successCallback = getJSONStringValue(parsedParams, "onSuccess");
		eventCallback = getJSONStringValue(parsedParams, "onEvent");
		closeCallback = getJSONStringValue(parsedParams, "onClose");

		if("open".equals(command) || "close".equals(command))
		{
			activity = contextProvider.getActivity();
			if("open".equals(command))
			{
				String url = getJSONStringValue(parsedParams, "url");
				String title = getJSONStringValue(parsedParams, "title");
				String barColor = getJSONStringValue(parsedParams, "barColor");
				String titleColor = getJSONStringValue(parsedParams, "titleColor");
				String closebuttonColor = getJSONStringValue(parsedParams, "closeButtonColor");

				if(URLUtil.isValidUrl(url))
				{
					// The activity picks up this client from the static field, which is how events
					// from its web view reach this plugin's callbacks.
					InAppBrowserActivity.sharedWebViewClient = new BrowserViewClient();

					Intent myIntent = new Intent(activity, InAppBrowserActivity.class);
					myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					Bundle extras = new Bundle();
					extras.putString("url", url);
					extras.putString("title", title);
					extras.putString("barColor", barColor);
					extras.putString("titleColor", titleColor);
					extras.putString("closeButtonColor", closebuttonColor);
					// The caller's current requested orientation is passed so the browser can use
					// the same one.
					extras.putInt("orientation", activity.getRequestedOrientation());
					myIntent.putExtras(extras);

					activity.startActivityForResult(myIntent, 6);					
					browserOpen = true;

					if(successCallback != null)
					{
						callWebCommandCallback(this.contextId, successCallback, null);
						// Only the result callbacks are cleared, ending the pending state, while
						// the event and close callbacks stay set for the open browser.
						successCallback = errorCallback = null;
					}
				}
				else
				{
					sendResultError("InvalidRequest");
				}
			}
			else if("close".equals(command))
			{
				// The browser activity is told to close by an "actionClose" broadcast; the success
				// callback is sent at once without waiting for it.
				Intent closeIntent = new Intent("actionClose");
				activity.sendBroadcast(closeIntent);
				callWebCommandCallback(this.contextId, successCallback, null);
				resetParams();
				eventCallback = null;
				browserOpen = false;
			}
		}
		else
		{
			// Unknown commands fail through the error callback with {}.
			Log.e("UXFMEIAB", "Unknown command " + command);
			sendResultError(null);
		}
	}
}
