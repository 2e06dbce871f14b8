/*
 * Owns the client's shared thread pools and the order they are stopped in. Worker and load pools
 * run ten threads each, which may die after 60 seconds idle; a single scheduled thread and a
 * single pinpad thread complete the set. Both ten-thread pools print any exception a task ends
 * with through afterExecuteInternal, so failures from submitted tasks are not lost silently.
 * finish shuts all four down without waiting.
 */
package client.cassa;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Executors {
    public static final ScheduledExecutorService scheduledExecutorService;

    /**
     * Core and maximum size are both 10 and the queue is unbounded, so tasks are queued rather
     * than rejected and no eleventh thread is made.
     */
    public static final ExecutorService workerExecutor = new ThreadPoolExecutor(10, 10, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            afterExecuteInternal(r, t);
        }
    };

    public static final ExecutorService loadExecutor;
    public static final ExecutorService pinpadExecutor;

    static {
        ((ThreadPoolExecutor)workerExecutor).allowCoreThreadTimeOut(true);
        // Bounded fair queue of 10000: with ten threads busy and the queue full, the next task is
        // rejected with the default RejectedExecutionException.
        loadExecutor = new ThreadPoolExecutor(10, 10, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(10000, true)) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
                afterExecuteInternal(r, t);
            }
        };
        ((ThreadPoolExecutor)loadExecutor).allowCoreThreadTimeOut(true);

        scheduledExecutorService = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        pinpadExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    }

    private Executors() {}

    /**
     * shutdown lets running and queued tasks finish but returns at once and accepts no new tasks.
     */
    public static void finish() {
        workerExecutor.shutdown();
        loadExecutor.shutdown();
        pinpadExecutor.shutdown();
        scheduledExecutorService.shutdown();
    }

    private static void afterExecuteInternal(Runnable r, Throwable t) {
        // A task given through submit is wrapped in a Future that catches its exception, so t
        // arrives null; calling get on the already finished Future brings that exception out
        // without blocking.
        if(t == null && r instanceof Future<?>) {
            try {
                Future<?> future = (Future<?>)r;
                future.get();
            }
            catch(CancellationException ce) {
                t = ce;
            }
            catch(ExecutionException ee) {
                // The task's own exception is the cause, so it is printed instead of the wrapper.
                t = ee.getCause();
            }
            catch(InterruptedException ie) {
                t = ie;
            }
        }
        if(t != null) {
            t.printStackTrace();
        }
    }
}
