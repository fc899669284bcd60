// Stand-in for React Native's MessageQueueThread.
package com.facebook.react.bridge.queue;

public interface MessageQueueThread {
    void runOnQueue(Runnable runnable);
}
