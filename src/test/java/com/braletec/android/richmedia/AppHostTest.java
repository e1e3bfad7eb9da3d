/*
 * Launches the full app through RichMediaStart and checks the engine calls recorded in
 * ShadowRMEInterface.lines, together with activity, window, dialog and intent state. Input and
 * engine events are driven by played script lines such as "touch", "key", "event" and "click".
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braletec.android.rmengineport.mobileextension.stzwebview.StzWebViewsManager;
import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;
import com.uscc.myaccount.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A1 to A4: the app launched as its host does, with the engine stand-in playing the engine. */
@RunWith(RobolectricTestRunner.class)
public class AppHostTest {

	@After
	public void close() throws Exception {
		RichMediaStart.close();
	}

	/**
	 * Checks only the direct children of mainLayout, and any ImageView counts as the splash.
	 */
	private static boolean hasSplash(Activity activity) {
		RelativeLayout main = activity.findViewById(R.id.mainLayout);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof ImageView) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void launchOpensStartPageThenHidesSplash() throws Exception {
		ActivityController<RichMedia> app = RichMediaStart.launch();
		// The engine is constructed before any other call, and exactly eight web features are then
		// enabled.
		assertTrue(ShadowRMEInterface.lines.get(0).startsWith("construct "));
		assertEquals(8, ShadowRMEInterface.lines.stream().filter(l -> l.startsWith("enableWebFeature ")).count());
		assertTrue(ShadowRMEInterface.lines.contains("openURL lres://top.stz"));
		// An empty stz_locale takes the device's language.
		assertTrue(AppConfig.strings instanceof com.braletec.shared.multilanguage.LanguageEN_US);
		// Once the screen draws frames, the engine's frames take the splash down.
		assertFalse(hasSplash(app.get()));
		// Tests the FLAG_LAYOUT_IN_SCREEN bit of the window flags.
		assertTrue((app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
		// A thread waiting for a frame learns that it was drawn.
		AppConfig.awaitingRedraw = true;
		RichMediaStart.pump(100);
		assertTrue(AppConfig.redrawDone);
	}

	@Test
	public void touchAndKeysReachTheEngine() throws Exception {
		RichMediaStart.launch();
		// Each input must come out as the matching engine call checked below, for example a touch
		// at 10,20 as "onPointerEvent 16 10,20" and key 24, Android's volume-up code, as
		// "adjustAudioVolume 1".
		RichMediaStart.play("touch down 10 20");
		RichMediaStart.play("key 14");
		RichMediaStart.play("key 24");
		RichMediaStart.play("event 9 1");
		RichMediaStart.play("key 4");
		assertTrue(ShadowRMEInterface.lines.contains("onPointerEvent 16 10,20"));
		assertTrue(ShadowRMEInterface.lines.contains("onKeyEvent 55"));
		assertTrue(ShadowRMEInterface.lines.contains("adjustAudioVolume 1"));
		assertTrue(ShadowRMEInterface.lines.contains("onKeyEvent 34"));
	}

	@Test
	public void backgroundModeFollowsTheEmcCommand() throws Exception {
		ActivityController<RichMedia> app = RichMediaStart.launch();
		// Creates web view 1 and shows it, and the pump lets it be attached to the layout.
		StzWebViewsManager.createWebView(1, 501);
		StzWebViewsManager.setWebViewVisibility(1, true);
		RichMediaStart.pump(100);
		RelativeLayout main = app.get().findViewById(R.id.mainLayout);
		WebView page = null;
		// Keeps the last WebView among the children. If there is none, page stays null and the
		// shadowOf calls below fail.
		for (int i = 0; i < main.getChildCount(); i++) {
			page = main.getChildAt(i) instanceof WebView ? (WebView) main.getChildAt(i) : page;
		}
		RichMediaStart.play("background");
		assertTrue(ShadowRMEInterface.lines.contains("pause"));
		// The app's pages hear of it too.
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("onEvent(\"pause\")"));
		RichMediaStart.play("foreground");
		assertTrue(ShadowRMEInterface.lines.contains("resume"));
		assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("onEvent(\"resume\")"));
		// The "sleeping" mode starts its onError node "bad", and "running" with fps starts "ok",
		// in that order within started.
		RichMediaStart.play("event 4 0 EMCConfigureBgMode?mode=sleeping&onError=bad");
		RichMediaStart.play("event 4 0 EMCConfigureBgMode?mode=running&fps=10&onSuccess=ok");
		RichMediaStart.play("background");
		RichMediaStart.play("foreground");
		assertEquals("bad", ShadowRMEInterface.started.get(0));
		assertEquals("ok", ShadowRMEInterface.started.get(1));
		assertTrue(ShadowRMEInterface.lines.contains("enterBackgroundMode"));
		assertTrue(ShadowRMEInterface.lines.contains("leaveBackgroundMode"));
	}

	@Test
	public void errorNoticeShowsTheLocalizedText() throws Exception {
		RichMediaStart.launch();
		// The notice uses the French text and appends the code 13 in parentheses.
		RichMediaStart.play("event 4 0 setLanguage?code=fr-FR");
		RichMediaStart.play("event 7 13");
		Activity notice = RichMediaStart.await(ErrorNotifier.class);
		assertEquals("Erreur réseau (13).", ((TextView) notice.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void urlScreenAndPasswordEvents() throws Exception {
		RichMediaStart.launch();
		// Event 11 opens its URL with an ACTION_VIEW intent.
		RichMediaStart.play("event 11 0 https://example.com/");
		Intent view = RichMediaStart.intents.get(RichMediaStart.intents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/", view.getDataString());
		// Keep the screen on holds the wake lock from the first session on.
		RichMediaStart.play("event 12 1");
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		RichMediaStart.play("event 12 0");
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The fields are separated by "|". The typed "1234" goes back to the engine together with
		// the last field, 42.
		RichMediaStart.play("event 14 0 Title|Enter code|help|OK|Cancel|true|42");
		RichMediaStart.play("type 1234");
		RichMediaStart.play("click OK");
		assertTrue(ShadowRMEInterface.lines.contains("setUserPassword 1234 42"));
	}

	@Test
	public void quitEventStopsTheEngineAndTheActivity() throws Exception {
		ActivityController<RichMedia> app = RichMediaStart.launch();
		// Event 10 both destroys the engine and finishes the activity.
		RichMediaStart.play("event 10 0");
		assertTrue(ShadowRMEInterface.lines.contains("destroy"));
		assertTrue(app.get().isFinishing());
	}
}
