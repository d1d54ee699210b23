/*
 * A one-shot result holder that threads can block on and that runs callbacks once it is resolved.
 * set() stores the result and success flag, then finish() marks the PromisedCondition true once
 * and dispatches callbacks. thenASAP callbacks run inline on the resolving thread; then()
 * callbacks are posted together to the app handler if the app is started; thenBackground callbacks
 * go to the app's background runner. Callbacks added after resolution run at once instead.
 * PendingPromise defers its work until kickOff or a wait, and chainOf copies another promise's
 * outcome into this one.
 */
package com.fentavik.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class Promise<T>
{
	/**
	 * Three seconds; finish logs a warning when resolution takes longer, unless allowLongRun(true)
	 * was called.
	 */
	public static final long RESOLUTION_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(3);

	public Promise()
	{}

	/**
	 * On interrupt it stops waiting and re-sets the interrupt flag, so it can return while the
	 * promise is still unresolved.
	 */
	public void awaitSafe()
	{
		try
		{
			await();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns false on timeout or interrupt, true once resolved.
	 */
	public boolean awaitSafe(long timeoutMs)
	{
		return completed.awaitSafe(timeoutMs);
	}

	protected PromisedCondition completed = new PromisedCondition();
	protected boolean isAllowLongResolution;

	protected boolean mCanceled;

	/**
	 * PendingPromise overrides awaitSafe, so get() on one also starts its task.
	 */
	public T get()
	{
		awaitSafe();
		return _result;
	}

	public Promise<T> set(T value)
	{
		return set(value, true);
	}

	/**
	 * Result and flag are written before finish() counts down the latch, so threads woken by it
	 * see both. A later call still overwrites them, but finish then returns early without running
	 * callbacks again.
	 */
	public Promise<T> set(T value, boolean isSuccess)
	{
		_result = value;
		this.isSuccess = isSuccess;
		finish();
		return this;
	}

	public String name()
	{
		return _name;
	}

	public void setName(String mName)
	{
		this._name = mName;
	}

	public boolean isSuccess()
	{
		return isSuccess;
	}

	public boolean isResolving()
	{
		return ! completed.isTrue();
	}

	public boolean isResolved()
	{
		return completed.isTrue();
	}

	/**
	 * The check and set share the lock with addWhileResolving, so only the first call dispatches
	 * callbacks, and every callback is either listed beforehand or run by its registrar.
	 */
	public Promise<T> finish()
	{
		synchronized (completed)
		{
			if (completed.isTrue())
			{
				return this;
			}
			else
			{
				completed.setTrue();
			}
		}

		timing.stop();

		// The warning prints at most 100 characters of the result.
		if (!isAllowLongResolution && timing.duration() > RESOLUTION_TIMEOUT_MS)
		{
			MightyLog.i("WARNING: Promise [%s] took too long to resolve: %s, result: %.100s", name(), timing.format(), _result);
		}

		// A canceled promise still resolves and wakes waiters, but none of its callbacks run.
		if (mCanceled)
			return this;

		for (Runnable r : thenImmediate)
			r.run();

		// then() callbacks are posted as a single Runnable; if the app is not started they are not
		// run at all.
		if (ThisApp.isStarted())
			ThisApp.handler().post(then());

		for (Runnable runnable : thenBackground)
			ThisApp.instance().inBackground(runnable);

		return this;
	}

	public Timing timing()
	{
		return timing;
	}

	public void await() throws InterruptedException
	{
		completed.await();
	}

	public Promise<T> cancel()
	{
		mCanceled = true;
		return this;
	}

	public boolean isCanceled()
	{
		return mCanceled;
	}

	public static abstract class PromisedRunnable<T> implements Runnable
	{
		private Promise<T> promise;

		public Promise<T> promise()
		{
			return promise;
		}

		public void setPromise(Promise<T> promise)
		{
			this.promise = promise;
		}
	};

	protected T _result;
	protected boolean isSuccess;
	protected String _name;
	protected Timing timing = new Timing();

	protected List<Runnable> then = new ArrayList<>();
	protected List<Runnable> thenImmediate = new ArrayList<>();
	protected List<Runnable> thenBackground = new ArrayList<>();

	public Promise<T> then(PromisedRunnable<T> r)
	{
		return then((Runnable) r);
	}

	/**
	 * If the promise is already resolved, r runs right away on the calling thread, not through the
	 * handler.
	 */
	public Promise<T> then(Runnable r)
	{
		if (r == null)
			return this;

		prepareRunnable(r);

		if (!addWhileResolving(then, r))
			r.run();
		return this;
	}

	/**
	 * Adds the callback to the list while the promise is not yet resolved. The check and the add
	 * hold the lock that finish() takes, so a callback is either listed before finish() reads the
	 * lists or run by the caller.
	 */
	private boolean addWhileResolving(List<Runnable> list, Runnable r)
	{
		synchronized (completed)
		{
			if (isResolving())
			{
				list.add(r);
				return true;
			}
		}
		return false;
	}

	public Promise<T> thenBackground(Runnable r)
	{
		if (r == null)
			return this;

		prepareRunnable(r);

		if (!addWhileResolving(thenBackground, r))
			ThisApp.instance().inBackground(r);

		return this;
	}

	/**
	 * These callbacks run synchronously on the resolving thread, before the then() and background
	 * callbacks are dispatched.
	 */
	public Promise<T> thenASAP(Runnable r)
	{
		if (r == null)
			return this;

		prepareRunnable(r);

		if (!addWhileResolving(thenImmediate, r))
			r.run();

		return this;
	}

	/**
	 * The wrapper reads isSuccess when it runs, after resolution, and runs on the same path as
	 * then() callbacks.
	 */
	public Promise<T> onSuccess(final Runnable onSuccess)
	{
		if (onSuccess == null)
			return this;

		prepareRunnable(onSuccess);
		then(new PromisedRunnable<T>()
		{
			@Override
			public void run()
			{
				if (isSuccess)
					onSuccess.run();
			}
		});
		return this;
	}

	public Promise<T> onFail(final Runnable runnable)
	{
		if (runnable == null)
			return this;

		prepareRunnable(runnable);
		then(new PromisedRunnable<T>()
		{
			@Override
			public void run()
			{
				if (!isSuccess)
					runnable.run();
			}
		});
		return this;
	}

	public void go()
	{}

	/**
	 * Binds this promise to PromisedRunnable callbacks so they can read it through promise().
	 */
	protected void prepareRunnable(Runnable r)
	{
		if (r instanceof PromisedRunnable)
			((PromisedRunnable) r).setPromise(this);
	}

	/**
	 * Builds a fresh Runnable that walks the then list only when it is run.
	 */
	protected Runnable then()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				for (Runnable runnable : then)
					runnable.run();
			}
		};
	}

	int taskNameId = 0;

	public int taskNameId()
	{
		return taskNameId;
	}

	public void setTaskTitleId(int id)
	{
		this.taskNameId = id;
	}

	String successMsg;
	String errorMsg;
	String errorDetailsMsg;

	public String successMsg()
	{
		return successMsg;
	}

	public void setSuccessMsg(String successMsg)
	{
		this.successMsg = successMsg;
	}

	public String errorMsg()
	{
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg)
	{
		this.errorMsg = errorMsg;
	}

	public static abstract class FutureTask<T> extends PromisedRunnable<T>
	{
		@Override
		public final void run()
		{
			// promise() is bound only when the task is registered through then, thenASAP or
			// thenBackground; the promise it returns is then chained into that bound promise.
			final Promise<T> future = internalRunOnUIThread();
			promise().chainOf(future);
		}

		protected abstract Promise<T> internalRunOnUIThread();
	}


	public static abstract class PendingPromise<T> extends Promise<T>
	{
		protected AtomicBoolean mIsStarted = new AtomicBoolean(false);
		protected Promise<T> mTaskPromise;

		protected abstract Promise<T> startTask();

		public Promise<T> taskPromise()
		{
			return mTaskPromise;
		}

		/**
		 * Starts the task at most once, even across threads: getAndSet under the lock lets exactly
		 * one caller call startTask. Returns this promise if it is already resolved.
		 */
		public final Promise<T> kickOff()
		{
			if (this.isResolved())
				return this;

			synchronized (mIsStarted)
			{
				if (!mIsStarted.getAndSet(true))
				{
					mTaskPromise = startTask();

					chainOf(mTaskPromise);
				}
			}

			return mTaskPromise;
		}


		/**
		 * Unlike the base cancel, this resolves the promise as a failure with a null result, which
		 * wakes waiters and runs its callbacks.
		 */
		@Override
		public Promise<T> cancel()
		{
			if (this.isResolved())
				return this;

			set(null, false);
			return this;
		}

		@Override
		public void awaitSafe()
		{
			// Starting the task first means a wait never blocks on work that nobody has started.
			kickOff();
			super.awaitSafe();
		}
	}


	private boolean isToastSuccessMsg = true;

	public boolean isToastSuccessMsg()
	{
		return isToastSuccessMsg;
	}

	public void setSuccessMessageToast(boolean isToastSuccessMsg)
	{
		this.isToastSuccessMsg = isToastSuccessMsg;
	}

	public String errorDetailsMsg()
	{
		return errorDetailsMsg;
	}

	public void setErrorDetailsMsg(String errorDetailsMsg)
	{
		this.errorDetailsMsg = errorDetailsMsg;
	}

	// Resolves this promise with the result of the original one once it is resolved
	public void chainOf(final Promise<T> original)
	{
		final Promise<T> thisPromise = this;

		original.onSuccess(new Runnable()
		{
			@Override
			public void run()
			{
				// Runs only after original has resolved, so get() returns without blocking.
				thisPromise.set(original.get(), true);
			}
		}).onFail(new Runnable()
		{
			@Override
			public void run()
			{
				thisPromise.set(original.get(), false);
			}
		});
	}

	public Promise<T> allowLongRun(boolean isAllowLongRun)
	{
		this.isAllowLongResolution = isAllowLongRun;
		return this;
	}

	protected ProgressStatus mProgressStatus = new ProgressStatus();

	public static class ProgressStatus
	{
		public ProgressStatus()
		{ }

		protected List<ProgressStatusListener> listeners = new ArrayList<>();

		public long progress;
		public long max;
		public String status;
		public boolean isFinished;

		public long percent()
		{
			// Example: progress 30 of max 120 gives 3000 / 120 = 25; a max of zero or less, or
			// progress beyond max, gives 0.
			if (max <= 0 || progress > max)
				return 0;

			return progress * 100 / max;
		}

		public void addListener(ProgressStatusListener listener)
		{
			listeners.add(listener);
		}

		public void clearListeners()
		{
			listeners.clear();
		}

		/**
		 * Listeners run on the thread that reports progress.
		 */
		public void notifyListeners()
		{
			for(ProgressStatusListener l : listeners)
				l.onProgress(this);
		}
	}

	public interface ProgressStatusListener
	{
		void onProgress(ProgressStatus status);
	}

	public ProgressStatus progress()
	{
		return mProgressStatus;
	}

	public void reportProgress(long progress)
	{
		mProgressStatus.progress = progress;
		progress().notifyListeners();
	}

	public void reportProgressFinished()
	{
		// After the final notification the listeners are removed, so later reports reach no one.
		progress().isFinished = true;
		progress().notifyListeners();
		progress().clearListeners();
	}

	public Promise<T> onProgress(ProgressStatusListener listener)
	{
		progress().addListener(listener);
		return this;
	}


	public static abstract class PromisedRunnableOnQueue<T> extends PromisedRunnable<T>
	{
		public PromisedRunnableOnQueue()
		{
			// The default constructor schedules onto the app's background queue.
			this(ThisApp.instance().backgroundQueue());
		}

		public PromisedRunnableOnQueue(OperationQueue queue)
		{
			mQueue = queue;
		}

		protected OperationQueue mQueue;
		protected abstract void internalRun();

		@Override
		public final void run()
		{
			// run() only schedules internalRun. If it is called on that queue's own thread,
			// internalRun runs inline before run() returns.
			mQueue.schedule(new Runnable()
			{
				@Override
				public void run()
				{
					internalRun();
				}
			});
		}
	}


}
