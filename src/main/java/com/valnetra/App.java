/*
 * Hosts a React Native runtime, adds its own native modules as a package, and passes native
 * events, errors and log reports into JavaScript. onCreate sets up logging, native libraries,
 * Firebase, the install referrer lookup, an HTTP response cache and the React instance manager,
 * then makes itself the default uncaught exception handler while keeping the previous one.
 * Anything sent to JavaScript before the React context exists is queued by jsSend and replayed by
 * jsFlush once onReactContextInitialized stores the context. Errors from the JS queue thread,
 * uncaught exceptions and Log warnings all lead to reportToJS, which sends one report at a time
 * until bugReportingDone clears its flag.
 */
package com.valnetra;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.HttpResponseCache;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.appcompat.app.AppCompatDelegate;

import com.BV.LinearGradient.LinearGradientPackage;
import com.airbnb.android.react.lottie.LottiePackage;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.QueueThreadExceptionHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;
import com.ibits.react_native_in_app_review.AppReviewPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.reactcommunity.rndatetimepicker.RNDateTimePickerPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;
import com.swmansion.reanimated.ReanimatedPackage;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One object serves as ReactPackage (listed last in getPackages), React instance listener, JS
 * queue exception handler, Log.Reporter and default uncaught handler, so all these callbacks share
 * reactCtx and the pending queue.
 */
