package com.obdenia.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on a shared pool of worker threads.
 */
public class ThreadManager {

    private static ThreadManager mInstance;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static synchronized ThreadManager getInstance() {
        if (mInstance == null) {
            mInstance = new ThreadManager();
        }
        return mInstance;
    }

    public void start(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
