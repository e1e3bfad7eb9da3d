package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.uscc.myaccount.R;

import java.net.URLDecoder;

public class PushNotifSimulation  extends Activity{
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();

    if (intent != null && intent.getDataString() != null) {
      String urischeme = getString(R.string.stz_uri_scheme);
      String launchParam = intent.getDataString();
      String pattern = urischeme + "://PNSimulation?sl=";

      if (launchParam.startsWith(pattern)) {
        // replace removes every occurrence of the prefix, not only the leading one.
        String scriptMessage = launchParam.replace(pattern, "");
        try {
          // If decoding fails the undecoded text is passed on.
          scriptMessage = URLDecoder.decode(scriptMessage, "UTF-8");
        } catch (Exception e) {}
        ScriptedLaunchManager.getInstance(this).handleScriptMessage(this, scriptMessage);
      }

    }

    // Finishes on every path, including links that do not match.
    finish();  
  }
}
