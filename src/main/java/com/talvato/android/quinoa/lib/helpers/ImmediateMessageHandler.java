package com.talvato.android.quinoa.lib.helpers;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * Hands messages to receiveMessage, one at a time and in the order sent, on a thread of its own,
 * so the sender never waits for the work.
 */
public abstract class ImmediateMessageHandler<T> {

    private final HandlerThread thread;
    private final Handler handler;

    public ImmediateMessageHandler(String threadName) {
        thread = new HandlerThread(threadName);
        // Started before getLooper, which waits for the thread's looper, so the handler is bound
        // to this thread.
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                // The unchecked cast holds because messages come only from sendMessage, which
                // takes a T.
                receiveMessage((T) msg.obj);
            }
        };
    }

    protected abstract void receiveMessage(T message);

    /**
     * A message sent after stopListeningForMessages is dropped.
     */
    public void sendMessage(T message) {
        // The what code is not read: every message goes to receiveMessage.
        handler.sendMessage(handler.obtainMessage(0, message));
    }

    /**
     * Messages already queued are still handled; the thread then ends.
     */
    public void stopListeningForMessages() {
        Looper looper = thread.getLooper();
        // getLooper gives null once the thread has ended, so a later call does nothing.
        if (looper != null) {
            looper.quitSafely();
        }
    }
}
