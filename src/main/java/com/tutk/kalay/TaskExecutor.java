/*
 * Submits Runnables to a ThreadPoolExecutor that is created on first use and created again if the
 * previous one has been shut down. keepAliveTime is read as milliseconds. The work queue is an
 * unbounded LinkedBlockingDeque, so tasks beyond corePoolSize busy threads wait in the queue.
 */
package com.tutk.kalay;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    private int corePoolSize;
    private int maxPoolSize;
    private int keepAliveTime;
    private ThreadPoolExecutor executor;

    public TaskExecutor(int corePoolSize, int maxPoolSize, int keepAliveTime) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
    }

    public void ensureExecutor() {
        // Double-checked creation: the cheap test skips locking once a live pool exists. The lock
        // is on the class, so creation is serialized across all instances.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            synchronized (TaskExecutor.class) {
                if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                    TimeUnit unit = TimeUnit.MILLISECONDS;
                    LinkedBlockingDeque<Runnable> workQueue = new LinkedBlockingDeque<Runnable>();
                    ThreadPoolExecutor.DiscardPolicy handler =
                            new ThreadPoolExecutor.DiscardPolicy(); // Do not execute Task
                    // DiscardPolicy drops a rejected task silently. Its Future from submit then
                    // never completes.
                    executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, handler);
                }
            }
        }
    }

    public Future<?> submit(Runnable task) {
        ensureExecutor();
        // The returned Future can cancel the task or wait for it; a task submitted after shutdown
        // runs on a freshly created pool.
        return executor.submit(task);
    }

}
