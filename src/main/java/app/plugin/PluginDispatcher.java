/*
 * Fans engine and activity events out to the plugins held in the application's shared map, keyed
 * by feature name. initPlugins must run first: it creates the engine handle and hands it to each
 * plugin before onCreate. destroyPlugins reverses this by destroying every plugin, emptying the
 * shared map and releasing the handle. Web commands go only to the plugin registered for their
 * feature, while lifecycle events reach every plugin.
 */
package app.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.braletec.android.richmedia.RichMediaApplication;
import com.braletec.android.rmenginesdk.RMEInterface;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class PluginDispatcher {

    /* static */

    public static void dispatchPushNotificationDefault(
            Context context, Map<String, String> data) {
        // A notification id of 0 is used when the caller has none.
        dispatchPushNotification(context, data, 0);
    }

    public static void dispatchPushNotification(
            Context context, Map<String, String> data, int notificationId) {
        for (PluginBase plugin : RichMediaApplication.getPlugins().values()) {
            // Stops at the first plugin that both wants push notifications and reports the message
            // handled, so at most one plugin handles it. The order is the map's iteration order.
            if (plugin.shouldShowPushNotification() &&
                    plugin.onPushNotificationMessage(context, data, notificationId)) {
                break;
            }
        }
    }

    public static void notifyActivityResumed(Activity activity) {
        for (PluginBase plugin : RichMediaApplication.getPlugins().values()) {
            plugin.onActivityResumed(activity);
        }
    }

    /* instance */

    public void dispatchWebCommand(
            String feature, int nCbId, String command, String szJSon) {
        PluginBase plugin = RichMediaApplication.getPlugins().get(feature);
        // A command for a feature with no registered plugin is dropped without a reply.
        if (plugin != null) {
            plugin.onWebCommand(nCbId, command, szJSon);
        }
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginBase plugin : RichMediaApplication.getPlugins().values()) {
            plugin.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void dispatchPause() {
        for (PluginBase plugin : RichMediaApplication.getPlugins().values()) {
            plugin.onPause();
        }
    }

    public void dispatchResume() {
        for (PluginBase plugin : RichMediaApplication.getPlugins().values()) {
            plugin.onResume();
        }
    }

    public void initPlugins(long rmeInterface, PluginHost pluginHost) {
        Hashtable<String, PluginBase> plugins = RichMediaApplication.getPlugins();
        if (plugins != null) {
            EngineHandle.create(rmeInterface);
            // Any exception ends the loop, so plugins later in key order get neither the handle
            // nor onCreate.
            try {
                for (String feature : plugins.keySet()) {
                    PluginBase plugin = plugins.get(feature);
                    plugin.setRMEInterface(rmeInterface);
                    RMEInterface.enableWebFeature(rmeInterface, feature);
                    plugin.onCreate(pluginHost);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void destroyPlugins() {
        Enumeration<PluginBase> enumPlugin = RichMediaApplication.getPlugins().elements();
        while (enumPlugin.hasMoreElements()) {
            enumPlugin.nextElement().onDestroy();
        }
        // Clearing the shared map means later dispatch calls reach no plugin.
        RichMediaApplication.getPlugins().clear();
        EngineHandle.release();
    }
}
