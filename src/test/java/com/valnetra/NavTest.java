/*
 * Drives the Nav module the way JS would, through navigate, config, setScreenTransitionInfo,
 * popSplash, reload and setMessage, and then inspects the view tree under the activity's root. The
 * layout is the root's first child. Its ViewStack children hold the screens first and the modals
 * second, and the bar sits between them when it is shown. The waits advance the main looper's
 * clock so that animations and delayed work finish before each assertion.
 */
package com.valnetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.airbnb.lottie.LottieAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2, 4, 9, 10 and 11: the layout that JS drives through the module "App". */
@RunWith(RobolectricTestRunner.class)
public class NavTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets a freshly launched
     * activity.
     */
    private MainActivity activity = JS.launch().get();

    /**
     * Unlike idle, which runs only what is due now, this moves the looper's clock forward, so
     * delayed posts and animator frames inside that window run.
     */
    private static void wait(int millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /**
     * Each navigation waits a full second, so any push, pop or modal animation has ended before
     * the checks.
     */
    private static void go(String[] screens, String[] modals, boolean animated) {
        JS.nav().navigate(JS.map("screenKeys", screens, "modalKeys", modals, "animated", animated));
        wait(1000);
    }

    private ViewGroup layout() { return (ViewGroup) activity.getRootView().getChildAt(0); }

    /**
     * Skips children that are not stacks, such as the bar or a transition view. Index 0 is the
     * screen stack and index 1 is the modal stack.
     */
    private List<ViewStack> stacks() {
        List<ViewStack> stacks = new ArrayList<>();
        for (int i = 0; i < layout().getChildCount(); i++) {
            if (layout().getChildAt(i) instanceof ViewStack) stacks.add((ViewStack) layout().getChildAt(i));
        }
        return stacks;
    }

    /** The stack's views are exactly these keys, the head visible, the screens under it hidden. */
    private static void assertStack(ViewStack stack, String... keys) {
        assertEquals(keys.length, stack.size());
        for (int i = 0; i < keys.length; i++) {
            Screen screen = stack.getScreenAt(i);
            assertEquals(keys[i], screen.getKey());
            // A modal stays visible even when another modal lies above it. Screens below the head
            // are INVISIBLE, not GONE.
            boolean shown = i == keys.length - 1 || screen.isModal();
            assertEquals(keys[i], shown ? View.VISIBLE : View.INVISIBLE, screen.getVisibility());
        }
    }

    /**
     * A screen counts as rendered once a screenRendered event with its key has reached JS.
     */
    private static boolean rendered(String key) { return JS.calls().contains("RCTDeviceEventEmitter.emit [screenRendered, {key=" + key + "}]"); }

    @Test public void navigatePushesPopsReplacesAndShowsModals() {
        String[] none = new String[0];
        go(new String[]{"a"}, none, true);
        assertStack(stacks().get(0), "a");
        Screen a = stacks().get(0).getHead();
        go(new String[]{"a", "b"}, none, true);
        assertStack(stacks().get(0), "a", "b");
        assertTrue(rendered("a") && rendered("b"));
        Screen b = stacks().get(0).getHead();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A keyboard shown for the screen about to be popped must be hidden by the pop.
        imm.showSoftInput(b, 0);
        go(new String[]{"a"}, none, true);
        assertStack(stacks().get(0), "a");
        // A popped screen is unmounted, which leaves it with no React children.
        assertEquals(0, b.getChildCount());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // Replacing the whole stack also unmounts screen a, even though a was not the head.
        go(new String[]{"c"}, none, true);
        assertStack(stacks().get(0), "c");
        assertEquals(0, a.getChildCount());
        // Modal keys fill the second stack. Removing them empties that stack but keeps the stack
        // view.
        go(new String[]{"c"}, new String[]{"m"}, true);
        assertStack(stacks().get(0), "c");
        assertStack(stacks().get(1), "m");
        go(new String[]{"c"}, none, true);
        assertStack(stacks().get(1));
        assertTrue(rendered("c") && rendered("m"));
    }

    @Test public void firstCallWithSeveralKeysAndCallsWithoutAnimationEndAsTheKeysSay() {
        // A first call may push three keys at once. Later calls without animation, including one
        // that swaps the head and one that opens two modals together, must still leave exactly the
        // listed keys.
        go(new String[]{"x", "y", "z"}, new String[0], true);
        assertStack(stacks().get(0), "x", "y", "z");
        go(new String[]{"x", "w"}, new String[0], false);
        assertStack(stacks().get(0), "x", "w");
        go(new String[]{"x"}, new String[]{"m", "n"}, false);
        assertStack(stacks().get(0), "x");
        assertStack(stacks().get(1), "m", "n");
    }

    @Test public void customTransitionShowsTheExtraViewForItsDuration() {
        go(new String[]{"a"}, new String[0], true);
        // The info for key b is registered before b is pushed, so the push uses a custom
        // transition that lasts 0.3 seconds.
        JS.nav().setScreenTransitionInfo(JS.map("key", "b", "transition", true, "transitionDuration", 0.3));
        int children = layout().getChildCount();
        // There is no wait here. Right after navigate the layout holds one extra child, for which
        // the transitionExtra app was started. A second later the extra child is gone.
        JS.nav().navigate(JS.map("screenKeys", new String[]{"a", "b"}, "modalKeys", new String[0]));
        assertEquals(children + 1, layout().getChildCount());
        assertTrue(JS.calls().contains("AppRegistry.runApplication [transitionExtra, null]"));
        wait(1000);
        assertEquals(children, layout().getChildCount());
        assertStack(stacks().get(0), "a", "b");

        // Popping b adds the extra view again for the length of the transition.
        JS.nav().navigate(JS.map("screenKeys", new String[]{"a"}, "modalKeys", new String[0]));
        assertEquals(children + 1, layout().getChildCount());
        wait(1000);
        assertEquals(children, layout().getChildCount());
        assertStack(stacks().get(0), "a");
    }

    @Test public void barSlidesInAboveScreensAndOutAndHidesForTheKeyboard() {
        go(new String[]{"a"}, new String[]{"m"}, true);
        JS.nav().config(JS.map("bar", true));
        wait(500);
        // The bar is inserted between the screen stack and the modal stack, so the modals cover
        // it.
        ReactView bar = (ReactView) layout().getChildAt(1);
        assertSame(stacks().get(0), layout().getChildAt(0));
        assertSame(stacks().get(1), layout().getChildAt(2));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1f, bar.getTranslationY(), 0);

        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // Halving the display height and firing a global layout hides the bar as if a keyboard
        // took the space. Restoring the height shows the bar again after a short wait.
        display.setHeight(height / 2);
        activity.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        display.setHeight(height);
        activity.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
        wait(10);
        assertEquals(View.VISIBLE, bar.getVisibility());

        JS.nav().config(JS.map("bar", false));
        wait(500);
        // Sliding out moves the bar down by the height of its rendered content. That height must
        // be positive for the check to mean anything.
        assertEquals(bar.getInnerHeight(), bar.getTranslationY(), 0);
        assertTrue(bar.getInnerHeight() > 0);
    }

    @Test public void callsBeforeTheLayoutExistsAreReplayed() {
        // After the static Nav.destroy, a new Nav on the same context has no layout yet: the
        // root's first child is not a FixedFrameLayout. The calls made before initialize must be
        // applied once it builds the layout.
        Nav.destroy();
        Nav nav = new Nav(JS.ctx());
        nav.navigate(JS.map("screenKeys", new String[]{"a"}, "modalKeys", new String[0]));
        nav.config(JS.map("bar", true));
        assertNotEquals(FixedFrameLayout.class, activity.getRootView().getChildAt(0).getClass());
        nav.initialize();
        wait(500);
        assertStack(stacks().get(0), "a");
        assertTrue(layout().getChildAt(1) instanceof ReactView);
    }

    @Test public void splashLeavesOnceAnimatedAndPopped() {
        ViewGroup root = activity.getRootView();
        // Two seconds lets the splash animation play, and the splash stays as the root's second
        // child until popSplash.
        wait(2000);
        assertEquals(2, root.getChildCount());
        JS.nav().popSplash();
        wait(500);
        assertEquals(1, root.getChildCount());

        // Reload brings up a new splash. With its Lottie animation paused, the splash outlasts
        // popSplash and leaves only after the animation resumes and finishes.
        JS.nav().reload();
        LottieAnimationView animation = (LottieAnimationView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        animation.pauseAnimation();
        JS.nav().popSplash();
        wait(2000);
        assertEquals(2, root.getChildCount());
        animation.resumeAnimation();
        wait(2000);
        assertEquals(1, root.getChildCount());
    }

    @Test public void setMessageShowsUpdatesAndDismissesAPopup() {
        Nav nav = JS.nav();
        nav.setMessage(JS.map("message", "Saved", "backgroundColor", "#323232", "textColor", "#FFFFFF"));
        JS.idle();
        // The test reads messagePopup and messageText straight from the module. The popup's
        // content view is that text view itself.
        PopupWindow popup = nav.messagePopup;
        assertTrue(popup.isShowing());
        assertEquals("Saved", nav.messageText.getText().toString());
        assertEquals(0xFF323232, ((ColorDrawable) nav.messageText.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, nav.messageText.getCurrentTextColor());
        assertSame(nav.messageText, popup.getContentView());

        // A second message reuses the same popup and only changes its text. An empty message
        // dismisses the popup.
        nav.setMessage(JS.map("message", "Sent", "backgroundColor", "#323232", "textColor", "#FFFFFF"));
        assertSame(popup, nav.messagePopup);
        assertEquals("Sent", nav.messageText.getText().toString());
        nav.setMessage(JS.map("message", ""));
        assertFalse(popup.isShowing());
    }
}
