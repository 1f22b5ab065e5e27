/*
 * The kinds an NGRunnable can be labelled with; only NETWORK exists.
 */
package cn.melbenex.library.thread.task;

public enum NGRunnableEnum {
    NETWORK
}
