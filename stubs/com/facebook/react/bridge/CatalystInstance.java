// Stand-in for React Native's CatalystInstance. With no JS engine here, each call from native code
// to JS is recorded in order, as "Module.method [args]", for the start and the tests to read.
package com.facebook.react.bridge;

import com.facebook.react.bridge.queue.MessageQueueThreadImpl;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;

import java.util.ArrayList;
import java.util.List;

public class CatalystInstance {
    private final MessageQueueThreadImpl jsQueueThread = new MessageQueueThreadImpl();
    private final List<String> jsCalls = new ArrayList<>();
    private boolean destroyed;

    public void callFunction(String module, String method, ReadableArray arguments) {
        jsCalls.add(module + "." + method + " " + arguments);
    }

    /** What native code has called on JS so far, in order. */
    public List<String> getJSCalls() { return jsCalls; }

    public ReactQueueConfiguration getReactQueueConfiguration() {
        return new ReactQueueConfiguration() {
            @Override public MessageQueueThreadImpl getJSQueueThread() { return jsQueueThread; }
        };
    }

    public boolean isDestroyed() { return destroyed; }

    void destroy() { destroyed = true; }
}
