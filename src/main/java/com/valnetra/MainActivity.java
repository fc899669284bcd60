/*
 * Hosts the React Native app in a plain FrameLayout used as the content view, and hands lifecycle
 * events, back presses, permission results and incoming intents to the application's React
 * instance manager or to JS events. On create it lays a Lottie splash over that root. The splash
 * fades out only after splashDone has recorded both the animation ending and the first screen
 * being added. A global-layout listener compares the visible window frame with the root height to
 * decide whether the keyboard is open, then hides or shows a bottom bar. Permission results are
 * held as a callback and run on the next onResume, after the React host has resumed.
 */
package com.valnetra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kochava.tracker.Tracker;
import com.kochava.tracker.log.LogLevel;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public final class MainActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler, PermissionAwareActivity {
  /**
   * Set in onCreate and cleared in onDestroy only while it still points at this object, so a newer
   * activity created before an older one is destroyed keeps its reference.
   */
  public static MainActivity instance;

  private static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
  /**
   * The two events splashDone waits for; splash() resets both when it builds a new splash, and
   * onDestroy clears them.
   */
  private boolean firstScreenAdded = false;
  private boolean splashAnimationDone = false;

  private FrameLayout rootView;
  private LinearLayout splashLayout;

  /**
   * One Rect reused on every layout pass to receive the visible window frame.
   */
  private Rect visibleScreenSpace = new Rect();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    MainActivity.instance = this;

    // The AndroidX splash API requires this call before super.onCreate.
    SplashScreen.installSplashScreen(this);

    super.onCreate(savedInstanceState);

    Log.d("intent:", getIntent());

    firebaseAnalytics = FirebaseAnalytics.getInstance(this);

    rootView = new FrameLayout(this) {
      // Report the system window insets to JS.
      @Override
      public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        Log.i(windowInsets);

        // A new map on every insets pass, so the static field always holds the latest four values
        // in pixels, keyed top, right, bottom and left.
        MainActivity.lastInsets = new HashMap<>();
        MainActivity.lastInsets.put("top", windowInsets.getSystemWindowInsetTop());
        MainActivity.lastInsets.put("right", windowInsets.getSystemWindowInsetRight());
        MainActivity.lastInsets.put("bottom", windowInsets.getSystemWindowInsetBottom());
        MainActivity.lastInsets.put("left", windowInsets.getSystemWindowInsetLeft());
        Log.i("insets:", MainActivity.lastInsets);

        WritableMap insetMap = Arguments.createMap();
        for (Map.Entry<String, Integer> entry : lastInsets.entrySet()) {
          insetMap.putInt(entry.getKey(), entry.getValue());
        }

        ((App)MainActivity.this.getApplication()).jsEmit("windowInsets", insetMap);

        // Consuming the insets stops them from being dispatched to child views, so they are
        // reported once here and not applied again below.
        return windowInsets.consumeSystemWindowInsets();
      }
    };
    // The listener is added here; onResume adds it once more only after removing it, and onPause
    // removes it.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(MainActivity.this.keyboardVisibilityListener);

    rootView.setBackgroundColor(Color.WHITE);
    setContentView(rootView);

    // splash() adds its layout as a child of rootView, so rootView must already exist at this
    // point.
    MainActivity.this.splash();

    Tracker.getInstance().setLogLevel(LogLevel.WARN);
    Tracker.getInstance().startWithAppGuid(getApplicationContext(), "YOUR_KOCHAVA_APP_GUID");

    // The launch intent takes the same route as later intents, so a deep link or notification tap
    // that started the activity also reaches JS.
    MainActivity.this.onNewIntent(getIntent());

    if (Nav.instance != null) {
      Nav.instance.initialize();
    }
  }

  /**
   * Returns at once while a splash layout exists, so a second call cannot stack two splashes; the
   * field goes back to null only when the fade in splashDone ends or on destroy.
   */
  protected void splash() {
      if (this.splashLayout != null) {
          return;
      }

      this.firstScreenAdded = false;
      this.splashAnimationDone = false;

      this.splashLayout = new LinearLayout(this);

      LottieAnimationView splashAnimationView = new LottieAnimationView(this);
      splashAnimationView.addAnimatorListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animator) {
              // false marks the animation half of the pair that splashDone waits for.
              MainActivity.this.splashDone(false);
          }
      });

      // Check if date between December 6th and December 31st so we can use our christmas splash screen
      // If outside that window, use the default splash screen
      LocalDate now = LocalDate.now();
      int year = now.getYear();
      Rect screenDimensions;
      // API 30 and later report the current window bounds; older versions read the default
      // display's metrics into a Rect of the same shape.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          screenDimensions = getWindowManager().getCurrentWindowMetrics().getBounds();
      } else {
          DisplayMetrics metrics = new DisplayMetrics();
          getWindowManager().getDefaultDisplay().getMetrics(metrics);
          screenDimensions = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
      }

      LocalDate christmasSplashStart = LocalDate.of(year, 12, 6);
      LocalDate christmasSplashEnd = LocalDate.of(year, 12, 31);
      // Both end days count: a day is in the window when it is neither before the start nor after
      // the end of the current year's range.
      boolean christmasSplash = now.isBefore(christmasSplashStart) == false && now.isAfter(christmasSplashEnd) == false;

      if (christmasSplash) {
          String customAsset = "christmas-splash.json";
          // Loaded synchronously so that the composition's bounds are known before the view is
          // sized.
          LottieResult<LottieComposition> result  = LottieCompositionFactory.fromAssetSync(getApplicationContext(), customAsset);
          Rect christmasBounds = result.getValue().getBounds();

          // Aspect ratios as width over height, e.g. a 1080×1920 composition gives 0.5625.
          float christmasScaleWidth = ((float)christmasBounds.width()) / christmasBounds.height();
          float targetScaleWidth = ((float)screenDimensions.width()) / screenDimensions.height();

          int height = screenDimensions.height();
          // The width is scaled by the composition's aspect ratio, so with the full screen height,
          // width = screen height × aspect. For example, 1920 × 0.5625 = 1080.
          int width = Math.round(screenDimensions.height() * christmasScaleWidth);

          // If the animation is narrower than the screen, the width is set to the screen width and
          // the height is the screen width × 1/aspect. For example, 1600 / 0.5625 = 2844.
          if (christmasScaleWidth < targetScaleWidth) {
              width = screenDimensions.width();
              height = Math.round(1f / christmasScaleWidth * screenDimensions.width());
          }

          splashAnimationView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
          splashAnimationView.setComposition(result.getValue());
      } else {
          String customAsset = "default-splash.json";
          // Use 60% of the screen width and the full height.
          int width = Math.round((float)(screenDimensions.width() * 0.6));
          // For a 1080 px wide screen this gives round(648.0) = 648 px; the view fills the
          // layout's height, and setAnimation loads the asset by file name.
          splashAnimationView.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
          splashAnimationView.setAnimation(customAsset);
      }

      splashAnimationView.playAnimation();

      this.splashLayout.setBackgroundColor(Color.parseColor("#003A40"));
      this.splashLayout.setGravity(Gravity.CENTER);
      this.splashLayout.addView(splashAnimationView);

      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT
      );
      // Added over whatever rootView already holds, filling it, so it covers the app until the
      // fade removes it.
      this.rootView.addView(this.splashLayout, params);
  }


  /**
   * Each call records one of two events, and the fade starts only on the call that completes the
   * pair, in either order. For example, if the animation ends first, splashAnimationDone becomes
   * true but nothing happens; a later splashDone(true) sees both flags set and fades.
   */
  protected void splashDone(boolean isFirstScreenAdded) {
      Log.i("MainActivity.splashDone", isFirstScreenAdded ? "because isFirstScreenAdded" : "because splashAnimationDone");
      if (isFirstScreenAdded) {
          this.firstScreenAdded = true;
      } else {
          this.splashAnimationDone = true;
      }

      if (this.firstScreenAdded && this.splashAnimationDone) {
          // Run the fade-out on the main thread.
          App.onMainThread(new Runnable() {
              @Override
              public void run() {
                  // Alpha goes from 1 to 0 over 250 ms after a 200 ms delay, so the splash is gone
                  // about 450 ms after this runs.
                  ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(MainActivity.this.splashLayout, View.ALPHA, 1f, 0f);
                  alphaAnimator.setInterpolator(DECELERATE_INTERPOLATOR);
                  alphaAnimator.setDuration(250);
                  alphaAnimator.setStartDelay(200);
                  alphaAnimator.addListener(new AnimatorListenerAdapter() {
                      @Override
                      public void onAnimationEnd(Animator animation) {
                          // rootView is null here if the activity was destroyed during the fade.
                          if (MainActivity.this.rootView != null) {
                              MainActivity.this.rootView.removeView(MainActivity.this.splashLayout);
                          } else {
                              Log.i("rootView is null during splashDone!");
                          }
                          // Clearing the field lets a later splash() build a fresh splash.
                          MainActivity.this.splashLayout = null;
                      }
                  });
                  alphaAnimator.start();
              }
          });
      }
  }


  /**
   * Set by onRequestPermissionsResult; the next onResume runs it and then clears it.
   */
  private Callback permCallback;

  @Override
  protected void onDestroy() {
    Log.d();
    super.onDestroy();
    ReactInstanceManager reactMgr = ((App)getApplication()).reactMgr;
    // onHostDestroy runs only if the React context was ever started; the manager is destroyed in
    // either case.
    if (reactMgr.hasStartedCreatingInitialContext()) {
      reactMgr.onHostDestroy(this);
    }
    ((App)getApplication()).reactDestroy();
    reactMgr.destroy();
    rootView = null;
    splashLayout = null;
    firstScreenAdded = false;
    splashAnimationDone = false;

    if (MainActivity.instance == this) {
        MainActivity.instance = null;
    }
  }

  /**
   * Returns the FrameLayout root, or null after onDestroy.
   */
  public ViewGroup getRootView() {
    return this.rootView;
  }


  @Override
  protected void onPause() {
    Log.d();

    super.onPause();
    ReactInstanceManager reactMgr = ((App)getApplication()).reactMgr;
    if (reactMgr.hasStartedCreatingInitialContext()) {
      reactMgr.onHostPause(this);
    }

    // Remove the layout listener
    if ( this.rootView != null ) {
        // No keyboard checks run while paused; onResume registers the listener again.
        this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardVisibilityListener);
    }
  }

  /**
   * Keyboard state from the previous layout pass; false until a pass finds the keyboard open.
   */
  private boolean currentKeyboardVisible;
  private final ViewTreeObserver.OnGlobalLayoutListener keyboardVisibilityListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout()
      {
          if (rootView == null) {
            return;
          }
          rootView.getWindowVisibleDisplayFrame( visibleScreenSpace );
          int screenSpaceHeight = rootView.getRootView().getHeight();
          // Height of the screen area below the visible frame. For example, root height 2000 with
          // visible bottom 1200 gives 800 > 300 (15%), so visible; a bottom of 1870 gives 130 <
          // 300, so not visible.
          int hiddenSpaceHeight = screenSpaceHeight - visibleScreenSpace.bottom;

          // Only consider the keyboard open when more than 15% of the screen is covered
          boolean visible = hiddenSpaceHeight > (screenSpaceHeight * 0.15);

          // Only a change of state reaches the bottom bar; passes that repeat the same state do
          // nothing.
          if ( MainActivity.this.currentKeyboardVisible != visible) {
              Log.i("keyboard visible:", visible);
              if (Nav.instance != null ) {
                  if (visible) {
                      // Hiding happens at once, in the same layout pass, while showing is posted
                      // for later.
                      Nav.instance.bottomBarVisible(false);
                  }
                  else {

                      new Handler(Looper.getMainLooper()).post( new Runnable() {
                          public void run()
                          {
                              // Defer showing the bottom bar by two main-loop passes.
                              new Handler(Looper.getMainLooper()).post(new Runnable() {
                                  public void run() {
                                      Nav.instance.bottomBarVisible(true);
                                  }
                              });
                          }
                      });
                 }
              }
          }
          MainActivity.this.currentKeyboardVisible = visible;

      }
  };

  @Override
  protected void onResume() {
    Log.d("intent:", getIntent());

    super.onResume();
    ReactInstanceManager reactMgr = ((App)getApplication()).reactMgr;
    // The activity is passed as the back-button handler, so invokeDefaultOnBackPressed is the
    // route back to the platform default.
    reactMgr.onHostResume(this, this);
    // Starts the React context in the background on the first resume; later resumes skip this.
    if (!reactMgr.hasStartedCreatingInitialContext())
    {
      reactMgr.createReactContextInBackground();
    }

    // Add the layout listener
    if (this.rootView != null ) {
        // The first resume follows the add in onCreate, so removing first keeps one registration
        // instead of two.
        this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this.keyboardVisibilityListener);
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.keyboardVisibilityListener);
    }

    // Runs the stored permission result only now, after the React host has resumed above, and
    // clears it so it runs once.
    if (permCallback != null) {
      permCallback.invoke();
      permCallback = null;
    }
  }

  /**
   * Latest system window insets in pixels; null until the first insets pass.
   */
  public static Map<String, Integer> lastInsets;

  /**
   * Below API 23 overlays need no permission, and from API 28 on the settings check decides. On
   * API 23–27 a false result is checked again by adding and removing a zero-size overlay view,
   * which returns true only if both calls succeed.
   */
  private static boolean canDrawOverlays(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
      return Settings.canDrawOverlays(context);
    }
    if (Settings.canDrawOverlays(context)) {
      return true;
    }
    try {
      WindowManager mgr = (WindowManager) context.getSystemService(WINDOW_SERVICE);
      if (mgr == null) {
        return false; //getSystemService might return null
      }
      View viewToAdd = new View(context);
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
      viewToAdd.setLayoutParams(params);
      mgr.addView(viewToAdd, params);
      mgr.removeView(viewToAdd);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void invokeDefaultOnBackPressed() {
    Log.i();

      super.onBackPressed();
  }

  @Override
  public void onBackPressed() {
    Log.i();
    ((App)getApplication()).reactMgr.onBackPressed();
  }

  @Override
  public void onNewIntent(Intent incomingIntent) {
    Log.d(incomingIntent);
    if (incomingIntent == null) {
        return;
    }
    super.onNewIntent(incomingIntent);
    String action = incomingIntent.getAction();
    Uri url = incomingIntent.getData();

    Bundle bundle = incomingIntent.getExtras();

    if (Intent.ACTION_VIEW.equals(action) && url != null ) {

        Log.i("Incoming url send to JS:", url.toString());

        WritableMap map = Arguments.createMap();
        map.putString("url", url.toString());

        ((App)getApplication()).jsEmit("url", map);
    }
    else if (Intent.ACTION_MAIN.equals(action) && bundle != null) {
        // Treat the intent as a notification click when any extra key starts with "action".
        boolean fromNotification = false;
        for (String s : bundle.keySet()) {
            if (s.startsWith("action")) {
                fromNotification = true;
                break;
            }
        }

        if (fromNotification) {
            Notifications.handleClickIntent(this, incomingIntent);
        }
    }
    else {
        if (Notifications.ACTION_CLICK.equals(action)) {
            Notifications.handleClickIntent(this, incomingIntent);
        }
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i("requestCode:", requestCode, "resultCode:", resultCode, "data:", data);
    // The result is routed like a new intent, so a returned VIEW or tap intent reaches JS, while
    // null data stops at onNewIntent's check.
    MainActivity.this.onNewIntent(data);
    super.onActivityResult(requestCode, resultCode, data);
  }

  public FirebaseAnalytics firebaseAnalytics;

    private long firstRTimestamp;

  /**
   * Listener of the latest request only; each new request replaces it.
   */
  private PermissionListener permListener;

  @Override
  public void requestPermissions(String[] permissions, int requestCode,
                                 PermissionListener listener) {
    // Stored before super so the result, which arrives later, can find it.
    permListener = listener;
    super.requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(
    final int requestCode,
    final String[] permissions,
    final int[] grantResults
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The listener is not called now but wrapped in a callback that onResume runs. It is dropped
    // only when it returns true, so a false return keeps it for a later result.
    permCallback = new Callback() {
      @Override
      public void invoke(Object... args) {
        if (permListener != null) {
          if (permListener.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
          )) {
            permListener = null;
          }
        }
      }
    };
  }
}
