/*
 * Plugin that answers the "requestreview" web command by running the Play in-app review flow and
 * reporting to JavaScript callbacks named in the command's JSON. onWebCommand stores the callbacks
 * and context id in fields. requestReview asks the ReviewManager for review info and then launches
 * the flow. Its asynchronous listeners report success or the "unknownError" error through those
 * same fields. A command is pending while m_sOnSuccess is set, and resetParams clears it when a
 * result is delivered.
 */
package com.braletec.android.plugin.inappreview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.plugin.PluginBase;
import app.plugin.PluginHost;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppReviewPlugin extends PluginBase
{
	private static final String LOG_TAG = "UXFMEAP";
	
	// Commands available
	private static final String COMMAND_REQUESTREVIEW = "requestreview";
	private static final String PARAM_ONSUCCESS = "onSuccess";
	private static final String PARAM_ONERROR = "onError";
	
	/**
	 * Last successfully parsed parameters; replaced by each web command, even one then refused as
	 * pending.
	 */
	private JSONObject oParsedParams;
	/**
	 * Non-null means a command is waiting for its result; a command without onSuccess never blocks
	 * later ones.
	 */
	String m_sOnSuccess = null;
	String m_sOnError = null;
	int m_nContextID;
	
	// Plugin result returned params
	private static final String RESULT_ERRORMSG = "errorMsg";
	
	private static final String ERROR_UNKNOWN = "unknownError";
	
	/**
	 * Taken from the host once in onCreate and used both to create the ReviewManager and to launch
	 * the review flow.
	 */
	private AppCompatActivity m_oActivity;
	private PluginHost m_oPluginContextProvider;
	
	private void requestReview(JSONObject oParams)
	{
		// Two asynchronous steps: requestReviewFlow fetches a ReviewInfo, and only a successful
		// fetch leads to launchReviewFlow; a failure at either step sends "unknownError".
		ReviewManager manager = ReviewManagerFactory.create(m_oActivity);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
		{
			public void onComplete(Task<ReviewInfo> request)
			{
				if (request.isSuccessful())
				{
					ReviewInfo reviewInfo = request.getResult();
					Task<Void> flow = manager.launchReviewFlow(m_oActivity, reviewInfo);
					flow.addOnCompleteListener(new OnCompleteListener<Void>()
					{
						public void onComplete(Task<Void> task)
						{
							// Success is reported when the launched flow completes, and the
							// callbacks are then cleared so a new request can be accepted.
							callWebCommandCallback(m_nContextID, m_sOnSuccess, null);
							resetParams();
						}
					}).addOnFailureListener(new OnFailureListener()
					{
						public void onFailure(Exception exception)
						{
							sendResultError(ERROR_UNKNOWN);
						}
					});
				}
				else
				{
					sendResultError(ERROR_UNKNOWN);
				}
			}
		}).addOnFailureListener(new OnFailureListener()
		{
			public void onFailure(Exception exception)
			{
				sendResultError(ERROR_UNKNOWN);
			}
		});
	}

	private void resetParams()
	{
		m_sOnSuccess = m_sOnError = null;
	}

	/**
	 * Sends {"errorMsg":result}, or {} for a null result, to the error callback if one was given,
	 * and always clears both callbacks so the pending state ends.
	 */
	private void sendResultError(String result)
	{
		if(m_sOnError != null)
		{
			JSONObject json = new JSONObject();
			try
			{
				if(result != null)
				{
					json.put(RESULT_ERRORMSG, result);
				}
			}
			catch (JSONException e)
			{
			}

			String resultStr = json.toString();
			callWebCommandCallback(m_nContextID, m_sOnError, resultStr);	
		}	
		resetParams();
	}

	public String getFeature()
	{
		return "INAPPREVIEW";
	}

	public boolean onCreate(PluginHost oPluginContextProvider)
	{
		m_oPluginContextProvider = oPluginContextProvider;
		m_oActivity = m_oPluginContextProvider.getActivity();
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
		m_oPluginContextProvider = null;
	}

	public boolean onRMECommand(String command, Hashtable<String, String> parameters)
	{
		return false;
	}

	public void onWebCommand(int nContextID, String command, String parameters)
	{
		try
		{
			oParsedParams = new JSONObject(parameters);
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "Invalid Web Command");
			return;
		}
		
		// The refused caller gets its own onError with no data; the stored callbacks and context
		// stay those of the pending command.
		if(m_sOnSuccess != null)
		{
			// Another webCommand is already pending
			String errorCallback = getJSONStringValue(oParsedParams, PARAM_ONERROR);
			if(errorCallback != null)
			{
				callWebCommandCallback(nContextID, errorCallback, null);
			}
			return;
		}
		
		// The pending command's context is kept until it is answered; an accepted command's is
		// stored here, so its callbacks reach it.
		m_nContextID = nContextID;
		// Callbacks are replaced for every accepted command, including unknown ones, which then
		// trigger nothing.
		m_sOnError = getJSONStringValue(oParsedParams, PARAM_ONERROR);
		m_sOnSuccess = getJSONStringValue(oParsedParams, PARAM_ONSUCCESS);
		
		if(COMMAND_REQUESTREVIEW.equals(command))
		{
			requestReview(oParsedParams);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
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

}
