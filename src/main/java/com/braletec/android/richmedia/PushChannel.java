/*
 * Optional notification channel, loaded by reflection in PushManager. A true result from configure
 * makes PushManager save the chosen types.
 */
package com.braletec.android.richmedia;

import android.content.Context;

public interface PushChannel {

    public void initialize (Context context);

    boolean configure(Context context, boolean alert, boolean badge, boolean sound, boolean vibrate);
}
