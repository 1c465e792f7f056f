/*
 * Runs submitted work on one shared cached thread pool whose threads are daemons named
 * driver-worker, so pooled tasks never keep the JVM alive on their own.
 */
package com.velsavo.android.jn.driver.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 共用线程池, 线程为守护线程
 */
public class ThreadUtil {
	/**
	 * A cached pool reuses idle threads and creates a new one whenever none is free, with no fixed
	 * upper bound.
	 */
	private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "driver-worker");
			t.setDaemon(true);
			return t;
		}
	});

	public static void executeMore(Runnable runnable) {
		POOL.execute(runnable);
	}
}
