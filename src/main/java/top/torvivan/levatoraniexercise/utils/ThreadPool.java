/*
 * Provides a process-wide fixed pool of worker threads and a Handler bound to the main thread.
 * init() must run once on the main thread before the other methods are called; each public method
 * throws a RuntimeException if init() has not run. Work sent to runOnWorker goes to the pool,
 * while runOnUI and getHandler reach the main thread.
 */
package top.torvivan.levatoraniexercise.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
    // Sets the amount of time an idle thread waits before terminating
    private static final int KEEP_ALIVE_TIME = 1;
    // Sets the Time Unit to seconds
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * The core and maximum sizes both equal the CPU count, and the queue is unbounded, so extra
     * tasks wait in the queue instead of starting more threads.
     */
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static BlockingQueue<Runnable> sWorkQueue;
    private static ThreadPoolExecutor sThreadPoolExecutor;
    private static Handler sHandler;


    private static boolean sHasInit;

    public synchronized static void init() {
        // Later calls do nothing; synchronized makes the check and the set a single step.
        if (sHasInit) {
            return;
        }
        // new Handler() binds to the calling thread's Looper, so this check makes runOnUI post to
        // the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("ThreadPool must be initialized on MainThread");
        }
        sHasInit = true;
        // A queue of Runnables
        sWorkQueue = new LinkedBlockingQueue<>();
        sThreadPoolExecutor = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, sWorkQueue);
        sThreadPoolExecutor.setThreadFactory(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                // All workers share this name.
                thread.setName("ThreadPoolWorker");
                thread.setPriority(Thread.NORM_PRIORITY);

                return thread;
            }
        });
        sHandler = new Handler();
    }

    public static void runOnWorker(Runnable runnable) {
        throwIfNotInit();
        // When every worker is busy, the task waits in sWorkQueue.
        sThreadPoolExecutor.execute(runnable);
    }

    public static void runOnUI(Runnable runnable) {
        throwIfNotInit();
        // Always posts, so the task runs later even when the caller is already on the main thread.
        sHandler.post(runnable);
    }

    private static void throwIfNotInit() {
        if (!sHasInit) {
            throw new RuntimeException("you must call init before!");
        }
    }

    public static Handler getHandler() {
        throwIfNotInit();
        return sHandler;
    }
}
