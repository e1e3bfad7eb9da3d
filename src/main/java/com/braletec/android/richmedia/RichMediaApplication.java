/*
 * Records the app context, builds the plugin table on demand and follows activity lifecycle
 * callbacks to forward foreground and background changes to the engine in AppConfig.host.
 * currentActivity holds the activity last started; the engine's onResume runs only when none was
 * current, and its onPause only when that activity stops while the engine is running.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import app.plugin.PluginBase;
import app.plugin.PluginDispatcher;

import com.uscc.myaccount.R;

import java.util.Hashtable;

public class RichMediaApplication  extends Application {

	public static Activity currentActivity = null;

	public static Context appContext;

	/*
	* plugins keyed by feature
	* */
	private static Hashtable<String, PluginBase> pluginCache = new Hashtable<String, PluginBase>();

	/**
	 * Fills the cache on first use from the stz_plugin_list class names, creating each and keying
	 * it by its feature, so a later plugin with the same feature replaces an earlier one. An
	 * exception stops the loop but keeps the plugins already added, and an empty cache is retried
	 * on the next call. Relies on appContext, which onCreate sets.
	 */
	public static Hashtable<String, PluginBase> getPlugins() {
		if(pluginCache != null && pluginCache.isEmpty()) {
			String[] stringArray = null;
			try {
				stringArray = appContext.getResources().getStringArray(R.array.stz_plugin_list);
			}
			catch (Resources.NotFoundException e) {

			}

			if(stringArray != null) {
				try {
					for (String pluginName : stringArray) {

						Class<?> c = Class.forName(pluginName);
						PluginBase plugin = (PluginBase) c.newInstance();
						String featureID = plugin.getFeature();
						pluginCache.put(featureID, plugin);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return pluginCache;
	}

	private void registerLifecycleCallbacks() {
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

			@Override
			public void onActivityDestroyed(Activity activity) { }

			@Override
			public void onActivityPaused(Activity activity) {
				if (AppConfig.host != null) {
					AppConfig.host.saveOrientationState();
				}
			}

			@Override
			public void onActivityResumed(Activity activity) {
				if (AppConfig.host != null) {
					AppConfig.host.onStart();
				}
				PluginDispatcher.notifyActivityResumed(activity);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

			@Override
			public void onActivityStarted(Activity activity) {
				if (currentActivity == null) {
					if (AppConfig.host != null) {
						AppConfig.host.onResume();
					}
				}
				currentActivity = activity;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (activity == currentActivity) {
					/* Only notify the engine if it is running */
					if (AppConfig.host != null
							&& AppConfig.host.isEngineRunning()) {
						AppConfig.host.onPause();
					}
					currentActivity = null;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this;
		AppConfig.app = this;
		registerLifecycleCallbacks ();
	}

}
