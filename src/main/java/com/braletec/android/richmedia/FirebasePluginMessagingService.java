/*
 * Turns incoming push payloads into system notifications that open the RichMedia activity. When
 * AppConfig.sdkVersion is 31 or more, handleIntent reads the raw intent extras itself, passes them
 * to ScriptedLaunchManager as a script string and posts a notification only if that call accepts
 * it. Below 31 the Firebase base class dispatches to onMessageReceived, which posts any message
 * that carries data. Both routes go through showNotification, buildNotification and
 * buildNotificationBuilder. configure creates the default channel the builder names on Android 8
 * and later, and initialize clears posted notifications.
 */
package com.braletec.android.richmedia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.uscc.myaccount.R;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class FirebasePluginMessagingService extends FirebaseMessagingService implements PushChannel {

  /**
   * Each posted notification takes the next id from here, so notifications stack instead of
   * replacing one another; the counter is static and restarts at this value with the process.
   */
  private static int notificationId = 932800344;
  /**
   * Set when a notification is posted through the intent route; initialize cancels notifications
   * only while it is true.
   */
  private static boolean hasNotifications = true;

  private Notification buildNotification(Context ctx, Map<String, String> data) {
    Notification n = buildNotificationBuilder(ctx, data).build();
    // Priority, visibility and auto-cancel are set on the built Notification, gated on
    // AppConfig.sdkVersion rather than Build.VERSION.
    if (AppConfig.sdkVersion >= 16) {
      n.priority = Notification.PRIORITY_DEFAULT;
    }
    if (AppConfig.sdkVersion >= 21) {
      n.visibility = Notification.VISIBILITY_PRIVATE;
    }
    // Auto-cancel is added on every level except 21 and 22; for example sdkVersion 22 leaves the
    // notification in place after it is tapped.
    if (AppConfig.sdkVersion < 21 || AppConfig.sdkVersion > 22) {
      n.flags |= Notification.FLAG_AUTO_CANCEL;
    }
    return n;
  }

  private int getNotificationIcon() {
    // On Lollipop and later a drawable named notif_icon is used if the package has one;
    // getIdentifier returns 0 when it does not, which falls back to the app icon.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
    {
      int id = getResources().getIdentifier("notif_icon", "drawable", getPackageName());
      if (id != 0) 
      {
        return id;
      }
    } 
    return R.drawable.icon;
  }

  @Override
  public void handleIntent(Intent intent) {
    if (intent != null) {
      // From level 31 the base class is bypassed, so onMessageReceived is not reached on this
      // route.
      if (AppConfig.sdkVersion >= 31) {
        handleIntentMessage(intent);
      } else {
        super.handleIntent(intent);
      }
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    // Messages with an empty data map post nothing.
    if (remoteMessage.getData().size() > 0) {
      handleRemoteMessage(remoteMessage);
    }
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
  }

  private void handleRemoteMessage(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage.getData();
    Map<String, String> notificationMessage = new HashMap<>();

    Iterator<String> iterator = data.keySet().iterator();
    while (iterator.hasNext()) {
      String key = iterator.next();
      String value = String.valueOf(data.get(key));
      notificationMessage.put(key, value);
    }

    Context ctx = getApplicationContext();
    // The notification is built from the message's data map as received.
    showNotification(ctx, data);
  }

  private void handleIntentMessage(Intent intentMsg) {
    Context context = getApplicationContext();

    Map<String, String> notificationMessage = new HashMap<>();

    Bundle bundleMsg = intentMsg.getExtras();
    if (bundleMsg != null) {
      Iterator<String> iterator = bundleMsg.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        String value = String.valueOf(bundleMsg.get(key));
        notificationMessage.put(key, value);
      }
    }

    // Marks the payload as received rather than tapped and gives it a fresh random id before it is
    // serialized.
    notificationMessage.put("notificationTapped", "false");
    String msgUuid = UUID.randomUUID().toString();
    notificationMessage.put("Message_id", msgUuid);

    JSONObject notificationMesssageJson = new JSONObject(notificationMessage);
    // The JSON object is embedded in the script string through its toString form.
    String pushNotificationScriptedMessage = "stz;0;A0;Bnull=null;null;FHAWK_notification_data=" + notificationMesssageJson + ";HAWK_notification_reception;";

    ScriptedLaunchManager pushNotificationManager =  ScriptedLaunchManager.getInstance(context);
    // A notification is posted only when the script manager reports the message valid.
    boolean isValid = pushNotificationManager.handleScriptMessage(context, pushNotificationScriptedMessage);
    if (isValid) {
      hasNotifications = true;
      showNotification(context, notificationMessage);
    }
  }

  private void showNotification(Context ctx, Map<String, String> data) {
    Notification n = buildNotification(ctx, data);
    if (n != null) {
      try {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The post-increment uses the current id and then advances it; any exception from the
        // manager is printed and that notification is dropped.
        notificationManager.notify(notificationId++, n);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void initialize(Context context) {
    if (hasNotifications) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancelAll();
    }
  }

  @Override
  @TargetApi(26)
  public boolean configure(Context ctx, boolean alert, boolean badge, boolean sound, boolean led) {
    NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    String notifChannelId = ctx.getString(R.string.stz_default_notif_channel_id);
    NotificationChannel channel = manager.getNotificationChannel(notifChannelId);

    // The channel is created only once; later calls find it, change nothing and return false, so
    // flags passed afterwards have no effect.
    if (channel == null) {
      channel = new NotificationChannel(notifChannelId, "Default", NotificationManager.IMPORTANCE_DEFAULT);
      // Importance is raised to high before creation, overriding the default given to the
      // constructor.
      channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
      channel.setShowBadge(badge);
      // Vibration follows the led flag.
      channel.enableVibration(led);
      if ( ! sound) {
        // A null sound makes the channel silent.
        channel.setSound(null, null);
      }

      manager.createNotificationChannel(channel);
      return true;
    }
    return false;
  }

  /**
   * Fetches the URL and decodes the response body into a Bitmap; an IOException is printed and
   * yields null, which the builder treats as no image.
   */
  public Bitmap downloadImage(String url) {
    try {
      URL image = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) image.openConnection();
      connection.setDoInput(true);
      connection.connect();
      // decodeStream returns null when the body is not a decodable image.
      return BitmapFactory.decodeStream(connection.getInputStream());
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private androidx.core.app.NotificationCompat.Builder buildNotificationBuilder(Context ctx, Map<String, String> data) {
    Bundle extras = new Bundle();
    // The payload travels with the launch intent as a Serializable extra under
    // NotificationMessage.
    Serializable notif = (Serializable) data;
    extras.putSerializable("NotificationMessage", notif);

    Intent notifIntent = new Intent(ctx, RichMedia.class);
    notifIntent.setAction(Intent.ACTION_MAIN);
    notifIntent.putExtras(extras);
    notifIntent.addCategory(Intent.CATEGORY_LAUNCHER);

    // FLAG_ACTIVITY_NEW_TASK :  the Activity is started in a new task.
    // FLAG_ACTIVITY_SINGLE_TOP : the Activity is not relaunched if it is already at the top of the task.
    notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // A random request code keeps each notification's PendingIntent distinct; with
    // FLAG_UPDATE_CURRENT a shared code would let a newer notification's extras overwrite an
    // earlier one's. From level 31 FLAG_IMMUTABLE is added because a mutability flag is required
    // there.
    PendingIntent intent = AppConfig.sdkVersion >= 31 ? PendingIntent.getActivity(ctx, new Random().nextInt(), notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getActivity(ctx, new Random().nextInt(), notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    androidx.core.app.NotificationCompat.Builder builder;
    // From Android 8 the builder is bound to the default channel id; older levels use the
    // channel-less constructor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String notifChannelId = getString(R.string.stz_default_notif_channel_id);
      builder = new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), notifChannelId);
    } else {
      builder = new androidx.core.app.NotificationCompat.Builder(getApplicationContext());
    }

    // When the image key is absent or the download gives no bitmap, the plain layout below is
    // used.
    String imageUrl = data.get("gcm.notification.image");
    Bitmap bigImage = downloadImage(imageUrl);
    if (bigImage != null) {
      // The second setContentTitle replaces the app name, so the title shown is the payload's
      // title.
      builder = builder.setContentTitle(getString(R.string.stz_app_name))
          .setContentText(data.get("gcm.notification.body"))
          .setContentTitle(data.get("gcm.notification.title"))
          .setLargeIcon(bigImage)
          .setStyle(new androidx.core.app.NotificationCompat.BigPictureStyle().bigPicture(bigImage).bigLargeIcon(null));
    } else {
      builder = builder.setContentTitle(getString(R.string.stz_app_name))
          .setContentText(data.get("gcm.notification.body"))
          .setContentTitle(data.get("gcm.notification.title"));
    }

    // Content intent, small icon and timestamp are set on both branches.
    builder.setContentIntent(intent).setSmallIcon(getNotificationIcon()).setWhen(System.currentTimeMillis());

    return builder;
  }
}
