/*
 * Starts each job on a fresh daemon thread named "AsyncRunner" and returns that thread, so callers
 * can join or interrupt it.
 */
package com.lansabex.emm.rs.util;

/**
 * Runs work off the calling thread, one background thread a job.
 */
public class AsyncRunner {
    public enum Priority {
        MIN, NORMAL
    }

    public static Thread start(Runnable runnable) {
        return start(Priority.NORMAL, runnable);
    }

    public static Thread start(Priority priority, Runnable runnable) {
        Thread thread = new Thread(runnable, "AsyncRunner");
        thread.setPriority(priority == Priority.MIN ? Thread.MIN_PRIORITY : Thread.NORM_PRIORITY);
        // Daemon threads don't keep the VM from exiting.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Runs the work on a background thread and waits for it at most millis ms. */
    public static void waitWork(long millis, Runnable runnable) throws InterruptedException {
        // After the timeout the work keeps running and the caller can't tell here whether it
        // finished; millis 0 waits without limit.
        start(runnable).join(millis);
    }
}
