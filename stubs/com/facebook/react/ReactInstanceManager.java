// Stand-in for React Native's ReactInstanceManager. The real one loads the JS bundle into a native
// engine; this one makes the context and the native modules of every package, tracks the host
// activity, and leaves the JS side to the start and the tests (see CatalystInstance).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application application;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new ArrayList<>();
    private final List<ReactRootView> rootViews = new ArrayList<>();
    private ReactApplicationContext currentContext;
    private boolean startedCreatingInitialContext;
    private Activity currentActivity;
    private DefaultHardwareBackBtnHandler backBtnHandler;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public ReactContext getCurrentReactContext() { return currentContext; }

    public boolean hasStartedCreatingInitialContext() { return startedCreatingInitialContext; }

    /**
     * This runs synchronously on the calling thread and loads no JS bundle, unlike React Native,
     * which builds the context on a background thread.
     */
    public void createReactContextInBackground() {
        startedCreatingInitialContext = true;
        List<ReactRootView> waiting = new ArrayList<>(rootViews);
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.setNativeModules(modules);
        context.onHostResume(currentActivity);
        currentContext = context;
        for (NativeModule module : modules) module.initialize();
        for (ReactInstanceEventListener listener : new ArrayList<>(listeners)) {
            listener.onReactContextInitialized(context);
        }
        for (ReactRootView rootView : waiting) rootView.runApplication();
    }

    public void destroy() {
        startedCreatingInitialContext = false;
        if (currentContext != null) {
            currentContext.destroy();
            currentContext = null;
        }
    }

    public DevSupportManager getDevSupportManager() {
        // A new manager is made on each call, whereas React Native returns one shared instance.
        return new DevSupportManager() {
            @Override public void handleReloadJS() {
                destroy();
                createReactContextInBackground();
            }
        };
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        currentActivity = activity;
        backBtnHandler = handler;
        if (currentContext != null) currentContext.onHostResume(activity);
    }

    /**
     * This only drops the back handler; React Native also pauses the current context, which this
     * stub does not.
     */
    public void onHostPause(Activity activity) {
        backBtnHandler = null;
    }

    public void onHostDestroy(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
            if (currentContext != null) currentContext.onHostDestroy();
        }
    }

    /** No JS here handles hardwareBackPress, so the default back always follows. */
    public void onBackPressed() {
        if (currentContext != null) {
            currentContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("hardwareBackPress", null);
        }
        if (backBtnHandler != null) backBtnHandler.invokeDefaultOnBackPressed();
    }

    void attachRootView(ReactRootView rootView) {
        rootViews.add(rootView);
        if (currentContext != null) rootView.runApplication();
    }

    void detachRootView(ReactRootView rootView) {
        rootViews.remove(rootView);
    }
}
