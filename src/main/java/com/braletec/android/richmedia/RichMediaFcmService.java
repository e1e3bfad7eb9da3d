/*
 * Turns Firebase data messages into either a local notification or a plugin event.
 * onMessageReceived hands any non-empty payload to handleMessageData. That method first passes the
 * "sl" field, or a fallback string, to ScriptedLaunchManager. It calls showNotification only when
 * that call returns true and the payload carries alert, badge, sound or vibrate; otherwise it
 * forwards every entry to PluginDispatcher. showNotification filters the fields through four
 * preferences and builds the notification through buildNotification and createNotificationBuilder.
 * Below Android O it also plays the sound asset and vibrates itself. configure creates the channel
 * that the builder names on Android O and later.
 */
package com.braletec.android.richmedia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.plugin.PluginDispatcher;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.uscc.myaccount.R;

import java.util.HashMap;
import java.util.Map;

public class RichMediaFcmService extends FirebaseMessagingService implements PushChannel {
    /**
     * Static and post-incremented on each notify, so every notification posted in this process
     * gets a new id and none replaces an earlier one.
     */
    private static int notificationId = 932800344;

    /**
     * Read by initialize to decide whether to cancel all posted notifications; handleMessageData
     * sets it to true again before showing each notification.
     */
    private static boolean clearNotificationsOnInit = true;

    /**
     * Takes the notification from createNotificationBuilder and, below Android O only, maps
     * "default" sound or vibrate onto the system defaults. On O and later, sound and vibration
     * come from the channel set up in configure.
     */
    private Notification buildNotification(String alert, String badge, String sound, String vibrate) {
        Intent notificationIntent = new Intent(this, RichMedia.class);
        PendingIntent contentIntent;
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addCategory("android.intent.category.LAUNCHER");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (AppConfig.sdkVersion >= 31) {
           contentIntent=PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE);
        } else {
           contentIntent=PendingIntent.getActivity(this, 0, notificationIntent,0);
        }
        NotificationCompat.Builder notificationBuilder = createNotificationBuilder(alert, badge, sound);

