/*
 * Drives the in-app browser, camera, file picker and URL opener with the web and assertAnswered
 * helpers from AccountPluginsTest. Answers are checked as callback lines, and intents the app
 * fires are read from RichMediaStart.intents. Each test relaunches the app with "answer grant"
 * played and closes it afterwards.
 */
package app.plugin;

import android.content.Context;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.braletec.android.plugin.inappbrowser.InAppBrowserActivity;
import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import static app.plugin.AccountPluginsTest.assertAnswered;
import static app.plugin.AccountPluginsTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs C11 to C14: in-app browser, camera, file picker and URL opener, through PluginDispatcher. */
@RunWith(RobolectricTestRunner.class)
public class MediaPluginsTest {

	@Before
	public void launch() throws Exception {
		RichMediaStart.launch();
		RichMediaStart.play("answer grant");
	}

	@After
	public void close() throws Exception {
		RichMediaStart.close();
	}

	/**
	 * Returns the most recent intent as text. get(-1) throws IndexOutOfBoundsException if no
	 * intent has been recorded.
	 */
	private static String lastIntent() {
		return RichMediaStart.intents.get(RichMediaStart.intents.size() - 1).toString();
	}

	@Test
	public void inAppBrowserOpensAndReportsItsClose() throws Exception {
		// An unparsable url is refused with InvalidRequest and opens nothing.
		web("INAPPBROWSER 1 open {\"url\":\"not a url\",\"onSuccess\":\"opened\",\"onError\":\"err\"}");
		web("INAPPBROWSER 2 open {\"url\":\"https://example.com/\",\"title\":\"Bill\",\"barColor\":\"#003366\",\"onSuccess\":\"opened\",\"onClose\":\"closed\"}");
		// await returns the browser activity, whose action bar shows the title given in the JSON.
		assertEquals("Bill", RichMediaStart.await(InAppBrowserActivity.class).getActionBar().getTitle().toString());
		// Recreated from saved state, as after a rotation, the page keeps its client and settings.
		InAppBrowserActivity restored = org.robolectric.Robolectric.buildActivity(InAppBrowserActivity.class,
				RichMediaStart.top().getIntent()).setup(new android.os.Bundle()).get();
		// This relies on the page being the first child of the first child of the content frame,
		// so changing the layout nesting breaks this lookup.
		WebView page = (WebView) ((ViewGroup) ((ViewGroup) restored.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertTrue(org.robolectric.Shadows.shadowOf(page).getWebViewClient() != null);
		restored.finish();
		// Browser 2 is still open, so command 3 is refused with "busy".
		web("INAPPBROWSER 3 open {\"url\":\"https://example.com/\",\"onError\":\"busy\"}");
		// Key 4 is Android's back key code. Pressing it closes browser 2, which reports "2
		// closed".
		RichMediaStart.play("key 4");
		web("INAPPBROWSER 4 open {\"url\":\"https://example.com/\",\"onSuccess\":\"opened\"}");
		// close shuts browser 4 and answers on its own context id, leaving RichMedia on top.
		web("INAPPBROWSER 5 close {\"onSuccess\":\"closing\"}");
		assertAnswered("1 err {\"errorMsg\":\"InvalidRequest\"}");
		assertAnswered("2 opened null");
		assertAnswered("3 busy null");
		assertAnswered("2 closed null");
		assertAnswered("5 closing null");
		assertTrue(RichMediaStart.top() instanceof com.braletec.android.richmedia.RichMedia);
	}

	@Test
	public void cameraCapturesInMemoryAndToTheGallery() throws Exception {
		web("CAMERA 1 capture {\"onSuccess\":\"shot\",\"onError\":\"err\"}");
		RichMediaStart.play("answer grant");
		RichMediaStart.play("click Capture");
		RichMediaStart.pump(500);
		// The byte count in the answer can be any number, so it is matched with \d+.
		assertTrue(ShadowRMEInterface.lines.toString(), ShadowRMEInterface.lines.stream().anyMatch(l -> l.matches("callback 1 shot data=\\d+ bytes")));
		// The JPEG as written, ending with its end-of-image marker.
		byte[] jpeg = (byte[]) ShadowRMEInterface.lastCallbackValues[0];
		assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]);
		assertEquals((byte) 0xFF, jpeg[jpeg.length - 2]);
		// With saveToGallery, the answer adds "url=" and a file path, and its byte count must
		// equal that file's size.
		web("CAMERA 2 capture {\"options\":{\"saveToGallery\":true},\"onSuccess\":\"shot\",\"onError\":\"err\"}");
		RichMediaStart.play("answer grant");
		RichMediaStart.play("shoot");
		RichMediaStart.pump(300);
		String line = ShadowRMEInterface.lines.stream().filter(l -> l.startsWith("callback 2 shot")).findFirst().get();
		// Adding 4 skips the "url=" prefix, and the path runs to the end of the line.
		File photo = new File(line.substring(line.indexOf("url=") + 4));
		assertTrue(line, line.startsWith("callback 2 shot data=" + photo.length() + " bytes"));
		web("CAMERA 3 capture {\"onSuccess\":\"shot\",\"onError\":\"err\"}");
		// Going back from the capture screen answers UserCancelled.
		RichMediaStart.play("key 4");
		assertAnswered("3 err {\"errorMsg\":\"UserCancelled\"}");
		// Started without an output uri, the screen closes at once and pauses without a camera.
		org.robolectric.Robolectric.buildActivity(com.braletec.android.plugin.camera.CameraActivity.class).setup().pause();
	}

