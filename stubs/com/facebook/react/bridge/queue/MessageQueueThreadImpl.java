// Stand-in for React Native's MessageQueueThreadImpl, the JS queue. Here its work runs on the main
// looper, through mHandler.
package com.facebook.react.bridge.queue;

public class MessageQueueThreadImpl implements MessageQueueThread {
    private final MessageQueueThreadHandler mHandler = new MessageQueueThreadHandler(
        new QueueThreadExceptionHandler() {
            @Override public void handleException(Exception e) {
                throw new RuntimeException(e);
            }
        });

    @Override public void runOnQueue(Runnable runnable) {
        mHandler.post(runnable);
    }
}