public class App extends Application implements
    ReactApplication, ReactPackage, ReactInstanceManager.ReactInstanceEventListener,
    QueueThreadExceptionHandler, Log.Reporter, Thread.UncaughtExceptionHandler {

    /**
     * Holds the handler that was in place before onCreate replaced it; uncaughtException forwards
     * to it after reporting, so the earlier crash handling still runs.
     */
    private Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler = null;

    static {
        // Runs once at class load, before any instance exists, so compat views can use vector
        // drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // With no arguments Log.i writes only the caller tag, here App.onLowMemory, which marks
        // the event in logcat.
        Log.i();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(level);
    }

    /**
     * Set in onCreate from rnHost; used by reactDestroy and reload.
     */
    public ReactInstanceManager reactMgr;
    /**
     * Null until onReactContextInitialized and again after reactDestroy; jsSend and reportToJS
     * check it, and its active catalyst instance, before touching JS.
     */
    public ReactContext reactCtx;

    /**
     * Host setup: loads the bundled asset bundle.js with main module index and developer support
     * off.
     */
    private ReactNativeHost rnHost = new ReactNativeHost(this) {
        @Override protected List<ReactPackage> getPackages() {
            // App.this comes last so that its createNativeModules and createViewManagers are added
            // beside the library packages.
            return Arrays.asList(new ReactPackage[]{
                new MainReactPackage(),
                new LinearGradientPackage(),
                new RNDeviceInfo(),
                new RNGestureHandlerPackage(),
                new AsyncStoragePackage(),
                new ReanimatedPackage(),
                new RNDateTimePickerPackage(),
                new AppReviewPackage(),
                new ReactVideoPackage(),
                new LottiePackage(),
                App.this
            });
        }

        @Override
        protected String getBundleAssetName() { return "bundle.js"; }

        @Override
        protected String getJSMainModuleName() { return "index"; }

        @Override public boolean getUseDeveloperSupport() { return false; }
    };

    @Override public ReactNativeHost getReactNativeHost() { return rnHost; }

    // ReactPackage
    @Override public List<NativeModule>
    createNativeModules(ReactApplicationContext rctCtx) {

        // Each new React context gets fresh module instances built on that context.
        return Arrays.asList(new NativeModule[]{
            new Notifications.ReactModule(rctCtx),
            new Nav(rctCtx),
            new SMSRetriever(rctCtx),
        });
    }

    @Override public List<ViewManager>
    createViewManagers(ReactApplicationContext rctCtx) {

        return Arrays.asList(new ViewManager[]{});
    }

    @Override public void
    onCreate() {
        super.onCreate();

        // The reporter is set before the first log so warnings during startup reach reportToJS;
        // until a React context exists they are only written to logcat.
        Log.reporter = this;
        Log.i();

        // Native libraries must be loadable before the React instance manager is created further
        // down.
        SoLoader.init(this, /* native exopackage */ false);

        // Failures in the package lookup are only printed, and startup continues.
        try {
            PackageManager pm = getPackageManager();

            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            ai.metaData.getString("com.valnetra.debugHost");

            // For versionCode 42 and versionName 1.2 this logs "[App.onCreate] version:  42 /
            // 1.2".
            Log.i("version: ", pi.versionCode, "/", pi.versionName);

        } catch(Exception ex) { ex.printStackTrace(); }

        Log.i("FirebaseApp", FirebaseApp.initializeApp(this));

        // The lookup is asynchronous; its result goes through jsEmit, which queues it if React is
        // not ready yet.
        tryGetInstallReferrer();

        // install http response cache
        try {
            File httpCacheDir = new File(getApplicationContext().getCacheDir(), "http");
            // 100 * 1024 * 1024 = 104857600 bytes, stored in an http folder under the app cache
            // directory.
            long httpCacheSize = 100 * 1024 * 1024; // 100 MiB
            // An IOException only logs a warning, which Log.w also forwards to the reporter.
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
            Log.i("HttpResponseCache: installed");
        } catch(IOException e) { Log.w("HttpResponseCache: error=", e); }

        reactMgr = rnHost.getReactInstanceManager();
        // Registering here lets onReactContextInitialized store the context and flush the queue
        // whenever a context is built.
        reactMgr.addReactInstanceEventListener(this);

        // Saved before replacing it so uncaughtException can chain to it.
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    // ReactInstanceEventListener
    @Override public void
    onReactContextInitialized(ReactContext reactCtx) {
        Log.i();

        // Stored before the flush so that callbacks calling jsSend during jsFlush run at once
        // instead of being added to the list being iterated.
        this.reactCtx = reactCtx;

        // route JS queue thread exceptions to this app's handler
        MessageQueueThread q = reactCtx.getCatalystInstance().getReactQueueConfiguration().getJSQueueThread();
        // Reflection reaches the JS queue thread's private mHandler and sets its mExceptionHandler
        // to this app, so JS thread exceptions reach handleException; if a field is missing, only
        // a debug line is logged and the default handling stays.
        try {
            Field f1 = q.getClass().getDeclaredField("mHandler");
            f1.setAccessible(true);
            Object handler = f1.get(q);
            Field f2 = handler.getClass().getDeclaredField("mExceptionHandler");
            f2.setAccessible(true);
            f2.set(handler, this);
            Log.i("reactHack ready");
        }
        catch(Exception ex) { Log.d("reactHack failed:", ex); }

        // Insets that MainActivity recorded before React started are replayed as a windowInsets
        // event, each entry copied as an int.
        Map<String, Integer> lastInsets = MainActivity.lastInsets;
        if (lastInsets != null) {
            WritableMap insetMap = Arguments.createMap();
            for (Map.Entry<String, Integer> entry : lastInsets.entrySet()) insetMap.putInt(entry.getKey(), entry.getValue());
            jsEmit("windowInsets", insetMap);
        }

        // Delivers in arrival order everything jsSend queued while no usable context existed, then
        // empties the queue.
        jsFlush();
    }

    public void
    reactDestroy() {
        Log.i();
        reactMgr.destroy();
        // Afterwards jsSend queues again and reportToJS drops reports until a new context is
        // initialized.
        reactCtx = null;
    }

    public void
    jsEmit(final String event, final Object data) {

        jsSend(new ReactReadyListener() {
            @Override public void onReactReady(ReactContext reactCtx) {
                // The event name and payload are captured by the callback and emitted through the
                // device event emitter once a context is ready.
                reactCtx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, data);
            }
        });
    }

    public void
    tryGetInstallReferrer() {

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this)
            .build();

        // The listener keeps its retry counter across reconnections because it passes itself back
        // to startConnection.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            private int retryCount = 0;

            @Override public void
            onInstallReferrerSetupFinished(int responseCode) {
                // Response codes other than the three handled skip the switch and go straight to
                // endConnection.
                switch(responseCode) {
                    case InstallReferrerResponse.OK:
                        try {
                            ReferrerDetails details = referrerClient.getInstallReferrer();
                            WritableMap map = Arguments.createMap();
                            map.putString("referrer", details.getInstallReferrer());
                            // Timestamps in seconds are cast to int to fit the JS map.
                            map.putInt("clickTime", (int)details.getReferrerClickTimestampSeconds());
                            map.putInt("installTime", (int)details.getInstallBeginTimestampSeconds());
                            jsEmit("referrer", map);
                            Log.i("InstallReferrer.Success");
                        } catch(RemoteException e) {
                            e.printStackTrace();
                            Log.i("InstallReferrer.RemoteException", e);
                        }
                        break;

                    case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        Log.i("InstallReferrer.ServiceUnavailable");
                        break;

                    case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Log.i("InstallReferrer.FeatureNotSupported");
                        break;
                }
                // The connection is ended after every result; SERVICE_UNAVAILABLE and
                // FEATURE_NOT_SUPPORTED do not retry.
                referrerClient.endConnection();
            }

            @Override public void
            onInstallReferrerServiceDisconnected() {
                // A disconnect triggers at most three reconnection attempts; later disconnects are
                // ignored.
                if (retryCount < 3) {
                    retryCount++;
                    referrerClient.startConnection(this);
                }
            }
        });
    }

    /**
     * Filled by jsSend while no usable context exists and drained by jsFlush.
     */
    private List<ReactReadyListener> jsReadyQ = new ArrayList<>();

    public void
    jsSend(ReactReadyListener l) {

        // A context whose catalyst instance is no longer active counts as no context, so the
        // callback waits for the next initialization.
        if (reactCtx == null || !reactCtx.hasActiveCatalystInstance()) {
            jsReadyQ.add(l);
        } else {
            l.onReactReady(reactCtx);
        }
    }

    /**
     * Runs every queued callback with the current reactCtx in queue order, then clears the queue.
     */
    private void
    jsFlush() { for(ReactReadyListener l : jsReadyQ) l.onReactReady(reactCtx); jsReadyQ.clear(); }

    public void
    reload() {
        // Runs on the main thread because it touches the activity and the dev support manager;
        // navigation is torn down and the splash shown before the JS bundle reloads.
        onMainThread(new Runnable() {
            @Override public void run() {
                Nav.destroy();
                MainActivity.instance.splash();
                reactMgr.getDevSupportManager().handleReloadJS();
            }
        });
    }

    @Override public void
    uncaughtException(Thread thread, Throwable ex) {
        // Logs the thread, reports the throwable to JS as fatal, then hands it to the saved
        // handler.
        Log.d("Uncaught exception, thread:", thread.getName(), thread.getId());
        handleException(ex);
        previousUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    @Override /* QueueThreadExceptionHandler */
    public void handleException(Exception e) { handleException((Throwable)e); }

    public void
    handleException(Throwable ex) {

        // Logs every throwable in the cause chain, outermost first.
        for(Throwable e = ex; e != null; e = e.getCause()) {
            Log.d("Native exception:", e.getMessage(), "type=", e.getClass().getName());
            e.printStackTrace();
        }

        // Only one level is unwrapped: for A caused by B caused by C, the stack trace of B is
        // sent.
        if (ex != null && ex.getCause() != null) ex = ex.getCause();

        String error = null;

        // A null throwable still sends a fatal report, with a null description.
        if (ex != null) {

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            ex.printStackTrace(pw);
            error = sw.toString();
        }

        reportToJS("fatal", error);
    }

    @Override /* Log.Reporter */
    public void
    report(String type, String line) {

        // Log.w calls this with type warning and Log.fatal with type fatal.
        reportToJS(type, line);
    }

    /**
     * Static, so the one-report-at-a-time gate is shared by all instances; set when a report is
     * sent, cleared by bugReportingDone or by a failed call.
     */
    private static volatile boolean reportingBug = false;

    public synchronized void
    reportToJS(String type, String desc) {

        // While a report is outstanding, further reports are logged and dropped, not queued.
        if (reportingBug) { Log.i("alreadyReporting", desc); return; }

        // Without an active context the report is only logged; Log.i never calls the reporter, so
        // this logging cannot recurse into reportToJS.
        if (reactCtx == null || !reactCtx.hasActiveCatalystInstance()) { Log.i("noReactCtx:", desc); return; }

        reportingBug = true;

        try {
            // Calls the JS module Bug's function report with the arguments [type, desc]; the flag
            // stays set after success until bugReportingDone.
            reactCtx.getCatalystInstance().callFunction("Bug", "report", Arguments.makeNativeArray(Arrays.asList(type, desc)));

        } catch(Exception ex) {
            Log.d("Failed to report bug:", type, desc, "exception:");
            ex.printStackTrace();
            reportingBug = false;
        }
    }

    /**
     * Reopens reportToJS for the next report.
     */
    public static void
    bugReportingDone() { Log.i(); reportingBug = false; }

    /**
     * Called with a context whose catalyst instance is active, either at once from jsSend or later
     * from jsFlush.
     */
    public interface ReactReadyListener { void onReactReady(ReactContext reactCtx); }

    public static void
    onMainThread(Runnable r) {
        // On the main thread the runnable runs synchronously before onMainThread returns; from
        // other threads it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();

        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
