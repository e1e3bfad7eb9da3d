/*
 * Each test writes plugin web commands as "web <PLUGIN> <contextId> <method> <json>" and then
 * checks the callback lines recorded in ShadowRMEInterface.lines, whose form is "callback
 * <contextId> <callbackName> <payload>". The "finger" and "answer" lines played between commands
 * settle a pending prompt, which lets the tests show that a second command arriving while one is
 * pending gets its onError name with a null payload.
 */
package app.plugin;

import android.app.KeyguardManager;

import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C9, C10, C15 and C16: web commands through PluginDispatcher to their plugins. */
@RunWith(RobolectricTestRunner.class)
public class AccountPluginsTest {

	/**
	 * Every test starts from a freshly launched app with "answer grant" already played.
	 */
	@Before
	public void launch() throws Exception {
		RichMediaStart.launch();
		RichMediaStart.play("answer grant");
	}

	/**
	 * Runs after each test whether it passed or failed, so the next launch starts over.
	 */
	@After
	public void close() throws Exception {
		RichMediaStart.close();
	}

	static void web(String line) throws Exception {
		RichMediaStart.play("web " + line);
	}

	/**
	 * The match is exact equality against a whole recorded line, and the failure message prints
	 * every recorded line.
	 */
	static void assertAnswered(String callback) {
		assertTrue(ShadowRMEInterface.lines.toString(), ShadowRMEInterface.lines.contains("callback " + callback));
	}

