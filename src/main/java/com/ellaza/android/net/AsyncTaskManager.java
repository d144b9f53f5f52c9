/*
 * Keeps one thread pool per named group, created on the first request for that group and reused
 * afterwards. Both public methods lock on the class, so lookup and creation cannot race, and
 * clearQueue drops only the tasks still waiting in a group's queue, leaving running ones alone.
 */
package com.ellaza.android.net;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskManager {

	/**
	 * Keyed by group name and only touched inside the class-locked methods.
	 */
	private static final HashMap<String, ExecutorEntry> executors;

	static {
		executors = new HashMap<String, ExecutorEntry>();
	}

	private static class ExecutorEntry {
		ThreadPoolExecutor executor;
		LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		private ThreadFactory mThreadFactory;

		public ExecutorEntry(final String name) {
			mThreadFactory = new ThreadFactory() {
				private final AtomicInteger mCount = new AtomicInteger(1);

				@Override
				public Thread newThread(Runnable r) {
					// Threads are named after the group plus a counter starting at 1, so the first
					// two threads of group g are "g #1" and "g #2".
					return new Thread(r, name + " #"
							+ mCount.getAndIncrement());
				}
			};

			// Core and maximum are both 2 and the queue is unbounded, so at most two tasks of a
			// group run at once and the rest wait in queue.
			executor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS,
					queue, mThreadFactory);
		}
	}

	public static synchronized ThreadPoolExecutor getExecutor(String data_group) {
		ExecutorEntry entry = executors.get(data_group);
		if (entry == null || entry.executor == null) {
			entry = new ExecutorEntry(data_group);
			executors.put(data_group, entry);
		}

		return entry.executor;
	}

	public static synchronized void clearQueue(String data_group) {
		ExecutorEntry entry = executors.get(data_group);
		if (entry != null && entry.queue != null) {
			entry.queue.clear();
		}
	}

}
