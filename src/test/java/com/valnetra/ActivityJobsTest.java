/*
 * Robolectric tests of how MainActivity and the Nav module handle view and notification intents,
 * permission results, calendar inserts, keep-awake, the install referrer and the Log helper. Each
 * test starts from an activity launched through JS.launch. Most checks read the newest call
 * recorded on the JS side, or what Robolectric's shadows saw started, requested or logged.
 */
package com.valnetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.WindowManager;

import com.facebook.react.modules.core.PermissionListener;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Jobs 5, 6, 8, 14, 15, 17, 21 and 22: intents, permissions, calendar, keep awake, referrer, Log. */
@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own launched
     * activity.
     */
    private final ActivityController<MainActivity> controller = JS.launch();
    private final MainActivity activity = controller.get();

    /**
     * Reads the newest recorded JS call and throws if the list is empty, so call it only after an
     * action that should emit.
     */
    private static String last() { return JS.calls().get(JS.calls().size() - 1); }

    @Test public void viewIntentSendsUrl() {
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        // A VIEW intent's data URI is forwarded as a url event that carries the URI's string form.
        assertEquals("RCTDeviceEventEmitter.emit [url, {url=https://example.org/x}]", last());
    }

    @Test public void notificationClicksSendTheirActionExtras() {
        // The click event carries only actionId, so the extra named other must be dropped.
        String clicked = "RCTDeviceEventEmitter.emit [clickedChatNotification, {actionId=42}]";
        activity.onNewIntent(new Intent(Notifications.ACTION_CLICK).putExtra("actionId", "42").putExtra("other", "x"));
        assertEquals(clicked, last());
        JS.calls().clear();
        // Any intent that holds actionId counts as a notification click, not only one with the
        // click action.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("actionId", "42"));
        assertEquals(clicked, last());
        JS.calls().clear();
        // An activity result whose intent holds actionId is forwarded as a click too.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent(Intent.ACTION_MAIN).putExtra("actionId", "42"));
        assertEquals(clicked, last());
        JS.calls().clear();
        // Without actionId, or for a cancelled result with no intent, nothing may reach JS.
        activity.onNewIntent(new Intent(Intent.ACTION_MAIN).putExtra("other", "x"));
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(JS.calls().isEmpty());
    }

    @Test public void permissionResultReachesListenerAtNextResumeOnce() {
        // A one-element array, so the anonymous listener can count its calls.
        final int[] calls = {0};
        String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
        activity.requestPermissions(permissions, 7, new PermissionListener() {
            @Override public boolean onRequestPermissionsResult(int requestCode, String[] p, int[] results) {
                assertEquals(7, requestCode);
                assertEquals(PackageManager.PERMISSION_GRANTED, results[0]);
                calls[0]++;
                return true;
            }
        });
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The result arrives while the activity is paused. The listener must wait for the next
        // resume, run once, and not run again on a later resume.
        controller.pause();
        activity.onRequestPermissionsResult(7, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(0, calls[0]);
        controller.resume();
        // The second pause and resume check that the stored result is not delivered twice.
        controller.pause().resume();
        assertEquals(1, calls[0]);
    }

    @Test public void notificationsPermissionIsTrueFalseOrNull() {
        JS.Answer answer = new JS.Answer();
        // The same Answer is reused, so each assertion reads the latest resolve: denied with no
        // rationale gives null, denied with a rationale gives false, and granted gives true.
        shadowOf(JS.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JS.nav().checkNotificationsPermission(false, answer);
        assertNull(answer.value);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        JS.nav().checkNotificationsPermission(false, answer);
        assertEquals(false, answer.value);
        shadowOf(JS.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JS.nav().checkNotificationsPermission(false, answer);
        assertEquals(true, answer.value);
    }

    @Test public void calendarAddStartsAnInsertIntent() {
        JS.Answer answer = new JS.Answer();
        // Both times are ISO instants in UTC. The expected begin and end longs are their epoch
        // milliseconds, which lie 9,000,000 apart, the two and a half hours from 18:00 to 20:30.
        JS.nav().toCalendarAdd("Party", "Home", "Bring food", "2026-12-24T18:00:00.000Z", "2026-12-24T20:30:00.000Z", "FREQ=YEARLY", answer);
        assertEquals("success", answer.value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        assertEquals("Party", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Home", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("Bring food", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("FREQ=YEARLY", intent.getStringExtra(CalendarContract.Events.RRULE));
        assertEquals(1798135200000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1798144200000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // A begin time that lacks the T separator and the zone fails to parse and answers
        // tsParseError.
        JS.nav().toCalendarAdd("Party", "Home", "", "2026-12-24 18:00", "2026-12-24T20:30:00.000Z", "", answer);
        assertEquals("tsParseError", answer.value);
        // With activity checking on, starting an intent that no registered activity can handle
        // fails, so the same valid request now answers noCalendarApp.
        shadowOf(JS.app()).checkActivities(true);
        JS.nav().toCalendarAdd("Party", "Home", "", "2026-12-24T18:00:00.000Z", "2026-12-24T20:30:00.000Z", "", answer);
        assertEquals("noCalendarApp", answer.value);
    }

    @Test public void keepAwakeSetsAndClearsTheWindowFlag() {
        JS.nav().activateKeepAwake();
        // The flag is tested through a bit mask because other window flags may be set at the same
        // time.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        JS.nav().deactivateKeepAwake();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test public void installReferrerFromThePlayStoreReachesJs() {
        // At launch no referrer service is installed, so the crisp log must already end a line
        // with FeatureNotSupported.
        assertTrue(ShadowLog.getLogsForTag("crisp").stream().anyMatch(l -> l.msg.endsWith("InstallReferrer.FeatureNotSupported")));

        // Installs a package that has the referrer service and an intent filter for its bind
        // action, so the app's bind resolves to the stub below.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = service.getPackageName();
        playStore.versionCode = 80837300;
        shadowOf(activity.getPackageManager()).installPackage(playStore);
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        final Bundle referrer = new Bundle();
        referrer.putString("install_referrer", "utm_source=test");
        referrer.putLong("referrer_click_timestamp_seconds", 1700000000L);
        referrer.putLong("install_begin_timestamp_seconds", 1700000100L);
        // The stub answers every request with the prepared bundle. Its two timestamps in seconds
        // reach JS unchanged as clickTime and installTime.
        shadowOf(JS.app()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override public Bundle c(Bundle request) { return referrer; }
        });
        // idle runs the bind and its callbacks that were posted to the main looper, so the event
        // exists before it is read.
        JS.app().tryGetInstallReferrer();
        JS.idle();
        assertEquals("RCTDeviceEventEmitter.emit [referrer, {referrer=utm_source=test, clickTime=1700000000, installTime=1700000100}]", last());
    }

    @Test public void logPrefixesTheCallerAndPrintsBundlesIntentsAndThrowables() {
        Bundle bundle = new Bundle();
        bundle.putIntArray("ids", new int[]{1, 2});
        Bundle inner = new Bundle();
        inner.putString("k", "v");
        bundle.putBundle("inner", inner);
        Exception error = new Exception("boom");
        // Log.i takes a message followed by objects. The text starts with the caller's class and
        // method in brackets, then expands bundles, including nested bundles and int arrays, and
        // prints an intent followed by its extras. The throwable goes to the log item, not into
        // the text.
        Log.i("got", bundle, new Intent("a.b").putExtra("x", "y"), error);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("crisp");
        ShadowLog.LogItem item = logs.get(logs.size() - 1);
        // item.msg is the failure message, so a mismatch shows the whole logged line.
        assertTrue(item.msg, item.msg.startsWith("[ActivityJobsTest.logPrefixesTheCallerAndPrintsBundlesIntentsAndThrowables] got Bundle["));
        assertTrue(item.msg, item.msg.contains("ids: [1, 2]") && item.msg.contains("inner: Bundle[k: v]"));
        assertTrue(item.msg, item.msg.endsWith("Intent { act=a.b (has extras) } Bundle[x: y]"));
        assertSame(error, item.throwable);
    }
}
