package de.zalvovo.app.miratec.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import de.zalvovo.app.errorreporter.ExceptionReporter;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Fetches objects in multiple threads. Fetching can be started and stopped. The results are posted by a handler
 * in the UI thread. Let {@link Specification} being your specification for your
 * fetching procedure. You have to enqueue implementations of this class. Before and after fetching, this
 * specification gets callbacks in the UI thread. Results are cached and delivered directly for
 * specifications that use the cache.
 *
 * @param <TSpecification> The specification to fetch, the callback must deliver an object of type TResult
 * @param <TResult> The type for the result posted back to the UI thread
 */
public class ConcurrentFetcher<TSpecification extends ConcurrentFetcher.Specification<TResult>, TResult> {
	
	/**
	 * Specifications serve as cache keys, so equal specifications share one cached result;
	 * subclasses define equals and hashCode for that.
	 */
	public abstract static class Specification<TResult> {
		
		private ConcurrentFetcher<Specification<TResult>,TResult> fetcher;
		private boolean useCache = true;
		
		public Specification() {
			this(true);
		}
		
		public Specification(boolean useCache) {
			this.useCache = useCache;
		}
		
		public void setUseCache(boolean useCache) {
			this.useCache = useCache;
		}
		
		protected boolean isUseCache() {
			return useCache;
		}
		
		protected void onPostExecute(TResult result) {}
		protected void onPreExecute() {}
		protected void onInterrupt() {}
		
		private final void interrupt(ConcurrentFetcher<Specification<TResult>,TResult> fetcher) {
			fetcher.runInUiThread(new Runnable() {
				public void run() {
					onInterrupt();
				}
			});
		}
		
		/**
		 * Synchronized on the specification, so one instance is never fetched by two workers at
		 * once. Other exceptions are logged and reported and the worker goes on;
		 * InterruptedException is rethrown to end the worker.
		 */
		private synchronized void fetch(ConcurrentFetcher<Specification<TResult>,TResult> fetcher) throws InterruptedException {
			setFetcher(fetcher);
			preExecution();
			try {
				onFetch();
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				Log.e(ConcurrentFetcher.TAG, "Fetcher failed", e);
				ExceptionReporter.register(fetcher.mContext).reportException(Thread.currentThread(), e);
			}
		}

		private void setFetcher(ConcurrentFetcher<Specification<TResult>,TResult> fetcher) {
			this.fetcher = fetcher;
		}

		protected abstract void onFetch() throws InterruptedException;
		
		protected final void returnResult(TResult result) {
			returnResult(result, true);
		}

		/**
		 * Runs onPostExecute on the UI thread. Pass false to deliver without storing the result in
		 * the cache.
		 */
		protected final void returnResult(final TResult result, boolean cacheResult) {
			if (cacheResult)
				fetcher.mCache.put(this, result);
			fetcher.runInUiThread(new Runnable() {
				public void run() {
					onPostExecute(result);
				}
			});
		}
		
		/**
		 * Goes through enqueue, so a cached result can be delivered instead of fetching again.
		 */
		protected final void reenqueue() {
			fetcher.enqueue(this);
		}
		
		private final void preExecution() {
			fetcher.runInUiThread(new Runnable() {
				@Override
				public void run() {
					onPreExecute();
				}
			});
		}
		
		protected final Context getContext() {
			return fetcher == null ? null : fetcher.mContext;
		}
		
	}
	
	public static final int NOT_STARTED = 0x0;
	public static final int WORKING = 0x1;
	public static final int INTERRUPTED = 0x2;
	
	protected static final String TAG = ConcurrentFetcher.class.getSimpleName();
	private static int instanceCount = 0;
	private int status = NOT_STARTED;
	private BlockingQueue<TSpecification> queue;
	private Cache<TSpecification, TResult> mCache = new Cache<TSpecification, TResult>();
	private int instanceId;
	private Context mContext;
	private Handler mHandler;
	private Thread[] mWorkerThreads;

	public ConcurrentFetcher(Context context, int numberOfThreads) {
		if (numberOfThreads <= 0)
			throw new IllegalArgumentException("Illegal number of threads: " + numberOfThreads);
		// On SDK 4 or lower the queue is bounded to 50 entries per thread (3 threads give 150).
		// add throws IllegalStateException when it is full.
		if (Integer.parseInt(Build.VERSION.SDK) <= 4) {
			queue = new ArrayBlockingQueue<TSpecification>(numberOfThreads * 50);
		} else {
			queue = new LinkedBlockingQueue<TSpecification>();
		}
		mContext = context;
		mHandler = new Handler(context.getMainLooper());
		instanceId = instanceCount;
		mWorkerThreads = new Thread[numberOfThreads];
		instanceCount++;
	}
	
	public final void enqueue(TSpecification spec) {
		// A cache hit is delivered at once and never queued. The fetcher must be set first because
		// returnResult reads it.
		if (((Specification) spec).useCache) {
			TResult result = mCache.get(spec);
			if (result != null) {
				((Specification) spec).setFetcher(this);
				spec.returnResult(result, true);
				return;
			}
		}
		queue.add(spec);
	}
	
	/**
	 * Runs at once on the main thread, so callbacks may fire synchronously inside enqueue.
	 */
	private final void runInUiThread(Runnable r) {
		if (Thread.currentThread() == mHandler.getLooper().getThread()) {
			r.run();
		} else {
			mHandler.post(r);
		}
	}
	
	/**
	 * Compares by identity, not equals, and removes every occurrence.
	 */
	public final void dequeue(TSpecification spec) {
		Iterator<TSpecification> i = queue.iterator();
		Specification<TResult> entry;
		while (i.hasNext()) {
			entry = i.next();
			if (entry == spec)
				i.remove();
		}
	}

	public final synchronized void start() {
		if (status != WORKING) {
			status = WORKING;
			String namePrefix = getClass().getSimpleName() + instanceId + "-";
			// All workers share this one runnable and the one queue.
			Runnable worker = new Runnable() {
				public void run() {
					try {
						while (true) {
							TSpecification spec = queue.take();
							if (spec == null)
								break;
							((Specification) spec).fetch(ConcurrentFetcher.this);
						}
						status = NOT_STARTED;
					} catch (InterruptedException e) {
						// Each interrupted worker drains the queue and calls onInterrupt for every
						// pending specification, unless a start after the stop owns the queue.
						synchronized (ConcurrentFetcher.this) {
							if (status == WORKING)
								return;
							status = INTERRUPTED;
							// Notify all pending specifications about the interruption
							while (true) {
								TSpecification spec = queue.poll();
								if (spec == null)
									break;
								((Specification) spec).interrupt(ConcurrentFetcher.this);
							}
						}
					}
				}
			};
			for (int i = 0; i < mWorkerThreads.length; i++) {
				mWorkerThreads[i] = new Thread(worker, namePrefix + i);
				mWorkerThreads[i].start();
			}
		}
	}

	/**
	 * Interrupting the workers makes them drain the queue and notify pending specifications. Once
	 * the status is NOT_STARTED, start can create new threads.
	 */
	public final synchronized void stop() {
		if (status == WORKING) {
			status = NOT_STARTED;
			for (int i = 0; i < mWorkerThreads.length; i++)
				if (mWorkerThreads[i] != null) {
					mWorkerThreads[i].interrupt();
					mWorkerThreads[i] = null;
				}
		}
	}
	
	public final int getStatus() {
		return status;
	}

}