        Notification notification = notificationBuilder.build();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
            boolean soundValue = (sound != null && sound.equals("default"));
            boolean vibrateValue = (vibrate != null && vibrate.equals("default"));
            if (soundValue) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if (vibrateValue) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else if (vibrate != null && parseVibratePattern(vibrate) != null) {
                notification.vibrate = parseVibratePattern(vibrate);
            }
        }

        // These levels are checked against AppConfig.sdkVersion, not Build.VERSION.SDK_INT.
        if (AppConfig.sdkVersion >= 16) {
            notification.priority = Notification.PRIORITY_DEFAULT;
        }
        if (AppConfig.sdkVersion >= 21) {
            notification.visibility = Notification.VISIBILITY_PRIVATE;
        }
        // When AppConfig.sdkVersion is 21 or 22, FLAG_AUTO_CANCEL is not set, so the notification
        // stays after being tapped.
        if (AppConfig.sdkVersion < 21 || AppConfig.sdkVersion > 22) {
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        return notification;
    }

    /**
     * The content intent reopens RichMedia as a launcher MAIN activity. From sdkVersion 31 it is
     * made immutable, because Android 12 requires every PendingIntent to declare its mutability.
     */
    private NotificationCompat.Builder createNotificationBuilder(String alert, String badge, String sound) {
        Intent notificationIntent = new Intent(this, RichMedia.class);
        PendingIntent contentIntent;
        notificationIntent.setAction("android.intent.action.MAIN");
        notificationIntent.addCategory("android.intent.category.LAUNCHER");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (AppConfig.sdkVersion >= 31) {
          contentIntent=PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_IMMUTABLE);
        } else {
           contentIntent=PendingIntent.getActivity(this, 0, notificationIntent,0);
        }
        NotificationCompat.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), this.getString(R.string.stz_default_notif_channel_id));
        } else {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        }
        // A badge of "5" sets the count to 5; a non-numeric badge such as "3a" leaves the count
        // unset instead of failing the notification.
        if(badge!=null) {
            try {
                notificationBuilder.setNumber(Integer.parseInt(badge));
            } catch (NumberFormatException e) {
                // Unable to parse number, ignore
            }
        }

        notificationBuilder.setContentTitle(this.getString(R.string.stz_app_name)).setContentText(alert).setContentIntent(contentIntent).setSmallIcon(getSmallIconId()).setWhen(java.lang.System.currentTimeMillis());

        return notificationBuilder;
    }

    /**
     * getIdentifier returns 0 when no drawable named notif_icon exists, so the code falls back to
     * R.drawable.icon; below Lollipop the fallback is always used.
     */
    private int getSmallIconId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int res = getResources().getIdentifier("notif_icon", "drawable", getPackageName());
            if (res != 0) {
                return res;
            }
        }
        return R.drawable.icon;
    }

    private void handleMessageData(RemoteMessage msg) {
        Map<String, String> data = msg.getData();
        String alert = data.get("alert");
        String badge = data.get("badge");
        String sound = data.get("sound");
        String vibrate = data.get("vibrate");
        String scriptedLaunch = data.get("sl");
        // Only these four keys count as visible content; a payload with none of them always goes
        // to the plugin dispatcher.
        boolean hasVisibleNotifData=(alert!=null || badge!=null || sound!=null || vibrate!=null);

        if(scriptedLaunch==null) {
            // For "stz;0;A0;;;;;", split drops the trailing empty fields and leaves three, so
            // ScriptedLaunchManager sees no payload and stores nothing. Its A0 type still selects
            // launch type 0.
            scriptedLaunch = "stz;0;A0;;;;;";
        }

        Context contextTmp = getApplicationContext();
        boolean launchComponentIsPresent = ScriptedLaunchManager.getInstance(contextTmp).handleScriptMessage(contextTmp, scriptedLaunch);
        // A scripted-launch refusal sends even a payload with an alert to the plugin instead of
        // the notification tray.
        if (hasVisibleNotifData && launchComponentIsPresent) {
            clearNotificationsOnInit = true;
            showNotification(contextTmp, data);
        }else{
            HashMap<String, String> eventProperties = new HashMap<String, String>();
            for (String key : data.keySet()) {
                // String.valueOf turns a null value into the text "null".
                eventProperties.put(key, String.valueOf(data.get(key)));
            }
            PluginDispatcher.dispatchPushNotificationDefault(this, eventProperties);
        }
    }

    /**
     * Splits on semicolons and turns any non-numeric entry into 0, so "100;x;200" gives {100, 0,
     * 200}. An empty string gives an empty array, and null or "default" gives null.
     */
    private long[] parseVibratePattern(String vibrate) {
        long[] vibratePattern = null;
        if (vibrate != null && !vibrate.equals("default")) {
            String[] pattern = TextUtils.split(vibrate, ";");
            vibratePattern = new long[pattern.length];
            for (int i = 0; i < pattern.length; i++) {
                try {
                    vibratePattern[i] = Long.parseLong(pattern[i]);
                } catch (NumberFormatException e) {
                    vibratePattern[i] = 0;
                }
            }
        }
        return vibratePattern;
    }

    private void showNotification(Context context, Map<String, String> data) {
        String alert = null;
        String badge = null;
        String sound = null;
        String vibrate = null;
        // reading from preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Each FCM_ preference defaults to true; setting one to false drops that field, which also
        // stops the sound or vibration handled below.
        if (prefs.getBoolean("FCM_A", true)) {
            alert = data.get("alert");
        }
        if (prefs.getBoolean("FCM_B", true)) {
            badge = data.get("badge");
        }
        if (prefs.getBoolean("FCM_S", true)) {
            sound = data.get("sound");
        }
        if (prefs.getBoolean("FCM_V", true)) {
            vibrate = data.get("vibrate");
        }

        Notification notification = buildNotification(alert, badge, sound, vibrate);
        if (notification != null) {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Any exception from notify is printed and swallowed, so the sound and vibration
                // below still run.
                notificationManager.notify(notificationId++, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Below Android O, "default" sound and vibration are already in notification.defaults.
        // Here playSound skips "default", and parseVibratePattern returns null for it, so only
        // custom values are handled manually.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            playSound(sound);
            vibrate(context, parseVibratePattern(vibrate));
        }
    }

    /** The last notification's pool, released when the next sound plays. */
    private static SoundPool lastSoundPool;

    /**
     * assetFileName names a file in the app's assets. Any failure, such as a missing asset making
     * openFd throw, is swallowed and no sound plays.
     */
    private void playSound(String assetFileName) {
        if (assetFileName != null && !assetFileName.equals("default")) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                SoundPool sp;
                if (AppConfig.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                    @SuppressWarnings("deprecation")
                    SoundPool pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                    sp = pool;
                } else {
                    AudioAttributes sounds = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build();
                    sp = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(sounds).build();
                }
                // The previous pool is released only when the next sound starts, so at most one
                // pool is kept alive and the current one is not released while it plays.
                if (lastSoundPool != null) {
                    lastSoundPool.release();
                }
                lastSoundPool = sp;
                AssetFileDescriptor assetFd = getAssets().openFd(assetFileName);
                int soundId = sp.load(assetFd, 1);
                assetFd.close();
                // Scales playback to the notification stream level although the pool plays on the
                // music stream; a level of 5 out of 7 gives about 0.71.
                float volume = ((float) (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION))) / (audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
                int streamId = 0;
                int loop = 50;

                // retry until the freshly loaded sound can be played
                while (0 == streamId && 0 < loop--) {
                    streamId = sp.play(soundId, volume, volume, 1, 0, 1);

                    SystemClock.sleep(10);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing for a null pattern or without the VIBRATE permission. Any ongoing vibration is
     * cancelled first, and repeat index -1 plays the pattern once.
     */
    private void vibrate(Context context, long[] vibratePattern) {
        if (vibratePattern != null) {
            String pkgName = context.getPackageName();
            if (context.getPackageManager().checkPermission(android.Manifest.permission.VIBRATE, pkgName) == PackageManager.PERMISSION_GRANTED) {
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(this.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        if (vibrator.hasVibrator()) {
                            vibrator.cancel();
                        }
                        vibrator.vibrate(vibratePattern, -1);
                    }
                } catch (Exception e) {
                    // catch security exception throw when permission
                    // android.permisssion.VIBRATE is not present
                }
            }
        }
    }

    @Override
    public void onNewToken(String s) {
        // The new token is only passed to the superclass; nothing here stores or sends it.
        super.onNewToken(s);
    }

    @Override
    public void initialize(final Context context) {
        // When the flag is set, cancelAll removes every notification this app has posted.
        if (clearNotificationsOnInit) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    /**
     * Creates the channel only if none exists with that id and returns true; if one exists it is
     * left untouched and false is returned, so these flags apply only on first creation.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public boolean configure(final Context context, boolean includeAlert, boolean includeBadge, boolean includeSound, boolean includeVibrate) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.stz_default_notif_channel_id);
        if (notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Default", NotificationManager.IMPORTANCE_DEFAULT);
            // The importance passed to the constructor is raised to HIGH before the channel is
            // registered.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setShowBadge(includeBadge);
            notificationChannel.enableVibration(includeVibrate);
            if (!includeSound) {
                // Setting a null sound makes notifications on this channel silent.
                notificationChannel.setSound(null, null);
            }
            notificationManager.createNotificationChannel(notificationChannel);
            return true;
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Messages with an empty data map are ignored here.
            handleMessageData(remoteMessage);
        }
    }
}
