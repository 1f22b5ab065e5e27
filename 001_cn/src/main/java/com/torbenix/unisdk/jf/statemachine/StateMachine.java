/*
 * Runs all state code on one HandlerThread: sends queue messages on its looper, and dispatch hands
 * each one to the current state, then applies any transition that state requested. States must be
 * added before transitionTo may name them, and setInitialState must precede start. The fields have
 * no lock; they are meant to be touched from state code on the machine thread.
 */
package com.torbenix.unisdk.jf.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A flat state machine on its own thread. Messages go to the current state; a deferred message
 * is handled again, in order and before newer ones, after the next transition.
 */
public class StateMachine {
    private final String mName;
    private final HandlerThread mThread;
    private final Handler mHandler;
    private final Set<State> mStates = new HashSet<>();
    private final List<Message> mDeferred = new ArrayList<>();
    private State mInitialState;
    private State mCurrentState;
    private State mDestState;

    protected StateMachine(String name) {
        mName = name;
        mThread = new HandlerThread(name);
        // The thread starts here so that its looper exists before the Handler is built on it.
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                dispatch(msg);
            }
        };
    }

    protected void addState(State state) {
        mStates.add(state);
    }

    protected void setInitialState(State state) {
        mInitialState = state;
    }

    public void start() {
        // Posted so enter() runs on the machine thread. start must come before any send, since
        // dispatch reads mCurrentState.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentState = mInitialState;
                mCurrentState.enter();
            }
        });
    }

    public Message obtainMessage(int what) {
        return Message.obtain(mHandler, what);
    }

    public void sendMessage(int what) {
        mHandler.sendMessage(obtainMessage(what));
    }

    public void sendMessage(int what, Object obj) {
        mHandler.sendMessage(Message.obtain(mHandler, what, obj));
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    protected void deferMessage(Message msg) {
        // A copy is kept because the looper recycles the original once processMessage returns.
        mDeferred.add(Message.obtain(msg));
    }

    protected void transitionTo(State state) {
        // Only added states are accepted; the switch itself waits until the current message has
        // been processed.
        if (!mStates.contains(state)) {
            throw new IllegalArgumentException("state not added: " + state);
        }
        mDestState = state;
    }

    private void dispatch(Message msg) {
        if (!mCurrentState.processMessage(msg)) {
            // An unhandled message is only logged, then dropped.
            Log.d(mName, "unhandled in " + mCurrentState.getClass().getSimpleName() + ": " + msg.what);
        }
        // The transition runs after processing: exit the old state, enter the new one, then
        // requeue the deferred messages.
        if (mDestState != null) {
            State dest = mDestState;
            mDestState = null;
            mCurrentState.exit();
            mCurrentState = dest;
            mCurrentState.enter();
            // Walking backwards while inserting at the front keeps the deferred order. If A then B
            // were deferred, B is queued first and A is placed ahead of it, so A runs first and
            // both run before anything queued earlier.
            for (int i = mDeferred.size() - 1; i >= 0; i--) {
                mHandler.sendMessageAtFrontOfQueue(mDeferred.get(i));
            }
            mDeferred.clear();
        }
    }
}
