/*
 * Runs two SyncRunnables through AsyncRunner: sync must return the result made on the runner's
 * thread, or throw once its wait runs out. No Robolectric runner is used, because real threads are
 * waited on.
 */
package com.lansabex.emm.rs.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class SyncRunnableTest {
    @Test
    public void syncReturnsResultOfOtherThreadOrTimesOut() throws Exception {
        SyncRunnable<String> quick = new SyncRunnable<String>() {
            @Override
            public String onRun() {
                return Thread.currentThread().getName();
            }
        };
        AsyncRunner.start(quick);
        // The result is the worker's thread name, which shows that onRun ran on the AsyncRunner
        // thread and not on the caller's.
        assertEquals("AsyncRunner", quick.sync(2000));

        SyncRunnable<String> slow = new SyncRunnable<String>() {
            @Override
            public String onRun() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return null;
                }
                return "late";
            }
        };
        AsyncRunner.start(slow);
        try {
            // The task needs 1000 ms, so a 50 ms wait must end in TimeoutException.
            slow.sync(50);
            throw new AssertionError("no timeout");
        } catch (TimeoutException expected) {
        }
    }
}
