/*
 * Tests the React Native host around MainActivity: the launch with its splash and native modules,
 * the hardware back button, a full reload, and warnings and crashes sent to JS as bug reports.
 * Most tests launch a fresh activity through JS.launch and read the JS call log of the current
 * React context. The seasonal splash test replaces LocalDate.now through Mockito's static mocking.
 */
package com.valnetra;

import static org.junit.Assert.*;

import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;

/** Jobs 1, 7, 12 and 13: launch, back, reload and bug reports, through the React Native host. */
@RunWith(RobolectricTestRunner.class)
public class ReactHostTest {
    @Test public void launchShowsSplashAndBringsUpReactOnResume() {
        MainActivity activity = JS.launch().get();
        ViewGroup root = activity.getRootView();
        // The splash is the root's last child, drawn over the layout.
        LinearLayout splash = (LinearLayout) root.getChildAt(root.getChildCount() - 1);
        assertEquals(0xFF003A40, ((ColorDrawable) splash.getBackground()).getColor());
        assertNotNull(((LottieAnimationView) splash.getChildAt(0)).getComposition());
        // Nav lays out behind the splash.
        assertTrue(root.getChildAt(0) instanceof FixedFrameLayout);

        ReactContext ctx = JS.ctx();
        // The application keeps the same context that the host manager reports as current.
        assertSame(ctx, JS.app().reactCtx);
        assertNotNull(ctx.getNativeModule(Notifications.ReactModule.class));
        assertNotNull(ctx.getNativeModule(SMSRetriever.class));
        assertSame(activity, JS.nav().getCurrentActivity());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("reactHack ready")));
        // The insets came before the context; their event is queued until it exists.
        assertTrue(JS.calls().contains("RCTDeviceEventEmitter.emit [windowInsets, {top=24, left=0, bottom=48, right=0}]"));
        assertTrue(JS.calls().contains("AppRegistry.runApplication [transition, null]"));
    }

    @Test public void christmasSplashFillsTheScreenKeepingItsShape() {
        LocalDate december = LocalDate.of(2026, 12, 13);
        // CALLS_REAL_METHODS keeps every other LocalDate method real, so only now is redirected.
        // The try block closes the static mock so the real date comes back afterwards.
        try (MockedStatic<LocalDate> date = Mockito.mockStatic(LocalDate.class, Mockito.CALLS_REAL_METHODS)) {
            date.when(LocalDate::now).thenReturn(december);
            // The square animation on a tall screen: full height, and as wide as it is high.
            ViewGroup.LayoutParams tall = splashAnimation(JS.launch().get()).getLayoutParams();
            assertEquals(470, tall.height);
            assertEquals(470, tall.width);
            // On a wide screen: full width, and as high as it is wide.
            RuntimeEnvironment.setQualifiers("+land");
            ViewGroup.LayoutParams wide = splashAnimation(JS.launch().get()).getLayoutParams();
            assertEquals(470, wide.width);
            assertEquals(470, wide.height);
        }
    }

    /**
     * The Lottie view is the first child of the splash, which is the root's last child.
     */
    private static LottieAnimationView splashAnimation(MainActivity activity) {
        ViewGroup root = activity.getRootView();
        return (LottieAnimationView) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
    }

    @Test public void backGoesToReactThenFinishes() {
        MainActivity activity = JS.launch().get();
        // Back is first sent to JS as hardwareBackPress, and afterwards the activity is finishing.
        activity.onBackPressed();
        assertEquals("RCTDeviceEventEmitter.emit [hardwareBackPress, null]", JS.calls().get(JS.calls().size() - 1));
        assertTrue(activity.isFinishing());
    }

    @Test public void reloadTearsDownAndStartsAgain() {
        MainActivity activity = JS.launch().get();
        ReactContext first = JS.ctx();
        JS.nav().navigate(JS.map("screenKeys", new String[]{"a"}, "modalKeys", new String[0]));
        JS.idle();
        ViewGroup oldLayout = (ViewGroup) activity.getRootView().getChildAt(0);
        // Insets changed before the reload must reach the new context without being dispatched
        // again.
        activity.getRootView().dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setSystemWindowInsets(Insets.of(0, 44, 0, 34)).build());

        JS.nav().reload();
        JS.idle();
        assertNotSame(first, JS.ctx());
        assertFalse(first.hasActiveCatalystInstance());
        // Reload detaches the old layout and ends the old catalyst instance. It puts a new layout
        // first and a new splash last on the root.
        assertNull(oldLayout.getParent());
        ViewGroup root = activity.getRootView();
        assertTrue(root.getChildAt(0) instanceof FixedFrameLayout);
        assertNotSame(oldLayout, root.getChildAt(0));
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof LinearLayout);
        assertTrue(JS.calls().contains("AppRegistry.runApplication [transition, null]"));
        // The window keeps its insets; the new context is told them again.
        assertTrue(JS.calls().contains("RCTDeviceEventEmitter.emit [windowInsets, {top=44, left=0, bottom=34, right=0}]"));
        assertTrue(JS.calls().get(JS.calls().size() - 1).startsWith("RCTDeviceEventEmitter.emit [pushRegister"));
    }

    @Test public void bugReportsGoToJsOneAtATime() {
        JS.launch();
        // Marking reporting done first lets the warning go out. The fatal logged right after it is
        // dropped because that report has not yet been marked done.
        App.bugReportingDone();
        Log.w("x");
        Log.fatal("dropped");
        assertEquals("Bug.report [warning, [ReactHostTest.bugReportsGoToJsOneAtATime] x]", JS.calls().get(JS.calls().size() - 1));

        // Once JS reports done, the next report may go: an exception thrown on the JS queue thread
        // is reported as fatal, starting with the inner cause's type and message and then its
        // stack.
        JS.nav().bugReportingDone();
        JS.ctx().getCatalystInstance().getReactQueueConfiguration().getJSQueueThread().runOnQueue(new Runnable() {
            @Override public void run() { throw new RuntimeException(new IllegalStateException("on the JS queue")); }
        });
        JS.idle();
        String last = JS.calls().get(JS.calls().size() - 1);
        assertTrue(last, last.startsWith("Bug.report [fatal, java.lang.IllegalStateException: on the JS queue\n\tat "));
        // Marks this report done so that no report is left pending.
        App.bugReportingDone();
    }
}
