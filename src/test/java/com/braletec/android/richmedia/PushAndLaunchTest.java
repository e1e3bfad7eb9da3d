package com.braletec.android.richmedia;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B6 to B8: SNS commands, a push arriving, and scripted launches from a link, an SMS and headless. */
@RunWith(RobolectricTestRunner.class)
public class PushAndLaunchTest {
	private static final String LAUNCH = "stz;1;A0;;payload;;x";

	@After
	public void close() throws Exception {
		RichMediaStart.close();
	}

	private static void command(String text) throws Exception {
		RichMediaStart.play("event 4 0 " + text);
	}

	private static void push(String... keysAndValues) {
		RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			message.addData(keysAndValues[i], keysAndValues[i + 1]);
		}
		Robolectric.buildService(RichMediaFcmService.class).create().get().onMessageReceived(message.build());
	}

	private static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	@Test
	public void snsCommandsAnswerThroughTheirNodes() throws Exception {
		RichMediaStart.launch();
		RichMediaStart.play("answer grant");
		command("SNSRegister?types=&onSuccess=none&onError=failed&errorCode=err");
		command("SNSRegister?types=AS&token=tok&onSuccess=registered&onError=failed&errorCode=err");
		command("SNSRegister?types=AS&token=tok&onSuccess=registered&onError=failed&errorCode=err");
		assertEquals("InvalidState", ShadowRMEInterface.texts.get("err"));
		// Firebase answers with a token.
		Intent answer = new Intent(PushReceiver.ACTION_TOKEN).putExtra("registration_id", "T0KEN");
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(answer);
		RichMediaStart.pump(200);
		assertEquals("T0KEN", ShadowRMEInterface.texts.get("tok"));
		// FirebasePlugin made the channel already, so the types were not saved.
		command("SNSGetNotificationTypes?types=types&onSuccess=typesRead");
		assertEquals("", ShadowRMEInterface.texts.get("types"));
		command("SNSGetNotificationStatus?target=status&onSuccess=statusRead");
		assertTrue(ShadowRMEInterface.lines.contains("setNodeActivity status true"));
		assertEquals(Arrays.asList("none", "failed", "registered", "typesRead", "statusRead"), ShadowRMEInterface.started);
	}

	@Test
	public void pushInBackgroundNotifiesAndItsTapRunsTheLaunch() throws Exception {
		ActivityController<RichMedia> app = RichMediaStart.launch();
		RichMediaStart.play("background");
		push("alert", "Your bill is ready", "sl", LAUNCH);
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch " + LAUNCH));
		assertTrue(ShadowRMEInterface.lines.contains("executeScriptedLaunch false"));
		Notification shown = notifications().get(0);
		assertEquals("Your bill is ready", shown.extras.getString(Notification.EXTRA_TEXT));
		// The tap opens RichMedia, whose start runs the pending launch.
		shown.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RichMedia.class.getName(), tap.getComponent().getClassName());
		app.newIntent(tap);
		RichMediaStart.play("foreground");
		assertTrue(ShadowRMEInterface.lines.contains("executeScriptedLaunch true"));
		assertTrue(ShadowRMEInterface.lines.contains("destroyScriptedLaunch"));
	}

	@Test
	public void linkAndSimulationLaunchRunAtOnceInTheForeground() throws Exception {
		ActivityController<RichMedia> app = RichMediaStart.launch();
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("richmedia://open?sl=" + Uri.encode("stz;1;A0;;;;"))));
		app.pause().resume();
		RichMediaStart.pump(200);
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch stz;1;A0;;;;"));
		Robolectric.buildActivity(PushNotifSimulation.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("richmedia://PNSimulation?sl=" + Uri.encode("stz;2;A2;;;;")))).create();
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch stz;2;A2;;;;"));
		assertEquals(2, ShadowRMEInterface.lines.stream().filter("executeScriptedLaunch true"::equals).count());
		Robolectric.buildActivity(PushNotifSimulation.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("richmedia://PNSimulation?sl=" + Uri.encode("other;2;A2;;;;")))).create();
		assertEquals(2, ShadowRMEInterface.lines.stream().filter(l -> l.startsWith("parseScriptedLaunch")).count());
	}

	@Test
	public void dataSmsCarriesALaunch() throws Exception {
		RichMediaStart.launch();
		byte[] submit = SmsMessage.getSubmitPdu(null, "5551234", LAUNCH, false).encodedMessage;
		byte[] pdu = new byte[submit.length + 1];
		System.arraycopy(submit, 0, pdu, 1, submit.length);
		Intent sms = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://localhost:16001"));
		sms.putExtra("pdus", new Object[] { pdu });
		// Delivered to the receivers that the manifest registers for it.
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sms)) {
			receiver.onReceive(RuntimeEnvironment.getApplication(), sms);
		}
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch " + LAUNCH));
	}

	@Test
	public void pushWithoutTheAppStartsTheEngineHeadless() throws Exception {
		ShadowRMEInterface.reset();
		push("sl", "stz;1;A1;;payload;;x");
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RichMediaService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(RichMediaService.class, service).create().startCommand(0, 1);
		for (int i = 0; i < 50 && !ShadowRMEInterface.lines.contains("parseScriptedLaunch stz;1;A1;;payload;;x"); i++) {
			RichMediaStart.pump(100);
		}
		assertTrue(ShadowRMEInterface.lines.contains("enterBackgroundMode"));
		assertTrue(ShadowRMEInterface.lines.contains("parseScriptedLaunch stz;1;A1;;payload;;x"));
		AppConfig.engine.cleanup();
	}
}