	@Test
	public void filePickerAnswersNameTypeAndBase64() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), "bill.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The file holds the 9 bytes of "Total: 42".
			out.write("Total: 42".getBytes("UTF-8"));
		}
		// A content URI for the file, given back later as the picker's result.
		String uri = androidx.core.content.FileProvider.getUriForFile(app, "com.uscc.myaccount.fileprovider", file).toString();
		web("FILEPICKER 1 pick {\"accept\":\"text/plain\",\"onSuccess\":\"picked\",\"onError\":\"err\",\"onCancel\":\"none\"}");
		RichMediaStart.play("answer grant");
		// Pick 1 is still pending, so pick 2 is refused with "busy".
		web("FILEPICKER 2 pick {\"onSuccess\":\"picked\",\"onError\":\"busy\"}");
		RichMediaStart.play("result ok uri=" + uri);
		// A maxSize of 4 is below the 9-byte file, so the answer is the bare string FileTooLarge,
		// not JSON.
		web("FILEPICKER 3 pick {\"maxSize\":\"4\",\"onSuccess\":\"picked\",\"onError\":\"err\"}");
		RichMediaStart.play("result ok uri=" + uri);
		web("FILEPICKER 4 pick {\"onSuccess\":\"picked\",\"onError\":\"err\",\"onCancel\":\"none\"}");
		// A cancelled pick goes to onCancel, named "none" here, with a null payload.
		RichMediaStart.play("result cancel");
		assertAnswered("2 busy null");
		// The type comes back as "text\/plain" because the JSON encoder escapes the slash, and
		// data is the file's Base64.
		assertAnswered("1 picked [{\"name\":\"bill.txt\",\"type\":\"text\\/plain\",\"data\":\""
				+ Base64.getEncoder().encodeToString("Total: 42".getBytes("UTF-8")) + "\"}]");
		assertAnswered("3 err FileTooLarge");
		assertAnswered("4 none null");
	}

	@Test
	public void urlOpenerOpensLinksFilesAndSettings() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "terms.pdf");
		new FileOutputStream(file).close();
		web("WAP 1 open {\"url\":\"https://example.com/pay\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		assertTrue(lastIntent().contains("https://example.com/"));
		web("WAP 2 open {\"url\":\"file://" + file.getPath() + "\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		assertTrue(lastIntent(), lastIntent().contains("content://com.uscc.myaccount.fileprovider/") && lastIntent().contains("application/pdf"));
		// A path outside the shared directories is refused with DirectoryNotExposed.
		web("WAP 3 open {\"url\":\"file:///proc/version\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("WAP 4 open {\"url\":\"nonsense\",\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		web("WAP 5 openAppSettings {\"onSuccess\":\"ok\",\"onError\":\"err\"}");
		// openAppSettings fires the app's notification settings intent.
		assertTrue(lastIntent().contains(Settings.ACTION_APP_NOTIFICATION_SETTINGS));
		// A failure without an error callback still ends the command.
		web("WAP 6 open {\"url\":\"nonsense\",\"onSuccess\":\"ok\"}");
		// Command 7 gets "ok" rather than "busy", which shows that command 6 is no longer pending.
		web("WAP 7 open {\"url\":\"https://example.com/pay\",\"onSuccess\":\"ok\",\"onError\":\"busy\"}");
		assertAnswered("1 ok null");
		assertAnswered("2 ok null");
		assertAnswered("3 err {\"errorMsg\":\"DirectoryNotExposed\"}");
		assertAnswered("4 err {\"errorMsg\":\"InvalidRequest\"}");
		assertAnswered("5 ok null");
		assertAnswered("7 ok null");
	}
}
