// Stand-in for React Native's QueueThreadExceptionHandler: receives what work on a queue throws.
package com.facebook.react.bridge.queue;

public interface QueueThreadExceptionHandler {
    void handleException(Exception e);
}
