package com.sunrain.toolkit.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stand-in for the toolkit library's ThreadUtils: only getIoPool. */
public final class ThreadUtils {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool();

    private ThreadUtils() {
    }

    public static ExecutorService getIoPool() {
        return IO_POOL;
    }
}
