/*
 * Shares one single-thread executor across the app, so background tasks never overlap and one long
 * task delays every later one.
 */
package com.lordavia.common.base.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务线程池：一个线程，任务按提交顺序执行
 */
public class ThreadPool {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ExecutorService getExecutor() {
        return executor;
    }
}
