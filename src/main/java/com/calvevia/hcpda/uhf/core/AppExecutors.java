/*
 * Holds the app's background executors and its main-thread handler: serial() runs reader calls one
 * after another on a single thread, io() runs file work, single(name) gives a component its own
 * scheduled thread, and post/postDelayed/removeCallbacks act on the main looper.
 */
package com.calvevia.hcpda.uhf.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 全局线程池与主线程派发。
 */
public final class AppExecutors {

    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(r -> thread(r, "uhf-serial"));
    private static final ExecutorService IO = Executors.newCachedThreadPool(r -> thread(r, "uhf-io"));
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppExecutors() {
    }

    /** 读写器调用专用的单线程串行执行器。 */
    public static ExecutorService serial() {
        return SERIAL;
    }

    /** 文件等 IO 工作。 */
    public static ExecutorService io() {
        return IO;
    }

    /** 新建一个具名的单线程调度执行器，由调用方负责关闭。 */
    public static ScheduledExecutorService single(String name) {
        return Executors.newSingleThreadScheduledExecutor(r -> thread(r, name));
    }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        MAIN.postDelayed(r, delayMillis);
    }

    public static void removeCallbacks(Runnable r) {
        if (r != null) {
            MAIN.removeCallbacks(r);
        }
    }

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
