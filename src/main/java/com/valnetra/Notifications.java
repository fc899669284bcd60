/*
 * Receives Firebase Cloud Messaging pushes, turns each message's data fields into a system
 * notification, and reports tokens and notification taps to JS through the App's jsEmit. The
 * nested React module fetches the current token when React initializes it and keeps a static
 * instance so onNewToken can forward refreshed tokens; before that module exists a new token is
 * only logged. Each notification is posted with the message's group as its tag and id 1, so a
 * later message for the same group replaces it or, with a "clear" field, cancels it. The tap
 * intent carries the message's action* fields to MainActivity, which passes them to
 * handleClickIntent.
 */
package com.valnetra;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Map;

public class Notifications extends FirebaseMessagingService {

  static public final String ACTION_CANCEL = ".CANCEL_PUSH";
  /**
   * MainActivity.onNewIntent matches this action to recognise a tap on a notification built below.
   */
  static public final String ACTION_CLICK = ".CLICK_PUSH";
  /**
   * Parsed once, when the class loads, into a packed colour int shared by the channel and the
   * builder.
   */
  static public final int NOTIFICATION_LIGHT = Color.parseColor("#cbeed0");

  @Override
  public void onNewToken(String token) {
    Log.d("FCM got new token:", token);

    ReactModule react = ReactModule.instance;
    // With no live module the token is only logged, so JS hears of it at the next retrieveToken.
    if (react != null) {
      react.sendToken("newToken", token);
      Log.d("called sendToken on the module");
    }
  }

  /**
   * Exposed to JS under the name returned by getName.
   */
  static public class ReactModule extends ReactContextBaseJavaModule {

    public ReactModule(ReactApplicationContext reactContext) {
      super(reactContext);
      ReactModule.instance = this;
      Log.i();
    }

    @Override
    public void onCatalystInstanceDestroy() {
      Log.i();
      // Clears the static only if it still points at this module, so a newer module stays
      // reachable.
      if (ReactModule.instance == this) {
        ReactModule.instance = null;
      }
    }

    @Override
    public String getName() {
      return "PushNotificationAndroid";
    }

    @Override
    public void initialize() {
      retrieveToken();
    }

    public ReactApplicationContext getReactAppContext() {
      return this.getReactApplicationContext();
    }

    public void retrieveToken() {
      Log.i();
      FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(new OnCompleteListener<String>() {
          @Override
          public void onComplete(Task<String> task) {
            // On failure nothing is emitted, and no retry is made here.
            if (!task.isSuccessful()) {
              Log.i("FirebaseMessaging.getInstance failed", task.getException());
              return;
            }

            // Get new FCM registration token and notify JS side.
            String token = task.getResult();
            Log.i("FirebaseMessaging.getInstance token", token);
            ReactModule.this.sendToken("pushRegister", token);
          }
        });
    }


    public static ReactModule instance;
    public void sendToken(String type, String token) {
      Log.d("token:", token);
      // A null token is logged but not emitted.
      if (token != null) {
        WritableMap params = Arguments.createMap();
        params.putString("token", token);
        ((App)getReactApplicationContext().getApplicationContext()).jsEmit(type, params);
      }
    }
  }

  private NotificationManager getNotificationManager() {
    return (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Only a case-insensitive "false" switches a feature off: "FALSE" gives off, while "0", empty or
   * null leave it on.
   */
  private boolean isOff(String val) {
    return val != null && val.equalsIgnoreCase("false");
  }
  /**
   * Returns the first argument that is neither null nor empty, or null if none is; e.g. (null, "",
   * "x") gives "x".
   */
  public String fallthrough(String ... args) {
    for (String val : args) {
      if (val != null && !val.isEmpty()) {
        return val;
      }
    }
    return null;
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Context context = getApplicationContext();

    Log.i("data:", remoteMessage.getData());
    RemoteMessage.Notification noti = remoteMessage.getNotification();
    Log.i("notification:", noti);

    Map<String, String> data = remoteMessage.getData();

    if (noti != null) {
      Log.i("notification.title:", noti.getTitle(), "notification.body:", noti.getBody());
      // The notification block's title and body win over the data fields and are written into the
      // data map, so a message with only that block still passes the empty check below.
      data.put("title", this.fallthrough(noti.getTitle(), data.get("title")));
      data.put("summary", this.fallthrough(noti.getBody(), data.get("summary")));
    }

    String tag = this.fallthrough(data.get("group"), "ALL");


    // Any non-empty "clear" value cancels the notification, even "false".
    if (data.isEmpty() || (data.get("clear") != null && !data.get("clear").isEmpty())) {
      Log.i("Clearing notification, empty notify or 'clear' is set, group:", tag);
      this.getNotificationManager().cancel(tag, 1);
      return;
    }

    String title = this.fallthrough(data.get("title"), "Greenbasket");
    String expandedTitle = this.fallthrough(data.get("expandedTitle"), title);
    String body = data.get("body");
    String summary = this.fallthrough(data.get("summary"), "");
    String more = data.get("more");
    String subText = data.get("subText");

    long when = Calendar.getInstance().getTimeInMillis();
    String whenStr = data.get("when");
    // A missing or non-numeric "when" keeps the current time in milliseconds.
    if (whenStr != null) {
      try {
        when = Long.parseLong(whenStr);
      }
      catch (NumberFormatException e) {
      }
    }

    Long expiry = null;
    String expiryStr = data.get("expiry");
    if (expiryStr != null) {
      try {
        // Used below as a timeout in milliseconds; a value that is not a number leaves no timeout.
        expiry = Long.parseLong(expiryStr);
      }
      catch (NumberFormatException e) {
        //expiry will remain null
      }
    }

    boolean sound = !this.isOff(data.get("sound"));
    boolean vibrate = !this.isOff(data.get("vibrate"));
    boolean lights = !this.isOff(data.get("lights"));

    String channelTitle = this.fallthrough(data.get("channelName"), "Overig");
    String channelId = this.fallthrough(data.get("channelId"), "other");

    // Creating a channel whose id already exists only updates its name and description, so sound,
    // vibration and lights stay as set by the first message for that id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        channelId,
        channelTitle,
        NotificationManager.IMPORTANCE_HIGH
      );

      String channelDesc = this.fallthrough(data.get("channelDescription"), "");
      channel.setDescription(channelDesc);


      channel.enableLights(lights);
      channel.enableVibration(vibrate);
      if (!sound) {
        channel.setSound(null, null);
      }
      channel.setShowBadge(true);
      channel.setLightColor(Notifications.NOTIFICATION_LIGHT);
      channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);

      this.getNotificationManager().createNotificationChannel(channel);
    }

