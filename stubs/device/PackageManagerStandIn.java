package device;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the device's package manager where Robolectric's differs from a phone's: asked for
 * the enabled setting of a component whose package is not installed, it refuses, as a phone does,
 * instead of answering.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageManagerStandIn extends ShadowApplicationPackageManager {

	@Implementation
	protected int getComponentEnabledSetting(ComponentName component) {
		try {
			RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(component.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalArgumentException("Unknown component: " + component);
		}
		return super.getComponentEnabledSetting(component);
	}
}
