package com.braletec.android.richmedia;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.braletec.android.rmengineport.connection.UrlFilter;
import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;
import com.braletec.shared.multilanguage.LanguageIT_IT;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job A5: the engine's commands (event 4) answered by RmeEngineHost. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
	private ActivityController<RichMedia> app;

	@Before
	public void launch() throws Exception {
		app = RichMediaStart.launch();
		RichMediaStart.play("answer grant");
		ShadowRMEInterface.started.clear();
	}

	@After
	public void close() throws Exception {
		RichMediaStart.close();
	}

	private static void command(String text) throws Exception {
		RichMediaStart.play("event 4 0 " + text);
	}

	private static void assertStarted(String... nodes) {
		assertEquals(Arrays.asList(nodes), ShadowRMEInterface.started);
	}

	@Test
	public void languageAndInformationCommands() throws Exception {
		command("setLanguage?code=it-IT");
		command("setLanguage?code=xx-XX");
		assertTrue(AppConfig.strings instanceof LanguageIT_IT);
		command("getSplashScreen?target=splash&onSuccess=s1");
		command("getFontScale?target=scale&onSuccess=s2");
		command("getAppStartTimes?target=times&onSuccess=s3");
		assertEquals("lres://splash.png", ShadowRMEInterface.texts.get("splash"));
		assertEquals("1.0", ShadowRMEInterface.texts.get("scale"));
		// Five fields, each behind a char of its length plus one; the second is always "0".
		String times = ShadowRMEInterface.texts.get("times");
		assertEquals(6, times.charAt(0));
		assertEquals("\u00020", times.substring(times.indexOf('\u0002'), times.indexOf('\u0002') + 2));
		assertStarted("s1", "s2", "s3");
	}

	@Test
	public void installAndCheckInstalledApp() throws Exception {
		command("installApp?package=/sdcard/app.apk&onSuccess=installing&onFailure=failed");
		command("installApp?onSuccess=never&onFailure=never");
		Intent install = RichMediaStart.intents.get(RichMediaStart.intents.size() - 1);
		assertEquals("application/vnd.android.package-archive", install.getType());
		command("checkInstalledApp?ID=com.uscc.myaccount/com.braletec.android.richmedia.RichMedia&onYes=yes&onNo=no&onSuccess=checked");
		command("checkInstalledApp?ID=com.not.installed/.Main&onYes=yes&onNo=absent");
		command("checkInstalledApp?ID=nopackage&onYes=yes&onNo=no&onFailure=noId");
		command("checkInstalledApp?onYes=yes&onNo=no&onFailure=noId");
		assertStarted("installing", "checked", "yes", "absent", "no", "noId");
	}

	@Test
	public void dialogBoxButtonsStartTheirNodes() throws Exception {
		RichMediaStart.play("text msg Do you agree?");
		RichMediaStart.play("text yes Yes");
		RichMediaStart.play("text no No");
		command("showDialogBox?style=OKCANCEL&mainLabel=msg&button1Label=yes&onButton1=agreed&onFailure=incomplete");
		command("showDialogBox?style=OKCANCEL&mainLabel=msg&button1Label=yes&button2Label=no&onButton1=agreed&onButton2=refused");
		command("showDialogBox?style=OK&mainLabel=msg&button1Label=yes&onButton1=agreed&onFailure=busy");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		RichMediaStart.play("click No");
		command("showDialogBox?style=OK&mainLabel=msg&button1Label=yes&onButton1=agreed&onFailure=busy");
		RichMediaStart.play("click Yes");
		assertStarted("incomplete", "busy", "refused", "agreed");
	}

	@Test
	public void screenLayoutWritesItsNodes() throws Exception {
		command("listenScreenLayout?statusBar=sb&rme=rme&TIarea=ti&statusBarStyle=sbs&statusBarBColor=sbc&orientation=o&supportedOrientations=so&density=d&onChange=changed");
		assertEquals("\"portrait-primary\"", ShadowRMEInterface.texts.get("o"));
		assertEquals("default", ShadowRMEInterface.texts.get("sbs"));
		command("screenLayout?setSupportedOrientations=landscape-secondary,landscape-primary&supportedOrientations=so&setStatusBarVisible=false&onSuccess=laidOut");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.get().getRequestedOrientation());
		assertEquals("\"landscape-primary\",\"landscape-secondary\"", ShadowRMEInterface.texts.get("so"));
		command("screenLayout?setStatusBarVisible=maybe&onSuccess=atOnce");
		assertStarted("changed", "laidOut", "changed", "atOnce");
	}

	@Test
	public void dateTimePickerWritesTheChosenValue() throws Exception {
		command("launchDateTimePicker?type=WEEK&value=when&onSuccess=picked&onError=wrongType");
		RichMediaStart.play("text when 2026-12-24");
		command("launchDateTimePicker?type=DATE&value=when&onSuccess=picked&onCancel=cancelled&onError=busy");
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RichMediaStart.pump(200);
		assertEquals("2026-12-24", ShadowRMEInterface.texts.get("when"));
		assertStarted("wrongType", "picked");
		// A node with no value yet opens the picker at the current time.
		command("launchDateTimePicker?type=TIME&value=unset&onSuccess=picked&onCancel=cancelled");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void permissionRequestsAnswerGrantedDeniedAndInvalid() throws Exception {
		command("requestpermission?permission=android.permission.CAMERA&onSuccess=ok&onFailure=no&errorCode=err");
		RichMediaStart.play("answer deny");
		assertEquals("UserDenied", ShadowRMEInterface.texts.get("err"));
		command("requestpermission?permission=android.permission.CAMERA,android.permission.RECORD_AUDIO&onSuccess=ok&onFailure=no&errorCode=err");
		RichMediaStart.play("answer grant");
		assertEquals("", ShadowRMEInterface.texts.get("err"));
		command("requestpermission?permission=android.permission.READ_SMS_UNDECLARED&onSuccess=ok&onFailure=no&errorCode=err");
		assertEquals("AccessDenied", ShadowRMEInterface.texts.get("err"));
		command("requestpermission?permission=&onFailure=invalid&errorCode=err");
		assertEquals("Invalid", ShadowRMEInterface.texts.get("err"));
		assertStarted("no", "ok", "no", "invalid");
		// A callback may ask again at once: its request gets a dialog and an answer of its own.
		final boolean[] second = { false };
		app.get().requestPermission((granted, multiple) -> app.get().requestPermission((again, m) -> second[0] = again,
				android.Manifest.permission.READ_CONTACTS), android.Manifest.permission.ACCESS_FINE_LOCATION);
		RichMediaStart.play("answer grant");
		RichMediaStart.play("answer grant");
		assertTrue(second[0]);
	}

	@Test
	public void barCodeScanReportsThroughTheActivityResult() throws Exception {
		command("scanBarCode?type=fmt&code=code&onSuccess=scanned&onUserCancelled=cancelled&onFailure=failed");
		// A request while scanning is refused to its own node and leaves the scan's targets.
		command("scanBarCode?type=fmt2&code=code2&onSuccess=scanned2&onUserCancelled=cancelled&onFailure=busy");
		// The name the app starts is the scanner library's capture screen.
		RichMediaStart.await(CaptureActivity.class);
		RichMediaStart.play("result ok SCAN_RESULT=12345 SCAN_RESULT_FORMAT=QR_CODE");
		assertEquals("12345", ShadowRMEInterface.texts.get("code"));
		assertEquals("QR_CODE", ShadowRMEInterface.texts.get("fmt"));
		command("scanBarCode?type=fmt&code=code&onSuccess=scanned&onUserCancelled=cancelled&onFailure=busy");
		RichMediaStart.play("result cancel");
		assertStarted("busy", "scanned", "cancelled");
		assertFalse(BarcodeScanner.scanning);
	}

	@Test
	public void whitelistingReportsABlockedUrl() throws Exception {
		command("whitelisting?onError=blocked&errorCode=url");
		UrlFilter.setPatterns(new String[] { "https://*.example.com/*" });
		UrlFilter.enable(true);
		assertFalse(UrlFilter.isAllowed("http://elsewhere.org/"));
		RichMediaStart.pump(200);
		UrlFilter.enable(false);
		assertEquals("http://elsewhere.org/", ShadowRMEInterface.texts.get("url"));
		assertStarted("blocked");
	}
}
