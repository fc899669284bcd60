// Stand-in for React Native's ReactRootView. Once a React context exists it asks JS to run its
// module (AppRegistry.runApplication) and shows one plain child in place of what JS renders.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;

import java.util.Arrays;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager reactInstanceManager;
    private String moduleName;
    private Bundle initialProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProperties) {
        this.reactInstanceManager = manager;
        this.moduleName = moduleName;
        this.initialProperties = initialProperties;
        manager.attachRootView(this);
    }

    void runApplication() {
        final CatalystInstance catalyst = reactInstanceManager.getCurrentReactContext().getCatalystInstance();
        // React Native passes a map holding the root tag and the initial props, but this stub
        // passes the module name and the raw Bundle.
        catalyst.callFunction("AppRegistry", "runApplication",
            Arguments.makeNativeArray(Arrays.asList(moduleName, initialProperties)));
        catalyst.getReactQueueConfiguration().getJSQueueThread().runOnQueue(new Runnable() {
            @Override public void run() {
                if (reactInstanceManager != null && getChildCount() == 0) {
                    addView(new View(getContext()), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            }
        });
    }

    public void unmountReactApplication() {
        if (reactInstanceManager != null) {
            reactInstanceManager.detachRootView(this);
            reactInstanceManager = null;
        }
        removeAllViews();
    }
}
