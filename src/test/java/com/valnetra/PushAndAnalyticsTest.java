/*
 * Tests how the Notifications service turns Firebase push data into system notifications and
 * channels, and how the push token reaches JS. It also checks what the Nav module answers for the
 * analytics ids, the logged events and the constants. Messages go straight to a service built by
 * Robolectric. The posted notifications are read back from the shadow notification manager by
 * group tag and id 1.
 */
package com.valnetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.kochava.tracker.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.Map;

/** Jobs 16, 18, 19 and 20: analytics, constants, the push token and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {
    private final MainActivity activity = JS.launch().get();
    /**
     * The service is built apart from the activity, yet its token events still reach the launched
     * React context.
     */
    private final Notifications service = Robolectric.buildService(Notifications.class).create().get();
    private final NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /**
     * Pairs up the alternating key and value arguments into the data map a RemoteMessage is built
     * from.
     */
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    @Test public void pushTokenReachesJs() {
        // The token fetched at launch is sent as pushRegister. A later onNewToken is sent as
        // newToken with only the new token.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(JS.calls().contains("RCTDeviceEventEmitter.emit [pushRegister, {token=" + token + "}]"));
        service.onNewToken("t2");
        assertEquals("RCTDeviceEventEmitter.emit [newToken, {token=t2}]", JS.calls().get(JS.calls().size() - 1));
    }

    @Test public void pushMessagePostsOneNotificationPerGroup() {
        // summary becomes the text, body the big text and more the summary text. number, when and
        // expiry are parsed from strings. Only actionId is copied into the click intent.
        service.onMessageReceived(new RemoteMessage(data("title", "T", "summary", "S", "body", "B", "more", "M",
            "subText", "Sub", "number", "3", "when", "1000", "expiry", "60000", "channelId", "chat", "channelName", "Chat",
            "group", "g", "actionId", "42", "other", "x"), null));
        // The group value becomes the notification tag and the id is always 1, so a new message in
        // the same group replaces the one before.
        Notification n = notifications.getNotification("g", 1);
        Bundle extras = n.extras;
        assertEquals("T", extras.getString(Notification.EXTRA_TITLE));
        assertEquals("S", extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("B", extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("M", extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("Sub", extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals(3, n.number);
        assertEquals(1000, n.when);
        assertEquals(60000, n.getTimeoutAfter());
        assertEquals("chat", n.getChannelId());
        assertEquals("Chat", manager.getNotificationChannel("chat").getName());
        assertEquals(R.drawable.notify_white, n.getSmallIcon().getResId());
        Bundle clickExtras = shadowOf(n.contentIntent).getSavedIntent().getExtras();
        assertEquals(Notifications.ACTION_CLICK, shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals("42", clickExtras.getString("actionId"));
        assertFalse(clickExtras.containsKey("other"));

        // The title and body of the notification payload win over the data title, while the data
        // still fills the click intent.
        service.onMessageReceived(new RemoteMessage(data("title", "data", "group", "g", "actionId", "43"), new RemoteMessage.Notification("NT", "NB")));
        assertEquals(1, notifications.size());
        // The first tap was never used; the new one carries the new message's data.
        assertEquals("43", shadowOf(notifications.getNotification("g", 1).contentIntent).getSavedIntent().getStringExtra("actionId"));
        assertEquals("NT", notifications.getNotification("g", 1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("NB", notifications.getNotification("g", 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A clear key removes its group's notification and leaves other groups alone.
        service.onMessageReceived(new RemoteMessage(data("group", "h"), null));
        service.onMessageReceived(new RemoteMessage(data("group", "g", "clear", "1"), null));
        assertNull(notifications.getNotification("g", 1));
        assertNotNull(notifications.getNotification("h", 1));
        // Without a group the tag is ALL. A titled message posts there, and a message with no
        // fields removes it instead of posting.
        service.onMessageReceived(new RemoteMessage(data(), null));
        service.onMessageReceived(new RemoteMessage(data("title", "all"), null));
        assertNotNull(notifications.getNotification("ALL", 1));
        service.onMessageReceived(new RemoteMessage(data(), null));
        assertNull(notifications.getNotification("ALL", 1));
    }

    @Test public void messageTurnsAlertsOffAndSurvivesABadNumber() {
        // The alert keys match false in any case, as VIBRATE shows with FALSE. The number that
        // cannot be parsed falls back to 1.
        service.onMessageReceived(new RemoteMessage(data("title", "T", "sound", "false", "vibrate", "FALSE", "lights", "false",
            "number", "many", "channelId", "quiet", "group", "q"), null));
        Notification n = notifications.getNotification("q", 1);
        assertEquals(1, n.number);
        // With all three alerts off, defaults has no bits set and the lights flag is clear. The
        // channel created for this message has no sound, vibration or lights either.
        assertEquals(0, n.defaults);
        assertEquals(0, n.flags & Notification.FLAG_SHOW_LIGHTS);
        NotificationChannel channel = manager.getNotificationChannel("quiet");
        assertFalse(channel.shouldVibrate());
        assertFalse(channel.shouldShowLights());
        assertNull(channel.getSound());
    }

    @Test public void analyticsIdsAndEvents() {
        JS.Answer id = new JS.Answer(), session = new JS.Answer(), logged = new JS.Answer();
        // idle lets any answer posted to the main looper arrive before the answers are read.
        JS.nav().getFirebaseAppInstanceId(id);
        JS.nav().getFirebaseSessionId(session);
        JS.nav().logEvent("opened", JS.map("k", "v"), logged);
        JS.idle();
        assertTrue(id.value instanceof String && !((String) id.value).isEmpty());
        assertEquals(String.valueOf(FirebaseAnalytics.getInstance(activity).getSessionId().getResult()), session.value);
        // logEvent resolves with null and no error. The event it logs carries the given params
        // plus EXTEND_SESSION set to 1.
        assertNull(logged.value);
        assertNull(logged.error);
        // Reads the newest event the analytics instance recorded.
        Pair<String, Bundle> event = FirebaseAnalytics.getInstance(activity).getEvents().get(FirebaseAnalytics.getInstance(activity).getEvents().size() - 1);
        assertEquals("opened", event.first);
        assertEquals("v", event.second.getString("k"));
        assertEquals(1L, event.second.getLong(FirebaseAnalytics.Param.EXTEND_SESSION));
    }

    @Test public void constantsHoldKochavaIdAndApiBaseUrl() {
        assertNotNull(Tracker.getInstance().getDeviceId());
        assertEquals(Tracker.getInstance().getDeviceId(), JS.nav().getConstants().get("kochavaId"));
        assertNull(JS.nav().getConstants().get("apiBaseUrl"));
        // The base URL is saved after launch and still shows up in the next getConstants, so the
        // constants are read again on each call.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("apiBaseUrl", "https://api.example.org").commit();
        assertEquals("https://api.example.org", JS.nav().getConstants().get("apiBaseUrl"));
    }
}
