package com.ellaza.android.net;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * An AsyncTask that runs on the two-thread pool of its group (AsyncTaskManager) instead of the
 * shared one. onPostExecute and onCancelled run on the main thread.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {
	private final ThreadPoolExecutor executor;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private FutureTask<Result> future;

	public AsyncTaskEx(String tag) {
		executor = AsyncTaskManager.getExecutor(tag);
	}

	public abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	/**
	 * Like AsyncTask, a cancelled task gets onCancelled at once and never onPostExecute; a running
	 * doInBackground is interrupted only when mayInterruptIfRunning.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		return future != null && future.cancel(mayInterruptIfRunning);
	}

	public final void execute(final Params... params) {
		future = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				Result result = null;
				boolean cancelled = false;
				try {
					result = get();
				} catch (CancellationException e) {
					cancelled = true;
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					throw new RuntimeException(
							"An error occured while executing doInBackground()",
							e.getCause());
				}
				final Result r = result;
				final boolean c = cancelled;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (c) {
							onCancelled();
						} else {
							onPostExecute(r);
						}
					}
				});
			}
		};
		executor.execute(future);
	}
}
