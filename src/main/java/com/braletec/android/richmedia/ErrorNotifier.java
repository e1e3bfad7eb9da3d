/*
 * Shows a full-screen message with an OK button: startWithMessage launches this activity for a
 * result with the text under the "message" extra, onCreate fills the layout from that extra and
 * the configured label, and a click closes it.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.uscc.myaccount.R;

public class ErrorNotifier extends Activity implements View.OnClickListener {
	
	public static void startWithMessage(Activity activity, int requestCode, String message) {
		Intent intent = new Intent(activity, ErrorNotifier.class);

		Bundle bundle = new Bundle();
		bundle.putString("message", message);

		intent.putExtras(bundle);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hides the status bar before the layout is inflated.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.error_notifier);
		Button ok = (Button) findViewById(R.id.ok);
		// Each view is null-checked so a layout without it still opens.
		if (ok != null) {
			ok.setText(AppConfig.strings.okLabel);
			ok.setOnClickListener(this);
		}

		TextView tv = (TextView) findViewById(R.id.text);
		if (tv != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				tv.setText(bundle.getString("message"));
			}
		}
	}

	/**
	 * Finishing without setResult returns RESULT_CANCELED to the caller's onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		// stop activity
		finish();
	}
}
