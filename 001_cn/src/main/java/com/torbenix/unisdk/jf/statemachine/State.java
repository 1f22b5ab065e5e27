/*
 * Default hooks for a StateMachine state: enter and exit do nothing, and every message is reported
 * unhandled. Subclasses override only what they need.
 */
package com.torbenix.unisdk.jf.statemachine;

import android.os.Message;

/**
 * A state of a StateMachine.
 */
public class State {
    public void enter() {
    }

    public void exit() {
    }

    /** @return whether the message was handled */
    public boolean processMessage(Message msg) {
        return false;
    }
}
