/*
 * Base for tasks that carry a kind and a priority; a subclass supplies run() and passes both
 * values to the constructor.
 */
package cn.melbenex.library.thread.task;

/**
 * A task labelled with its kind and priority.
 */
public abstract class NGRunnable implements Runnable {
    private final NGRunnableEnum type;
    private final NGRunnablePriority priority;

    public NGRunnable(NGRunnableEnum type, NGRunnablePriority priority) {
        this.type = type;
        this.priority = priority;
    }
}
