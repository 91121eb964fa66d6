/*
 * Thread factory that names threads with a prefix plus a running count and marks them as daemons,
 * so they do not keep the JVM alive.
 */
package com.ai.aif.msgframe.common.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @Description: 线程工厂，创建以名称开头的守护线程
 */
public class ThreadFactoryImpl implements ThreadFactory {

    private final String name;

    private final AtomicInteger count = new AtomicInteger();

    /**
     * 构造器
     *
     * @param name 线程名称
     */
    public ThreadFactoryImpl(String name) {
        this.name = name;
    }

    public Thread newThread(Runnable runnable) {
        // incrementAndGet starts at 1, so prefix X gives X-1, X-2 and so on, with each number
        // unique per factory even when threads are created concurrently.
        Thread thread = new Thread(runnable, this.name + "-" + this.count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
