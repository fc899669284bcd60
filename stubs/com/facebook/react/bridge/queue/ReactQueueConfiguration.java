// Stand-in for React Native's ReactQueueConfiguration: the queue that JS work runs on.
package com.facebook.react.bridge.queue;

public interface ReactQueueConfiguration {
    MessageQueueThread getJSQueueThread();
}
