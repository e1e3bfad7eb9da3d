package device;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * Stand-in for the device's SMS service where Robolectric's falls short: dividing a text into
 * messages, which it leaves to a radio service it lacks. Texts are cut in parts of 160
 * characters, the size of one GSM message.
 */
@Implements(SmsManager.class)
public class SmsManagerStandIn extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		for (int start = 0; start < text.length(); start += 160) {
			parts.add(text.substring(start, Math.min(text.length(), start + 160)));
		}
		return parts;
	}
}
