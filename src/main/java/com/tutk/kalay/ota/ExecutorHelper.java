/*
 * Lazily builds two thread pools and hands tasks to them: a process-wide pool of five daemon
 * threads for delayed runs, and a per-instance pool sized by the constructor for immediate runs.
 * Each entry point first rebuilds its pool if the pool is null, shut down or terminated, then
 * passes the task on. Both rebuilds lock on the class object, so every instance shares one lock
 * with the static scheduler.
 */
package com.tutk.kalay.ota;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorHelper {
    /**
     * Shared by all callers of schedule; created on the first call and replaced whenever it is
     * found shut down or terminated.
     */
    private static ScheduledThreadPoolExecutor scheduledExecutor;

    int corePoolSize;
    long keepAliveTime;
    int maxPoolSize;
    /**
     * Null until the first submit on this instance; each instance owns its own pool.
     */
    ThreadPoolExecutor executor;

    public ExecutorHelper(int corePoolSize, int maxPoolSize, long keepAliveTime) {
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.keepAliveTime = keepAliveTime;
    }

    private static void ensureScheduledExecutor() {
        if (scheduledExecutor == null || scheduledExecutor.isShutdown() || scheduledExecutor.isTerminated()) {
            synchronized (ExecutorHelper.class) {
                // Tested again under the lock so that a thread which waited for the lock does not
                // replace a pool another thread has just built.
                if (scheduledExecutor == null || scheduledExecutor.isShutdown() || scheduledExecutor.isTerminated()) {
                    scheduledExecutor = new ScheduledThreadPoolExecutor(5, new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable);
                            // Daemon threads do not keep the process alive when only scheduled
                            // work remains.
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
                }
            }
        }
    }

    private void ensureExecutor() {
        if (this.executor == null || this.executor.isShutdown() || this.executor.isTerminated()) {
            synchronized (ExecutorHelper.class) {
                if (this.executor == null || this.executor.isShutdown() || this.executor.isTerminated()) {
                    // keepAliveTime from the constructor is read as milliseconds.
                    TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                    // An unbounded queue never refuses a task, and ThreadPoolExecutor only starts
                    // threads beyond the core size when the queue refuses one, so at most
                    // corePoolSize threads ever run and maxPoolSize has no effect.
                    LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<>();
                    ThreadFactory threadFactory = Executors.defaultThreadFactory();
                    // A rejected task is dropped without an exception, and the Future returned for
                    // it never completes.
                    ThreadPoolExecutor.DiscardPolicy rejectedExecutionHandler = new ThreadPoolExecutor.DiscardPolicy();
                    this.executor = new ThreadPoolExecutor(
                            this.corePoolSize,
                            this.maxPoolSize,
                            this.keepAliveTime,
                            timeUnit,
                            linkedBlockingQueue,
                            threadFactory,
                            rejectedExecutionHandler);
                }
            }
        }
    }

    /**
     * Runs the task once after delayMillis milliseconds; the returned future can cancel it before
     * it starts.
     */
    public static ScheduledFuture<?> schedule(Runnable runnable, long delayMillis) {
        ensureScheduledExecutor();
        return scheduledExecutor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public Future<?> submit(Runnable runnable) {
        ensureExecutor();
        return executor.submit(runnable);
    }
}