	@Test
	public void firebaseCommands() throws Exception {
		web("FIREBASE 1 logevent {\"name\":\"bill\",\"eventParameters\":{\"amount\":\"42\",\"items\":[{\"id\":\"1\"}]},\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		// Without eventParameters, logevent answers InvalidData to its onError name.
		web("FIREBASE 2 logevent {\"name\":\"bill\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("FIREBASE 3 setUserID {\"userID\":\"u1\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("FIREBASE 4 setUserProperty {\"key\":\"plan\",\"value\":\"gold\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("FIREBASE 5 unknown {\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("FIREBASE 6 getFCMToken {\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("FIREBASE 8 setUserID not-json");
		// getFCMToken answers asynchronously, so this polls up to 50 times at 100 ms each, about
		// five seconds, and stops as soon as command 6's answer shows up.
		for (int i = 0; i < 50 && !ShadowRMEInterface.lines.contains("callback 6 err {\"errorMsg\":\"FCMTokenNotSet\"}"); i++) {
			RichMediaStart.pump(100);
		}
		assertAnswered("1 ok null");
		assertAnswered("2 err {\"errorMsg\":\"InvalidData\"}");
		assertAnswered("3 ok null");
		assertAnswered("4 ok null");
		assertAnswered("5 err {\"errorMsg\":\"unknownError\"}");
		assertAnswered("6 err {\"errorMsg\":\"FCMTokenNotSet\"}");
		assertTrue(ShadowRMEInterface.lines.stream().noneMatch(l -> l.startsWith("callback 8")));
	}

	@Test
	public void fingerprintCommands() throws Exception {
		web("FINGERPRINT 1 isBiometricAvailable {\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("FINGERPRINT 2 biometricType {\"callback\":\"type\",\"onError\":\"err\"}");
		web("FINGERPRINT 3 isDeviceSecure {\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("FINGERPRINT 4 authenticate {\"message\":\"Sign in\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		// Command 4 is still waiting for a fingerprint here, so command 5 is refused with its
		// onError name "busy".
		web("FINGERPRINT 5 isDeviceSecure {\"onSuccess\":\"ok\",\"onError\":\"busy\"}");
		// "finger ok" completes command 4, and command 6's "finger cancel" turns into
		// AuthenticationFailed.
		RichMediaStart.play("finger ok");
		web("FINGERPRINT 6 authenticate {\"message\":\"Sign in\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		RichMediaStart.play("finger cancel");
		// With no secure lock screen, isBiometricAvailable reports notPasscodeSet. Without the
		// fingerprint feature, biometricType reports "none".
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
		web("FINGERPRINT 7 isBiometricAvailable {\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT, false);
		web("FINGERPRINT 8 biometricType {\"callback\":\"type\",\"onError\":\"err\"}");
		web("FINGERPRINT 9 isDeviceSecure {\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		// An unknown command leaves nothing pending.
		web("FINGERPRINT 10 unknown {\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		// Command 11 gets a normal answer rather than "busy", which shows that command 10 left
		// nothing pending.
		web("FINGERPRINT 11 isDeviceSecure {\"onSuccess\":\"ok\",\"onError\":\"busy\"}");
		// contains ignores order, so these can be checked in any sequence.
		assertAnswered("1 ok null");
		assertAnswered("2 type touchID");
		assertAnswered("3 ok {\"isDeviceSecure\":true}");
		assertAnswered("5 busy null");
		assertAnswered("4 ok null");
		assertAnswered("6 err {\"errorMsg\":\"AuthenticationFailed\"}");
		assertAnswered("7 err {\"errorMsg\":\"notPasscodeSet\"}");
		assertAnswered("8 err {\"errorMsg\":\"none\"}");
		assertAnswered("9 ok {\"isDeviceSecure\":false}");
		assertAnswered("11 ok {\"isDeviceSecure\":false}");
	}

	@Test
	public void keychainStorageCommands() throws Exception {
		web("KEYCHAINSTORAGE 1 saveItem {\"key\":\"pin\",\"value\":\"1234\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		// Saving an existing key fails with duplicateItem instead of overwriting it, so command 3
		// still reads "1234".
		web("KEYCHAINSTORAGE 2 saveItem {\"key\":\"pin\",\"value\":\"9999\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("KEYCHAINSTORAGE 3 getItem {\"key\":\"pin\",\"authReason\":\"sign in\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		RichMediaStart.play("finger ok");
		web("KEYCHAINSTORAGE 4 deleteItem {\"key\":\"pin\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		// Deleting a key that is already gone answers "failed", while reading it answers
		// itemNotFound.
		web("KEYCHAINSTORAGE 5 deleteItem {\"key\":\"pin\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("KEYCHAINSTORAGE 6 getItem {\"key\":\"pin\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		RichMediaStart.play("finger ok");
		// Cancelling the prompt for this read yields authFailed.
		web("KEYCHAINSTORAGE 7 getItem {\"key\":\"other\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		RichMediaStart.play("finger cancel");
		assertAnswered("1 ok null");
		assertAnswered("2 err {\"errorMsg\":\"duplicateItem\"}");
		assertAnswered("3 ok {\"keyValueData\":\"1234\"}");
		assertAnswered("4 ok null");
		assertAnswered("5 err {\"errorMsg\":\"failed\"}");
		assertAnswered("6 err {\"errorMsg\":\"itemNotFound\"}");
		assertAnswered("7 err {\"errorMsg\":\"authFailed\"}");
		// Without the biometric permission the command fails, and the next one is taken.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.USE_BIOMETRIC);
		web("KEYCHAINSTORAGE 8 getItem {\"key\":\"pin\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("KEYCHAINSTORAGE 9 saveItem {\"key\":\"pin\",\"value\":\"1\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		assertAnswered("8 err {\"errorMsg\":\"authFailed\"}");
		assertAnswered("9 err {\"errorMsg\":\"authFailed\"}");
	}

	@Test
	public void inAppReviewWithoutAStoreFailsAndBusyIsRefused() throws Exception {
		// Both commands are queued directly and then handled during one 500 ms pump, so command 2
		// arrives while command 1 is still pending.
		ShadowRMEInterface.queueWebCommand("INAPPREVIEW", 1, "requestreview", "{\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		ShadowRMEInterface.queueWebCommand("INAPPREVIEW", 2, "requestreview", "{\"onSuccess\":\"ok\",\"onError\":\"busy\"}");
		RichMediaStart.pump(500);
		assertAnswered("2 busy null");
		// The pending command is answered under its own context id.
		assertAnswered("1 err {\"errorMsg\":\"unknownError\"}");
	}
}
