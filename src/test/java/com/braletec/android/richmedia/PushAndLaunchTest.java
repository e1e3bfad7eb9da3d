/*
 * Drives the app through RichMediaStart's scripted play commands and checks the engine side
 * through ShadowRMEInterface's recorded lines, texts and started nodes. It covers SNS registration
 * commands, a push while in the background, links, a data SMS and a push with no app launched,
 * each ending in scripted-launch calls. Each test begins with launch() or device(), and close()
 * ends the session after every test. Asynchronous answers are given time through pump calls, once
 * in a bounded loop.
 */
package com.braletec.android.richmedia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B6 to B8: SNS commands, a push arriving, and scripted launches from a link, an SMS and headless. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLaunchTest {
	/**
	 * Scripted launch string shared by the push and SMS tests; the recorded parseScriptedLaunch
	 * line must carry it unchanged.
	 */
	private static final String LAUNCH = "stz;1;A0;;payload";

	@After
	public void close() throws Exception {
		// Runs after every test, including failed ones, so each session is ended even when an
		// assertion throws.
		RichMediaStart.close();
	}

	/**
	 * Prefixes the text with "event 4 0 " and hands it to play; every SNS command below goes
	 * through this one path, with its result node names as query parameters.
	 */
	private static void command(String text) throws Exception {
		RichMediaStart.play("event 4 0 " + text);
	}

	private static List<Notification> notifications() {
		// Reads the notifications recorded by Robolectric's notification manager shadow, so the
		// push test can check the posted text.
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void snsCommandsAnswerThroughTheirNodes() throws Exception {
		// The grant answer settles the pending prompt before any SNS command runs.
		RichMediaStart.launch();
		RichMediaStart.play("answer grant");
		// Trace of the started list: empty types succeed at once into node none; the first AS
		// registration waits for a token; the second, sent while that wait is open, starts failed
		// and writes InvalidState into err; the token broadcast later starts registered.
		command("SNSRegister?types=&onSuccess=none&onError=failed&errorCode=err");
		command("SNSRegister?types=AS&token=tok&onSuccess=registered&onError=failed&errorCode=err");
		command("SNSRegister?types=AS&token=tok&onSuccess=registered&onError=failed&errorCode=err");
		assertEquals("InvalidState", ShadowRMEInterface.texts.get("err"));
		// Firebase answers with a token.
		Intent answer = new Intent(PushReceiver.ACTION_TOKEN).putExtra("registration_id", "T0KEN");
		// The token arrives as a local broadcast, and pump(200) gives the queued delivery time to
		// run before the tok node is read.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(answer);
		RichMediaStart.pump(200);
		assertEquals("T0KEN", ShadowRMEInterface.texts.get("tok"));
		// FirebasePlugin made the channel already, so the types were not saved.
		command("SNSGetNotificationTypes?types=types&onSuccess=typesRead");
		assertEquals("", ShadowRMEInterface.texts.get("types"));
		// Status is reported by making node status active rather than through a text, so the
		// setNodeActivity line is what gets checked.
		command("SNSGetNotificationStatus?target=status&onSuccess=statusRead");
		assertTrue(ShadowRMEInterface.lines.contains("setNodeActivity status true"));
		// The exact order shows each command answered through one onSuccess or onError node, with
		// no extra starts.
		assertEquals(Arrays.asList("none", "failed", "registered", "typesRead", "statusRead"), ShadowRMEInterface.started);
	}

	@Test
	public void pushInBackgroundNotifiesAndItsTapRunsTheLaunch() throws Exception {
		RichMediaStart.launch();
		// With the app in the background the push is parsed but not run at once
		// (executeScriptedLaunch false), and its alert text is posted as a notification.
		RichMediaStart.play("background");
		RichMediaStart.play("push alert=Your bill is ready sl=" + LAUNCH);
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch " + LAUNCH));
		assertTrue(ShadowRMEInterface.lines.contains("executeScriptedLaunch false"));
		assertEquals("Your bill is ready", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// The tap opens RichMedia, whose start runs the pending launch.
		RichMediaStart.play("tap");
		// The last recorded intent is the one the tap sent, so its component must be the RichMedia
		// activity.
		assertEquals(RichMedia.class.getName(), RichMediaStart.intents.get(RichMediaStart.intents.size() - 1).getComponent().getClassName());
		// The pending launch then runs with true and is destroyed afterwards.
		assertTrue(ShadowRMEInterface.lines.contains("executeScriptedLaunch true"));
		assertTrue(ShadowRMEInterface.lines.contains("destroyScriptedLaunch"));
	}

	@Test
	public void linkRunsItsLaunchAndSimulationBringsTheAppBack() throws Exception {
		RichMediaStart.launch();
		// Uri.encode escapes the semicolons so the whole launch string stays one sl query value
		// and is parsed back unescaped.
		RichMediaStart.play("link richmedia://open?sl=" + Uri.encode("stz;1;A0;;;;"));
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch stz;1;A0;;;;"));
		assertTrue(ShadowRMEInterface.lines.contains("executeScriptedLaunch true"));
		// The simulation's screen pauses the app: its A2 launch is reported, and the app comes back.
		RichMediaStart.play("link richmedia://PNSimulation?sl=" + Uri.encode("stz;2;A2;;;;"));
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch stz;2;A2;;;;"));
		assertTrue(ShadowRMEInterface.lines.contains("executeScriptedLaunch false"));
		assertEquals(RichMedia.class.getName(), RichMediaStart.intents.get(RichMediaStart.intents.size() - 1).getComponent().getClassName());
		// A launch whose first field is not stz is not parsed: the parseScriptedLaunch count stays
		// at the two from the links above.
		RichMediaStart.play("link richmedia://PNSimulation?sl=" + Uri.encode("other;2;A2;;;;"));
		assertEquals(2, ShadowRMEInterface.lines.stream().filter(l -> l.startsWith("parseScriptedLaunch")).count());
	}

	@Test
	public void dataSmsCarriesALaunch() throws Exception {
		RichMediaStart.launch();
		RichMediaStart.play("sms " + LAUNCH);
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch " + LAUNCH));
	}

	@Test
	public void pushWithoutTheAppStartsTheEngineHeadless() throws Exception {
		// device() is used instead of launch(), so the push arrives with no app started and the
		// engine must start in background mode for the launch to be parsed.
		RichMediaStart.device();
		RichMediaStart.play("push sl=stz;1;A1;;payload;;x");
		// Headless start is asynchronous, so the test pumps in 100 ms steps for at most 50 rounds,
		// about 5 seconds, stopping as soon as the launch is parsed.
		for (int i = 0; i < 50 && !ShadowRMEInterface.lines.contains("parseScriptedLaunch stz;1;A1;;payload;;x"); i++) {
			RichMediaStart.pump(100);
		}
		assertTrue(ShadowRMEInterface.lines.contains("enterBackgroundMode"));
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch stz;1;A1;;payload;;x"));
	}
}
