// Stand-in for React Native's MessageQueueThreadHandler: a Handler that passes what its work
// throws to mExceptionHandler.
package com.facebook.react.bridge.queue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MessageQueueThreadHandler extends Handler {
    private QueueThreadExceptionHandler mExceptionHandler;

    public MessageQueueThreadHandler(QueueThreadExceptionHandler exceptionHandler) {
        // Always uses the main looper; React Native passes its own.
        super(Looper.getMainLooper());
        mExceptionHandler = exceptionHandler;
    }

    @Override public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception e) {
            mExceptionHandler.handleException(e);
        }
    }
}
