/*
 * React Native module named "App" that runs native navigation. It keeps two ViewStacks, one for
 * screens and one for modals, of cached Screen views inside a FrameLayout placed at index 0 of
 * MainActivity's root view, plus a transition overlay, an optional bar and a message banner. Calls
 * to navigate or config that arrive before initialize has built the layout are stored, and only
 * the latest of each is replayed afterwards. navigate turns keys into Screens, animates the head
 * change with setViews, then reconciles the stack with replaceViewStack and prunes the cache. A
 * call ID lets only the newest navigation reconcile. It also offers calendar, notification
 * permission, Firebase analytics and keep-awake helpers.
 */
package com.valnetra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.tracker.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class Nav extends ReactContextBaseJavaModule {
  /**
   * Set by the constructor and cleared by _destroy, so the static destroy() reaches the latest
   * module.
   */
  public static Nav instance;
  final private static DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
  final private static AccelerateInterpolator ACCELERATE_INTERPOLATOR = new AccelerateInterpolator();

  /**
   * Key-to-Screen maps. generateViewList fills them, and after each reconciliation they are cut
   * down to exactly the keys of that navigation.
   */
  private HashMap<String, Screen> screenCache;
  private HashMap<String, Screen> modalCache;
  /**
   * Per-key custom transition settings from setScreenTransitionInfo. They are read for both push
   * and pop and are never removed.
   */
  private HashMap<String, TransitionInfo> transitionInfos;
  private ViewStack screenStack;
  private ViewStack modalStack;

  private ReactView transition;
  /**
   * Exists only while a custom transition runs, and it is removed when that animation ends.
   */
  private ReactView transitionExtra;
  private ReactView bar;
  private FrameLayout appLayout;
  /**
   * The last navigate or config call made before initialization. A later early call overwrites the
   * earlier one, so only the latest is replayed.
   */
  private ReadableMap navigateToOpts;
  private ReadableMap applyConfig;
  /**
   * Raised by one on every navigate run on the main thread. Completion callbacks compare their own
   * ID against it.
   */
  private int lastNavigateId;

  @Override
  public String getName() {
    return "App";
  }

  /**
   * If there is no activity or root view yet, nothing is built and appLayout stays null, so
   * navigate and config keep deferring.
   */
  public @Override void initialize() {
    if (this.appLayout != null) {
      return;
    }
    App.onMainThread(new Runnable () {
      @Override
      public void run () {
        MainActivity activity = (MainActivity)getCurrentActivity();
        if (activity == null || activity.getRootView() == null) {
          Log.i("no activity rootview yet, waiting for MainActivity.onCreate()");
          return;
        }
        appLayout = new FixedFrameLayout(activity);
        appLayout.setBackgroundColor(Color.TRANSPARENT);

        screenStack = new ViewStack(activity, appLayout);
        modalStack = new ViewStack(activity, appLayout);
        transition = new ReactView(getCurrentActivity(), "transition");
        transition.setBackgroundColor(Color.TRANSPARENT);
        transition.setVisibility(View.VISIBLE);
        transition.setClickable(false);
        transition.setFocusable(false);
        appLayout.addView(transition, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        transition.start();

        // Index 0 puts the navigation layout beneath any other children of the root view.
        activity.getRootView().addView(appLayout, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Replayed only after appLayout exists, so navigate does not defer again. Each field is
        // cleared so it runs only once. Navigation is replayed before config.
        if (navigateToOpts != null) {
          navigate(navigateToOpts);
          navigateToOpts = null;
        }
        if (applyConfig != null) {
          config(applyConfig);
          applyConfig = null;
        }
      }
    });
  }

  @Override
  public void onCatalystInstanceDestroy () {
    Log.i();
    _destroy();
  }

  @Override
  public Map<String, Object> getConstants() {
    Map<String, Object> constants = new HashMap<>();
    Activity activity = getCurrentActivity();
    // apiBaseUrl is included only when an activity exists, and it is null when the private
    // preference is unset.
    if (activity != null) {
      constants.put("apiBaseUrl", activity.getPreferences(Context.MODE_PRIVATE).getString("apiBaseUrl", null));
    }
    constants.put("kochavaId", Tracker.getInstance().getDeviceId());
    return constants;
  }
  public Nav(ReactApplicationContext reactContext) {
    super(reactContext);
    // Each new module replaces the static instance.
    instance = this;
    screenCache = new HashMap<>();
    modalCache = new HashMap<>();
    transitionInfos = new HashMap<>();
    lastNavigateId = 0;
  }

  public static void destroy() {
    if (instance != null) {
      instance._destroy();
    }
  }

  /**
   * instance is cleared at once, but the view teardown is posted to the main thread and runs
   * later.
   */
  private void _destroy () {
    Log.i();
    App.onMainThread(new Runnable() {
      @Override
      public void run() {
        dismissMessage();
        if (screenStack != null) {
          screenStack.destroy();
          screenStack = null;
        }
        if (modalStack != null) {
          modalStack.destroy();
          modalStack = null;
        }
        if (bar != null) {
          bar = null;
        }
        // The layout is detached from the root view only if an activity is still present. Its
        // children are removed either way.
        if (appLayout != null) {
          appLayout.removeAllViews();
          MainActivity activity = (MainActivity)getCurrentActivity();
          if (activity != null) {
            activity.getRootView().removeView(appLayout);
          }
          appLayout = null;
        }
        screenCache.clear();
        modalCache.clear();
      }
    });
    instance = null;
  }

  @ReactMethod
  public void setScreenTransitionInfo(final ReadableMap opts) {
    String key = opts.getString("key");
    // Without a value, custom transition defaults to off and duration to 0.5 seconds. A second
    // call for the same key replaces the earlier entry.
    boolean transition = opts.hasKey("transition") && !opts.isNull("transition") ? opts.getBoolean("transition") : false;
    double transitionDuration = opts.hasKey("transitionDuration") && !opts.isNull("transitionDuration") ? opts.getDouble("transitionDuration") : 0.5;
    transitionInfos.put(key, new TransitionInfo(transition, transitionDuration));
    Log.i("new screen transition info", opts);
  }

  @ReactMethod
  public void navigate(final ReadableMap opts) {
    Log.i("opts", opts);
    // Before initialization the options are only stored for initialize to replay.
    if (appLayout == null) {
      Log.i("not initialized yet, delay");
      navigateToOpts = opts;
      return;
    }
    App.onMainThread(new Runnable() {
      @Override
      public void run() {
        // Keys are resolved to cached Screens here, and any new Screen is created hidden.
        final ArrayList<Screen> screenViews = generateViewList(opts, "screenKeys", false);
        final ArrayList<Screen> modalViews = generateViewList(opts, "modalKeys", true);
        // Animation is on unless "animated" is present and false.
        boolean animated = true;
        if (opts.hasKey("animated") && !opts.getBoolean("animated")) {
          animated = false;
        }
        if (screenViews.isEmpty()) {
          Log.w("Navigating to stack without screens");
          return;
        }
        // detect key change in head screen
        ViewStack headViewStack = modalStack.isEmpty() ? screenStack : modalStack;
        Screen currentHeadScreen = headViewStack.getHead();
        Screen targetHeadScreen = modalViews.isEmpty() ? screenViews.get(screenViews.size() - 1) : modalViews.get(modalViews.size() - 1);
        if (currentHeadScreen != null && targetHeadScreen != null && !currentHeadScreen.equals(targetHeadScreen)) {
          hideKeyboard();
        }

        // For example, if call 1's animation ends after call 2 has started, lastNavigateId is 2,
        // so call 1's callback skips reconciliation and call 2 does it.
        final int callID = 1 + lastNavigateId;
        lastNavigateId = callID;

        addToCache(screenViews, screenCache);
        // The screen stack and the modal stack animate independently, and each callback reconciles
        // only its own stack and cache.
        setViews (screenViews, screenStack, new Runnable() {
          @Override
          public void run() {
            if (callID == lastNavigateId) {
              replaceViewStack(screenViews, screenStack, screenCache);
            }
          }
        }, animated);
        addToCache(modalViews, modalCache);
        setViews (modalViews, modalStack, new Runnable() {
          @Override
          public void run() {
            if (callID == lastNavigateId) {
              replaceViewStack(modalViews, modalStack, modalCache);
            }
          }
        }, animated);
      }
    });
  }

  private void addToCache(ArrayList<Screen> screens, HashMap<String, Screen> cache) {
    for(Screen screen: screens) {
      cache.put(screen.getKey(), screen);
    }
  }


  /**
   * Destroys cached screens whose keys are not in the target list, then rebuilds the cache from
   * that list alone. For example, cache {a,b,c} and target [a,c] destroys b and leaves {a,c}.
   */
  private void pruneScreenCache(ArrayList<Screen> screenViews, HashMap<String, Screen> cache) {
    HashMap<String, Screen> newCache = new HashMap<>();
    for(Screen screen: screenViews) {
      newCache.put(screen.getKey(), screen);
    }
    ArrayList<String> keysToRemove = new ArrayList<>(cache.keySet());
    keysToRemove.removeAll(newCache.keySet());
    for(String keyToRemove: keysToRemove) {
      Screen screenToRemove = cache.get(keyToRemove);
      if (screenToRemove != null) {
        screenToRemove.destroy();
      }
    }
    cache.clear();
    cache.putAll(newCache);
  }

  /**
   * Walks down from the tops of the current stack and the target list together. A surplus current
   * view is removed. Equal views step both indices. A current view is removed when the target sits
   * lower in the stack. Otherwise the target is inserted just above the current view. For example,
   * [A,B,C] to [A,D,C]: C matches, D is inserted above B, B is removed because A is lower, and A
   * matches, giving [A,D,C].
   */
  private void replaceViewStack(ArrayList<Screen> screenViews, ViewStack viewStack, HashMap<String, Screen> cache) {
    int viewIndex = viewStack.getHeadIndex();
    int targetIndex = screenViews.size() - 1;
    while (targetIndex >= 0 || viewIndex >= 0) {
      Screen view = viewIndex >= 0 ? viewStack.getScreenAt(viewIndex) : null;
      Screen targetView = targetIndex >= 0 ? screenViews.get(targetIndex) : null;
      if (view != null) {
        if (targetView == null) {
          viewStack.removeScreenAt(viewIndex);
          viewIndex -= 1;
          continue;
        } else if (view.equals(targetView)) {
          targetIndex -= 1;
          viewIndex -= 1;
          continue;
        } else if (viewStack.contains(targetView)) {
          viewStack.removeScreenAt(viewIndex);
          viewIndex -= 1;
          continue;
        } else {
          viewStack.addView(targetView, viewIndex + 1);
        }
      } else  {
        // The current stack is used up, so each remaining target goes to the bottom, in top-down
        // order.
        viewStack.addView(targetView, 0);
      }
      targetIndex -= 1;
    }
    // This check only logs a mismatch and does not correct it.
    for (int i = 0; i < screenViews.size(); i++) {
      Screen expectedView = screenViews.get(i);
      if (!expectedView.equals(viewStack.getChildAt(i))) {
        Log.w("View at index", i, "does not match!", screenViews, viewStack.getChildAt(i));
      }
    }
    if (!screenViews.isEmpty()) {
      screenViews.get(screenViews.size() - 1).setVisibility(View.VISIBLE);
    }
    // Below the top, modals stay visible so stacked modals still show underneath. Plain screens
    // are hidden.
    for(int i=0; i < screenViews.size() - 1; i++) {
      Screen screen = screenViews.get(i);
      screen.setVisibility(screen.isModal() ? View.VISIBLE : View.INVISIBLE);
    }
    // Pruning waits until the stack matches, so destroyed screens are no longer in it.
    pruneScreenCache (screenViews, cache);
  }

  /**
   * Only the target head is animated here. The other target screens are put in place later by
   * replaceViewStack in the callback.
   */
  private void setViews(ArrayList<Screen> targetScreens, ViewStack viewStack, Runnable callback, boolean animate) {
    if (targetScreens.isEmpty()) {
      // An empty target pops every screen with animation when animating. Otherwise the callback
      // runs at once, and reconciliation removes the screens.
      if (viewStack.size() > 0 && animate) {
        popMultipleScreens (viewStack, 0, viewStack.getHeadIndex(), callback);
      } else {
        callback.run();
      }
      return;
    }
    Screen targetHeadScreen = targetScreens.get((targetScreens.size() - 1));
    int headIndex = viewStack.getHeadIndex();
    int targetIndex = viewStack.getScreenIndex(targetHeadScreen);
    // The -1 test keeps an empty stack, where both lookups give -1, from counting as already in
    // place.
    if (targetIndex == headIndex && targetIndex != -1) { // nothing to do
      callback.run();
    } else if (targetIndex >= 0) { // pop until target screen
      // The target lower in the stack is shown first so it is visible under the screens being
      // popped.
      viewStack.showScreenAt(targetIndex);
      if (animate) {
        popMultipleScreens (viewStack, targetIndex + 1, headIndex, callback);
      } else {
        callback.run();
      }
    } else {
      // Checked before the add, so only the very first screen of a stack skips the push animation.
      boolean isFirstScreen = viewStack.isEmpty();
      viewStack.addView(targetHeadScreen, -1, -1);
      pushScreen(targetHeadScreen, callback, isFirstScreen, animate);
    }
  }

  /**
   * Keeps the key order of the options. A key listed twice gives the same Screen twice. A new
   * Screen gets props {key}, starts hidden, is started and is cached at once.
   */
  private ArrayList<Screen> generateViewList(ReadableMap opts, String key, boolean isModal) {
    ArrayList<String> keys = getArrayListFromOptions(opts, key);
    ArrayList<Screen> views = new ArrayList<>();
    HashMap<String, Screen> cache = isModal ? modalCache : screenCache;

    for (String viewKey : keys) {
      WritableMap props = Arguments.createMap();
      props.putString("key", viewKey);

      Screen view = cache.get(viewKey);

      if (view == null) {
        view = new Screen(getCurrentActivity(), props, isModal);
        view.setVisibility(View.INVISIBLE);
        view.start();
        cache.put(viewKey, view);
      }
      views.add(view);
    }
    return views;
  }

  private ArrayList<String> getArrayListFromOptions(ReadableMap opts, String key) {
    ArrayList<String> arrayList = new ArrayList<>();
    ArrayList<Object> objectList = opts.getArray(key).toArrayList();

    for (Object object : objectList) {
      // Every array element is turned into its string form, so non-string keys still work.
      arrayList.add(object.toString());
    }
    return arrayList;
  }

  private void pushScreen(final Screen screen, final Runnable callback, boolean first, boolean animated) {
    Log.i("pushScreen", screen, "first:", first, "animated:", animated);
    Animator animation = null;
    boolean extraLayout = false;
    // There is no animation for the first screen or when animated is false. A custom transition
    // for the key takes precedence over the default push animation.
    if (!first && animated) {
      animation = getTransitionAnimationForScreen(screen);
      if (animation != null) {
        extraLayout = true;
      } else {
        animation = getDefaultPushAnimation(screen);
      }
    }
    if (animation != null) {
      final Animator animationCopy = animation;
      animation.addListener(new AnimatorListenerAdapter() {
        public void onAnimationStart(Animator anim) {
          screen.setVisibility(View.VISIBLE);
        }
        // The extra transition view is removed after the callback. This does nothing when no extra
        // view was created.
        public void onAnimationEnd(Animator anim) {
          callback.run();
          removeExtraTransitionView();
        }
      });
      // A custom transition waits until the extra transition view is ready before it shows the
      // screen and starts.
      if (extraLayout) {
        createExtraTransitionView(new Runnable() {
          @Override
          public void run() {
            screen.setVisibility(View.VISIBLE);
            screen.animate(animationCopy);
          }
        });
      } else {
        screen.animate(animation);
      }
    } else {
      // Without an animation the screen is shown and the callback runs once the screen is ready.
      screen.onReady(new Runnable() {
        @Override
        public void run() {
          screen.setVisibility(View.VISIBLE);
          callback.run();
        }
      });
    }
    // screenRendered is emitted once the screen is ready, whether or not it was animated.
    screen.onReady (new Runnable() {
      @Override
      public void run() {
        WritableMap params = Arguments.createMap();
        params.putString("key", screen.getKey());
        Log.d ("screenRendered", screen.getKey());
        ((App)getCurrentActivity().getApplication()).jsEmit ("screenRendered", params);
      }
    });
  }

  /**
   * The counter starts at the number of screens in the range, and the callback runs when the last
   * pop finishes. For example, start 1 and end 3 gives 3, and the callback runs after the third
   * completion.
   */
  private void popMultipleScreens(ViewStack viewStack, int startIdx, int endIdx, Runnable callback) {
    AtomicInteger waiting = new AtomicInteger(endIdx - startIdx + 1);
    for (int i=endIdx; i >= startIdx; i--) {
      popScreen(viewStack.getScreenAt(i), new Runnable() {
        @Override
        public void run() {
          if (waiting.decrementAndGet() <= 0) {
            callback.run();
          }
        }
      });
    }
  }

  /**
   * Uses the key's custom transition if one exists, otherwise the default pop animation. The
   * callback runs when the animation ends.
   */
  private void popScreen(final Screen screen, final Runnable callback) {
    Animator animation = getTransitionAnimationForScreen(screen);
    boolean extraLayout = false;
    if (animation != null) {
      extraLayout = true;
    } else {
      animation = getDefaultPopAnimation(screen);
    }
    if (animation == null) {
      callback.run();
      return;
    }

    final Animator animationCopy = animation;
    animation.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator anim) {
        callback.run();
        removeExtraTransitionView();
      }
    });
    if (extraLayout) {
      createExtraTransitionView(new Runnable() {
        @Override
        public void run() {
          screen.setVisibility(View.VISIBLE);
          screen.animate(animationCopy);
        }
      });
    } else {
      // Made visible first so the exit animation can be seen even on a screen that was hidden.
      screen.setVisibility(View.VISIBLE);
      screen.animate(animation);
    }
  }

  /**
   * Returns null unless the key has custom transition enabled. The duration is converted from
   * seconds to milliseconds, so 0.5 becomes 500 ms, and the value runs from 1 to 0.
   */
  private Animator getTransitionAnimationForScreen(Screen screen) {
    TransitionInfo transition = transitionInfos.get(screen.getKey());
    if (transition == null || !transition.useCustomTransition) {
      return null;
    }
    double duration = transition.duration;
    ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
    animator.setDuration((long)(duration * 1000));
    return animator;
  }

  private void createExtraTransitionView(final Runnable onReady) {
    // Any previous extra view is removed first, so at most one exists.
    removeExtraTransitionView();
    transitionExtra = new ReactView(getCurrentActivity(), "transitionExtra");
    transitionExtra.start();
    transitionExtra.setBackgroundColor(Color.TRANSPARENT);
    transitionExtra.setVisibility(View.VISIBLE);
    transitionExtra.onReady(new Runnable() {
      @Override
      public void run() {
        onReady.run();
      }
    });
    // Added last, so it sits above appLayout's existing children.
    appLayout.addView(transitionExtra, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  private void removeExtraTransitionView() {
    if (transitionExtra != null) {
      transitionExtra.setVisibility(View.INVISIBLE);
      transitionExtra.destroy();
      appLayout.removeView(transitionExtra);
      transitionExtra = null;
    }
  }

  /**
   * Before layout a view's height is 0, so the display height is used instead.
   */
  private int getHeight(View v) {
    int height = v.getHeight();
    if (height != 0) {
      return height;
    }
    Activity currentActivity = getCurrentActivity();
    DisplayMetrics metrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) currentActivity.getSystemService(Context.WINDOW_SERVICE);
    if (wm != null) {
      wm.getDefaultDisplay().getMetrics(metrics);
    }
    return metrics.heightPixels;
  }

  /**
   * Modals fade in over 150 ms. Screens fade in while sliding up from one sixth of their height.
   * For example, a height of 1200 starts 200 px lower.
   */
  private Animator getDefaultPushAnimation(Screen screen) {
    if (screen.isModal()) {
      ObjectAnimator animator = ObjectAnimator.ofFloat(screen, View.ALPHA, 0.0f, 1.0f);
      animator.setInterpolator(DECELERATE_INTERPOLATOR);
      animator.setDuration (150);
      return animator;
    } else {
      AnimatorSet animatorSet = new AnimatorSet();
      ObjectAnimator fadeIn = ObjectAnimator.ofFloat(screen, View.ALPHA, 0.0f, 1.0f);
      fadeIn.setInterpolator(DECELERATE_INTERPOLATOR);
      ObjectAnimator translateY = ObjectAnimator.ofFloat(screen, View.TRANSLATION_Y, getHeight(screen) / 6, 0.0f);
      translateY.setInterpolator(DECELERATE_INTERPOLATOR);
      animatorSet.playTogether(translateY, fadeIn);
      animatorSet.setDuration (150);
      return animatorSet;
    }
  }

  /**
   * Mirrors the push animation. Modals fade out, and screens fade while sliding down a sixth of
   * their height, over 150 ms with acceleration.
   */
  private Animator getDefaultPopAnimation(Screen screen) {
    if (screen.isModal()) {
      ObjectAnimator animator = ObjectAnimator.ofFloat(screen, View.ALPHA, 0.0f);
      animator.setInterpolator(ACCELERATE_INTERPOLATOR);
      animator.setDuration (150);
      return animator;
    } else {
      AnimatorSet animatorSet = new AnimatorSet();
      ObjectAnimator fadeOut = ObjectAnimator.ofFloat(screen, View.ALPHA, 0.0f);
      fadeOut.setInterpolator(ACCELERATE_INTERPOLATOR);
      ObjectAnimator translateY = ObjectAnimator.ofFloat(screen, View.TRANSLATION_Y, getHeight(screen) / 6);
      translateY.setInterpolator(ACCELERATE_INTERPOLATOR);
      animatorSet.playTogether(translateY, fadeOut);
      animatorSet.setDuration(150);
      return animatorSet;
    }
  }

  @ReactMethod
  public void config(final ReadableMap settings) {
    Log.i("settings:", settings);
    // Before initialization the settings are stored and replayed by initialize.
    if (appLayout == null) {
      Log.i("not initialized yet, defer");
      applyConfig = settings;
      return;
    }
    // Only the "bar" key is handled, and settings without it do nothing.
    if (!settings.hasKey("bar")) {
      return;
    }
    final boolean showBar = settings.getBoolean("bar");
    App.onMainThread(new Runnable() {
      @Override
      public void run() {
        // A translationY of 1 is treated as the fully shown position. Any other value means the
        // bar is absent, hidden or still moving in; a new bar, at 0, slides in all the way.
        if (showBar && (bar == null || bar.getTranslationY() != 1)) {
          // The bar is created hidden at index 1 of appLayout and stays hidden until its slide-in
          // starts.
          if (bar == null) {
            bar = new ReactView(getCurrentActivity(), "bar");
            bar.setVisibility(View.INVISIBLE);
            appLayout.addView(bar, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            bar.start();
          }

          bar.onReady (new Runnable() {
            @Override
            public void run() {
              // _destroy may have cleared bar before it became ready.
              if (bar == null) {
                Log.i("bar destroyed before animate in, cancelled animation");
                return;
              }
              Log.i("animate bar in");
              ObjectAnimator translationAnimator;
              int duration = 200;
              float innerHeight = bar.getInnerHeight();
              if (bar.getTranslationY() != 0) { // partially shown, transition to full
                // The duration scales with the remaining distance. For example, an innerHeight of
                // 100 and a translationY of 50 give 50 / 100 * 200 = 100 ms.
                duration = (int)(bar.getTranslationY() / innerHeight * 200);
                translationAnimator = ObjectAnimator.ofFloat(bar, View.TRANSLATION_Y, 1);
              } else {
                translationAnimator = ObjectAnimator.ofFloat(bar, View.TRANSLATION_Y, innerHeight, 1);
              }
              translationAnimator.setInterpolator(DECELERATE_INTERPOLATOR);
              translationAnimator.setDuration (duration);
              translationAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                  bar.setVisibility(View.VISIBLE);
                }
              });
              bar.animate(translationAnimator);
            }
          });
        }
        // Hiding only slides the bar down by its inner height. The view is kept, so showing it
        // again reuses it.
        if (!showBar && bar != null) {
          Log.i("animate bar out");
          ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(bar, View.TRANSLATION_Y, bar.getInnerHeight());
          translationAnimator.setInterpolator(ACCELERATE_INTERPOLATOR);
          translationAnimator.setDuration(200);
          bar.animate(translationAnimator);
        }
      }
    });
  }

  @ReactMethod
  public void popSplash() {
    MainActivity activity = (MainActivity)getCurrentActivity();
    if (activity != null) {
      activity.splashDone(true);
    }
  }

  /**
   * Changes only visibility and leaves the bar's translation as it is.
   */
  public void bottomBarVisible(boolean visible) {
    if (this.bar != null) {
      this.bar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  public void hideKeyboard() {
    if (appLayout == null) {
      Log.w("no appLayout to hide keyboard for!");
      return;
    }
    // Focus is cleared on appLayout's focused direct child, and the keyboard is then hidden
    // through appLayout's window token.
    InputMethodManager imm = (InputMethodManager)appLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm == null) {
      return;
    }
    View view = appLayout.getFocusedChild ();
    if (view != null) {
      view.clearFocus();
    }
    imm.hideSoftInputFromWindow(appLayout.getWindowToken(), 0);
  }

  /**
   * Written by MessageRunnable. dismissMessage resets both fields so the next message builds new
   * views.
   */
  PopupWindow messagePopup;
  TextView messageText;
  final void dismissMessage() {
    if (messagePopup != null) {
      messagePopup.dismiss();
    }
    messagePopup = null;
    messageText = null;
  }

  @ReactMethod
  public void setMessage (ReadableMap opts) {
    // A missing key becomes null, and a null or empty message hides the banner.
    final String message = opts.hasKey("message") ? opts.getString("message") : null;
    final String backgroundColor = opts.hasKey("backgroundColor") ? opts.getString("backgroundColor") : null;
    final String textColor = opts.hasKey("textColor") ? opts.getString("textColor") : null;
    Log.i(message);
    App.onMainThread(new MessageRunnable(this, message, backgroundColor, textColor));
  }

  @ReactMethod
  public void reload() {
    Log.i();
    ((App)getCurrentActivity().getApplication()).reload();
  }

  @ReactMethod
  public void bugReportingDone() {
    App.bugReportingDone();
  }

  @ReactMethod
  public void checkNotificationsPermission(boolean request, Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.resolve(null);
      return;
    }
    int status = activity.getApplicationContext().checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS);
    if (status == PackageManager.PERMISSION_GRANTED) {
      promise.resolve(true);
    } else if (activity.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
      promise.resolve(false);
    } else {
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void toCalendarAdd(String title, String location, String description, String beginString, String endString, String rrule, Promise promise) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    Calendar begin = Calendar.getInstance();
    Calendar end = Calendar.getInstance();
    try {
      begin.setTime(f.parse(beginString));
      end.setTime(f.parse(endString));
    } catch (ParseException e) {
      promise.resolve("tsParseError");
      return;
    }

    Activity currentActivity = getCurrentActivity();
    Intent intent = new Intent(Intent.ACTION_INSERT)
      .setType("vnd.android.cursor.item/event")
      .putExtra(CalendarContract.Events.TITLE, title)
      .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
      .putExtra(CalendarContract.Events.DESCRIPTION, description)
      .putExtra(CalendarContract.Events.RRULE, rrule)
      .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTimeInMillis())
      .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis());

    try {
       currentActivity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      promise.resolve("noCalendarApp");
      return;
    }
    promise.resolve("success");
  }

  @ReactMethod
  public void getFirebaseAppInstanceId(final Promise promise) {
    MainActivity currentActivity = (MainActivity)getCurrentActivity();
    if (currentActivity != null) {
      currentActivity.firebaseAnalytics.getAppInstanceId().addOnSuccessListener(new OnSuccessListener<String>() {
        @Override
        public void onSuccess(final String id) {
          promise.resolve(id);
        }
      }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(final Exception e) {
          promise.reject(e);
        }
      });
    } else {
      promise.reject(new IllegalStateException("no current activity"));
    }
  }

  @ReactMethod
  public void getFirebaseSessionId(final Promise promise) {
    MainActivity currentActivity = (MainActivity)getCurrentActivity();
    if (currentActivity != null) {
      currentActivity.firebaseAnalytics.getSessionId().addOnSuccessListener(new OnSuccessListener<Long>() {
        @Override
        public void onSuccess(final Long sessionId) {
          // The session ID is returned as a string, and null stays null.
          promise.resolve(sessionId != null ? sessionId.toString() : sessionId);
        }
      }).addOnFailureListener(new OnFailureListener() {
        @Override
        public void onFailure(final Exception e) {
          promise.reject(e);
        }
      });
    } else {
      promise.reject(new IllegalStateException("no current activity"));
    }
  }

  @ReactMethod
  public void logEvent(String eventName, ReadableMap params, final Promise promise) {
    MainActivity currentActivity = (MainActivity)getCurrentActivity();
    if (currentActivity != null) {
      try {
        Bundle bundle = Arguments.toBundle(params);
        bundle.putLong(FirebaseAnalytics.Param.EXTEND_SESSION, 1);
        currentActivity.firebaseAnalytics.logEvent(eventName, bundle);
        promise.resolve(null);
      } catch (Exception e) {
        promise.reject(e);
      }
    } else {
      promise.reject(new IllegalStateException("no current activity"));
    }
  }

  @ReactMethod
  public void activateKeepAwake () {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }
  }

  @ReactMethod
  public void deactivateKeepAwake () {
    Activity activity = getCurrentActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }
  }
}
