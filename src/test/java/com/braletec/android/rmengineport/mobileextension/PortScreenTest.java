/*
 * Exercises the port layer's device, UI and web-view classes through the static entry points the
 * engine calls, each on a freshly launched app whose device and main looper RichMediaStart
 * controls. Most calls only post work to the main thread, so each step is followed by pump()
 * before its effect is checked. Effects are checked in Robolectric's shadows of the system
 * services, the view tree or the web view. Engine callbacks are checked as text lines recorded by
 * ShadowRMEInterface, and find() walks view trees to locate the widgets the port adds.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentAdapter;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.braletec.android.rmengineport.mobileextension.stzwebview.PageWebView;
import com.braletec.android.rmengineport.mobileextension.stzwebview.StzWebViewsManager;
import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;
import com.uscc.myaccount.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D26 to D28: device, UI and web views, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class PortScreenTest {
	private Context app;

	@Before
	public void launch() throws Exception {
		RichMediaStart.launch();
		RichMediaStart.play("answer grant");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void close() throws Exception {
		RichMediaStart.close();
	}

	/**
	 * Depth-first, parent before children: returns the first view of the type, the root itself
	 * included, or null. The loop condition keeps views that are not groups from being cast.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void deviceStateAndInformation() throws Exception {
		// Nothing has been broadcast yet, so the level reads -1.
		assertEquals(-1, BatteryReceiver.getBatteryLevel());
		// Level 45 on a scale of 50 is reported as a percentage: 45 * 100 / 50 = 90.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// The broadcast reaches the receiver through the main looper, so the pump must come before
		// the reads.
		RichMediaStart.pump(50);
		assertEquals(90, BatteryReceiver.getBatteryLevel());
		assertEquals(1, BatteryReceiver.isPlugged());
		BatteryReceiver.release();

		// RSSI -83 dBm is 15 ASU.
		SignalStrength strength = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).build())).build();
		shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(strength);
		RichMediaStart.pump(50);
		// After the pump, the 15 ASU set above is reported as 48.
		assertEquals(48, LevelManager.getSignalStrength());
		LevelManager.setBrightnessLevel(30);
		RichMediaStart.pump(50);
		assertEquals(30, LevelManager.getBrightnessLevel());

		// Timing is set before the LED is switched on; the notification posted with id 0 then
		// carries the 800 ms off time.
		LEDHandler.setTimeConfig(200, 800);
		LEDHandler.setState(2);
		assertEquals(800, shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0).ledOffMS);
		// Changing the colour while lit reposts notification 0 with the new colour and the same
		// timing.
		LEDHandler.setColor(0xFF00FF00);
		Notification led = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals(0xFF00FF00, led.ledARGB);
		assertEquals(800, led.ledOffMS);
		// setState(0) removes notification 0 altogether.
		LEDHandler.setState(0);
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0));

		assertEquals("RichMedia", DeviceInformation.getApplicationName());
		assertEquals("com.uscc.myaccount", DeviceInformation.getApplicationBundleName());
		assertEquals("1.0", DeviceInformation.getApplicationVersion());
		shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("Carrier");
		assertEquals("Carrier", DeviceStatus.getOperatorName());

		// Bytes that are not a PDF give 3.
		assertEquals(3, Printer.print("not a pdf".getBytes(), 9));
		File pdf = new File(app.getCacheDir(), "out.pdf");
		// The count limits the output: only the first 9 of the 13 bytes given, '%PDF-1.4 ', reach
		// the file.
		new BytesPrintAdapter("%PDF-1.4 bill".getBytes(), 9, "Bill").onWrite(null,
				ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE), null,
				new PrintDocumentAdapter.WriteResultCallback() {
				});
		assertEquals("%PDF-1.4 ", new String(Files.readAllBytes(pdf.toPath())));
		// A destination that cannot be written fails the job.
		final String[] failed = { null };
		// The same file is reopened read-only; failed[0] is set only if the adapter reports
		// through onWriteFailed.
		new BytesPrintAdapter("%PDF-1.4 bill".getBytes(), 9, "Bill").onWrite(null,
				ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY), null,
				new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFailed(CharSequence error) {
						failed[0] = "failed";
					}
				});
		assertEquals("failed", failed[0]);
	}

	@Test
	public void listBrowserReturnsTheChoice() throws Exception {
		// Holds the action and the file id that the callback receives.
		final int[] chosen = { 0, 0 };
		assertTrue(ListBrowser.launch("Bills", new int[] { 10, 11 }, new String[] { "May", "June" }, new int[] { 0, 1 },
				(action, file) -> {
					chosen[0] = action;
					chosen[1] = file;
				}));
		ListActivity list = RichMediaStart.await(ListBrowser.class);
		assertEquals(2, list.getListAdapter().getCount());
		// Clicking position 1 answers action 0 with that row's file id, 11, not its position.
		list.getListView().performItemClick(null, 1, 1);
		RichMediaStart.pump(100);
		assertArrayEquals(new int[] { 0, 11 }, chosen);
		assertTrue(ListBrowser.launch("Bills", new int[] { 10 }, new String[] { "May" }, new int[0], (action, file) -> {
			chosen[0] = action;
			chosen[1] = file;
		}));
		RichMediaStart.await(ListBrowser.class);
		// Key 4 is KEYCODE_BACK: leaving without a choice answers action 1 with file -1.
		RichMediaStart.play("key 4");
		assertArrayEquals(new int[] { 1, -1 }, chosen);
		// With fewer names than file ids, launch refuses and returns false.
		assertFalse(ListBrowser.launch("Bills", new int[] { 10 }, new String[0], new int[0], (a, f) -> { }));
	}

	@Test
	public void textInputShowsItsFieldAndReportsText() throws Exception {
		// 9 is the id the engine gets back as the first number of each TextInput.onEvent line.
		assertTrue(TextInput.construct(9));
		TextInput.setPosition(10, 20);
		TextInput.setSize(200, 40);
		TextInput.setInputType(0);
		TextInput.start("Amount");
		RichMediaStart.pump(100);
		RelativeLayout main = RichMediaStart.top().findViewById(R.id.mainLayout);
		EditText field = find(main, EditText.class);
		assertEquals("Amount", field.getText().toString());
		// The position becomes the field's margins in the main layout, so x = 10 shows as
		// leftMargin 10.
		assertEquals(10, ((RelativeLayout.LayoutParams) field.getLayoutParams()).leftMargin);
		// No pump is needed here: each text change is reported at once as event 0 with the current
		// text.
		field.setText("42");
		assertTrue(ShadowRMEInterface.lines.contains("TextInput.onEvent 9 0 42"));
		// Enter reports event 1 with the final text and, once the pump has run, the field is gone
		// from the layout.
		field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		RichMediaStart.pump(100);
		assertTrue(ShadowRMEInterface.lines.contains("TextInput.onEvent 9 1 42"));
		assertNull(find(main, EditText.class));
		// A masked number field keeps its digits hidden.
		TextInput.setInputType(7);
		TextInput.start("1234");
		RichMediaStart.pump(100);
		assertTrue(find(main, EditText.class).getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void soundSpritePlaysAtTheStreamVolume() throws Exception {
		assertTrue(SoundSprite.construct());
		File sound = new File(app.getCacheDir(), "ding.ogg");
		// An empty file is enough for the shadowed SoundPool to load it and hand out an id.
		new FileOutputStream(sound).close();
		int id = SoundSprite.addSound(sound.getPath());
		assertTrue(id > 0);
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		assertTrue(SoundSprite.play(id, 0) != 0);
		// The SoundPool sits in a private static field, read by reflection to reach the shadow's
		// record of playbacks for this path.
		ShadowSoundPool.Playback playback = shadowOf(ReflectionHelpers.<android.media.SoundPool>getStaticField(SoundSprite.class, "soundPool")).getPathPlaybacks(sound.getPath()).get(0);
		// The volume set was max / 2 in whole steps, so the expected gain is that step over the
		// maximum; with a maximum of 15 it is 7 / 15, about 0.467.
		float expected = (float) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2) / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		assertEquals(expected, playback.leftVolume, 0.001);
		SoundSprite.destroy();
	}

	@Test
	public void webViewsOpenLoadRunAndReport() throws Exception {
		// 1 is the handle the later calls use; 501 is the id reported in this view's
		// onWebViewEvent lines.
		StzWebViewsManager.createWebView(1, 501);
		StzWebViewsManager.setWebViewDisplayBox(1, 5, 6, 100, 80);
		StzWebViewsManager.setWebViewVisibility(1, true);
		// The view appears in the window only after the pump has run the queued creation,
		// placement and load.
		StzWebViewsManager.openURL(1, "https://example.com/bill");
		RichMediaStart.pump(100);
		PageWebView view = find(RichMediaStart.top().getWindow().getDecorView(), PageWebView.class);
		assertEquals("https://example.com/bill", shadowOf((WebView) view).getLastLoadedUrl());
		assertEquals(100, view.getLayoutParams().width);
		// A page's scripts reach other origins only as the web allows.
		assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
		StzWebViewsManager.loadHTML(1, "<p>Bill</p>");
		StzWebViewsManager.executeJavaScript(1, "pay()");
		RichMediaStart.pump(100);
		assertEquals("<p>Bill</p>", shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		assertTrue(shadowOf((WebView) view).getLastEvaluatedJavascript().contains("pay()"));
		// A page that fails to load is reported to the engine as event 4.
		shadowOf((WebView) view).getWebViewClient().onReceivedError(view, -2, "host lookup", "https://example.com/bill");
		assertTrue(ShadowRMEInterface.lines.contains("onWebViewEvent 501 4 https://example.com/bill"));
		// Links to apps the device lacks are taken and go nowhere.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		for (String link : new String[] { "tel:5551234", "sms:5551234?body=Paid", "market://details?id=x" }) {
			assertTrue(shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		}
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// A page asking for a resource the app cannot grant is answered at once.
		final boolean[] denied = { false };
		shadowOf((WebView) view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
			public Uri getOrigin() { return Uri.parse("https://example.com"); }
			public String[] getResources() { return new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }; }
			public void grant(String[] resources) { }
			public void deny() { denied[0] = true; }
		});
		assertTrue(denied[0]);
		// Deletion is queued too, so the view is gone only after the pump.
		StzWebViewsManager.deleteWebView(1);
		RichMediaStart.pump(100);
		assertNull(find(RichMediaStart.top().getWindow().getDecorView(), PageWebView.class));
		// A view deleted before its creation ran goes too, and a later message for it is dropped.
		StzWebViewsManager.createWebView(2, 502);
		StzWebViewsManager.deleteWebView(2);
		StzWebViewsManager.openURL(2, "https://example.com/bill");
		RichMediaStart.pump(100);
		assertNull(find(RichMediaStart.top().getWindow().getDecorView(), PageWebView.class));
	}
}
