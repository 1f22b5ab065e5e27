/*
 * The priority levels for an NGRunnable; only NORMAL is defined.
 */
package cn.melbenex.library.thread.task;

public enum NGRunnablePriority {
    NORMAL
}
