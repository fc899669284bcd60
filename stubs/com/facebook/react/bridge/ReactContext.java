// Stand-in for React Native's ReactContext: holds the native modules, the current activity and the
// CatalystInstance through which native code calls JS.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final CatalystInstance catalystInstance = new CatalystInstance();
    private List<NativeModule> nativeModules = Collections.emptyList();
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void setNativeModules(List<NativeModule> modules) { nativeModules = modules; }

    public CatalystInstance getCatalystInstance() { return catalystInstance; }

    public boolean hasActiveCatalystInstance() { return !catalystInstance.isDestroyed(); }

    public Activity getCurrentActivity() { return currentActivity; }

    /**
     * This only stores the activity; React Native also notifies lifecycle event listeners, which
     * this stub lacks.
     */
    public void onHostResume(Activity activity) { currentActivity = activity; }

    public void onHostDestroy() { currentActivity = null; }

    /** A JS module: each call on it becomes CatalystInstance.callFunction(its name, method, args). */
    @SuppressWarnings("unchecked")
    public <T> T getJSModule(final Class<T> jsInterface) {
        // A new proxy is made on every call, where React Native's registry hands back one cached
        // instance per interface.
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
            new InvocationHandler() {
                @Override public Object invoke(Object proxy, Method method, Object[] args) {
                    catalystInstance.callFunction(jsInterface.getSimpleName(), method.getName(),
                        Arguments.makeNativeArray(args == null ? Collections.emptyList() : Arrays.asList(args)));
                    return null;
                }
            });
    }

    /** The module JS would call, by its class. */
    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
        }
        return null;
    }

    public void destroy() {
        catalystInstance.destroy();
        for (NativeModule module : nativeModules) module.onCatalystInstanceDestroy();
    }
}
