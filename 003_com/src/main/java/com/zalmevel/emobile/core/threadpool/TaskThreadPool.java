/*
 * Hands tasks to one static fixed pool sized to the processor count seen at class load; extra
 * tasks wait in an unbounded queue.
 */
package com.zalmevel.emobile.core.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background tasks on a shared pool.
 */
public class TaskThreadPool {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