    int number = 1;
    try {
      // A "number" value that is not an integer is ignored, and 1 is kept.
      number = Integer.parseInt(this.fallthrough(data.get("number"), "1"));
    }
    catch (NumberFormatException e) {
    }

    // Lights blink 300 ms on and 1700 ms off, or use 0 and 0 when off. The defaults mask ORs the
    // enabled features, e.g. sound and vibrate on with lights off gives DEFAULT_SOUND |
    // DEFAULT_VIBRATE.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelTitle)
      .setSmallIcon(R.drawable.notify_white)
      .setAutoCancel(true)
      .setLights(Notifications.NOTIFICATION_LIGHT, lights ? 300 : 0, lights ? 1700 : 0)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setDefaults((sound ? NotificationCompat.DEFAULT_SOUND : 0) | (vibrate ? NotificationCompat.DEFAULT_VIBRATE : 0) | (lights ? NotificationCompat.DEFAULT_LIGHTS : 0))
      .setContentTitle(title)
      .setContentText(summary)
      .setNumber(number)
      .setChannelId(channelId)
      .setWhen(when);

    if (expiry != null) {
      builder.setTimeoutAfter(expiry);
    }
    // The expanded style is used only for a non-empty body; its title falls back to the collapsed
    // title, and "more" becomes its summary line.
    if (body != null && !body.isEmpty()) {
      NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle()
        .bigText(body)
        .setBigContentTitle(expandedTitle);
      if (more != null && !more.isEmpty()) {
        style.setSummaryText(more);
      }
      builder.setStyle(style);
    }
    if (subText != null && !subText.isEmpty()) {
      builder.setSubText(subText);
    }


    // CLEAR_TOP brings back an existing MainActivity, and the ACTION_CLICK action lets onNewIntent
    // route the intent.
    Intent intent = new Intent(context, MainActivity.class)
      .setAction(ACTION_CLICK)
      .setPackage(context.getApplicationContext().getPackageName())
      .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    Intent delIntent = new Intent(ACTION_CANCEL)
      .setPackage(context.getApplicationContext().getPackageName());

    // Copy the action* extras onto both intents.
    for (String key : data.keySet()) {
      // Only action* fields survive into the tap and delete intents, so they are the only message
      // data that reaches JS on a tap.
      if (key.startsWith("action")) {
        delIntent.putExtra(key, data.get(key));
        intent.putExtra(key, data.get(key));
      }
    }
    // Request code 1 is shared by every notification, so each new PendingIntent reuses the same
    // slot, and FLAG_UPDATE_CURRENT puts the new message's extras in it.
    PendingIntent contentIntent = PendingIntent.getActivity(
      context, 1, intent,
      PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    PendingIntent deleteIntent = PendingIntent.getBroadcast(
      context, 1, delIntent,
      PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    builder.setContentIntent(contentIntent);
    builder.setDeleteIntent(deleteIntent);

    // Tag plus id 1 identify the notification, so messages in different groups show side by side,
    // and one group keeps just its newest.
    this.getNotificationManager().notify(tag, 1, builder.build());
  }

  /**
   * Copies each extra whose key starts with "action" into the event as a string; with no extras it
   * emits an empty map.
   */
  static public void handleClickIntent(Context context, Intent intent) {
    Log.i("intent:", intent);

    WritableMap params = Arguments.createMap();
    Bundle bundle = intent.getExtras();
    if (bundle != null) {
      for (String key : bundle.keySet()) {
        if (key.startsWith("action")) {
          params.putString(key, bundle.getString(key));
        }
      }
    }

    ((App)context.getApplicationContext()).jsEmit("clickedChatNotification", params);
  }
}
