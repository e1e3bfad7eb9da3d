/*
 * Runs at most one barcode scan at a time through an external scan activity and reports the
 * outcome to engine nodes named in a query string. startScan stores the target names in static
 * fields and launches the activity. onScanResult reads the code and format from the result intent,
 * writes them into text targets and starts the success or cancel node.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Hashtable;

public class BarcodeScanner
{
  /**
   * Set just before the activity launches, and cleared when no scan activity exists or after
   * onScanResult reports.
   */
  public static boolean scanning = false;
  /**
   * Target names from the last accepted request; keys missing from the query leave null here.
   */
  private static String typeTarget, codeTarget, successTarget, failureTarget, cancelTarget, unsupportedTarget;

  public static void startScan(Activity activity, String queryString)
  {
    Hashtable<String, String> query = new Hashtable<String, String>(4);
    RMEInterface.parseQuery(queryString, query);

    // A rejected request reports to its own onFailure node and leaves the running scan's targets.
    if (scanning)
    {
      startNode(query.get("onFailure"));
      return;
    }

    typeTarget = query.get("type");
    codeTarget = query.get("code");
    successTarget = query.get("onSuccess");
    failureTarget = query.get("onFailure");
    cancelTarget = query.get("onUserCancelled");
    unsupportedTarget = query.get("onUnsupported");

    scanning = true;

    try
    {
      Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
      scanIntent.setClassName(activity.getPackageName(), "com.google.zxing.client.android.CaptureActivity");
      activity.startActivityForResult(scanIntent, getRequestCode());
    }
    catch (ActivityNotFoundException e)
    {
      scanning = false;
      startNode(unsupportedTarget);
    }
  }

  public static int getRequestCode()
  {
    return 11;
  }

  /**
   * Any result code other than RESULT_OK starts only the onUserCancelled node.
   */
  public static void onScanResult(int resultCode, Intent data)
  {
    if (resultCode == Activity.RESULT_OK)
    {
      String code = data.getStringExtra("SCAN_RESULT");
      String format = data.getStringExtra("SCAN_RESULT_FORMAT");
      setTextContent(codeTarget, code);
      setTextContent(typeTarget, format);
      startNode(successTarget);
    }
    else
    {
      startNode(cancelTarget);
    }

    scanning = false;
  }

  /**
   * Skips null or empty targets and null text, and swallows engine exceptions; startNode below
   * does the same.
   */
  private static void setTextContent(String target, String text)
  {
    if (target != null && !target.equals("") && text != null)
    {
      try
      {
        RMEInterface.setTextContent(AppConfig.host.engineHandle, target, text);
      }
      catch (Exception e)
      {
      }
    }
  }

  private static void startNode(String target)
  {
    if (target != null && !target.equals(""))
    {
      try
      {
        RMEInterface.startNode(AppConfig.host.engineHandle, target);
      }
      catch (Exception e)
      {
      }
    }
  }
}
