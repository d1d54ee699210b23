/*
 * Runs submitted work on a fixed-size thread pool whose threads are tagged with their owning
 * queue, so code can tell whether it already runs on that queue. schedule() is the entry point. On
 * one of the queue's own threads outside ignore mode it runs the task inline. In ignore mode it
 * runs the task inline on the caller under queueLock. Otherwise putInQueue posts the task,
 * followed by a marker task that signals once the task is done. Finalizers registered with
 * runWhenAllTasksFinished run from onFinishedAllTasks when a marker finds the work queue empty, or
 * when the outermost inline run in ignore mode ends. setIsIgnoreQueuePromise switches the flag on
 * a pool thread while another thread holds queueLock, so schedule() calls that reach the lock wait
 * until the switch is done.
 */
package com.fentavik.lib;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OperationQueue
{
	/**
	 * Default for the no-argument constructor: one worker, so queued tasks run one at a time in
	 * submission order.
	 */
	protected static final int POOL_SIZE = 1;
	/**
	 * Keep-alive applies only to threads above the core size, which equals the maximum size here.
	 */
	protected static final long KEEP_ALIVE_TIME = 10;

	/**
	 * A HashSet, so registering the same Runnable twice runs it once per round of
	 * onFinishedAllTasks.
	 */
	protected Set<Runnable> mFinalizers = new HashSet<Runnable>();
	protected ThreadPoolExecutor mExecutor;
	protected BlockingQueue<Runnable> mQueue;
	protected String mQueueName;
	/**
	 * When true, isCurrentQueue answers true on any thread, and schedule runs tasks inline on the
	 * caller instead of on the pool.
	 */
	private boolean mIsIgnoreQueue;

	public OperationQueue()
	{
		this(POOL_SIZE);
	}

	public OperationQueue(int poolSizeN)
	{
		// Created before the executor because the executor takes it as its work queue; subclasses
		// can supply another through createInternalQueue.
		mQueue = createInternalQueue();
		// Core and maximum sizes are equal, so at most poolSizeN threads run and further tasks
		// wait in mQueue.
		mExecutor = new ThreadPoolExecutor(poolSizeN, poolSizeN, KEEP_ALIVE_TIME,
				TimeUnit.SECONDS, mQueue, threadFactory());
		mQueueName = "Operation Queue";
	}

	protected BlockingQueue<Runnable> createInternalQueue()
	{
		return new LinkedBlockingQueue<Runnable>();
	}

	protected ThreadFactory threadFactory()
	{
		final OperationQueue queue = this;

		return new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				// Tagging the thread with its queue is what lets isCurrentQueue recognise pool
				// threads.
				Thread thread = new OperationQueueThread(r, queue);
				thread.setPriority(Thread.NORM_PRIORITY);
				// The name is read when the thread is created, so a later setQueueName does not
				// rename threads that already exist.
				thread.setName(queue.getQueueName());
				return thread;
			}
		};
	}

	public String getQueueName()
	{
		return mQueueName;
	}

	public OperationQueue setQueueName(String name)
	{
		mQueueName = name;

		return this;
	}


	/**
	 * Counts only tasks waiting in the work queue, not those currently running.
	 */
	public int getPendingTaskCount()
	{
		return mQueue.size();
	}

	public boolean isEmpty()
	{
		return mQueue.size() <= 0;
	}


	public boolean isIgnoreQueue()
	{
		return mIsIgnoreQueue;
	}

	/**
	 * Blocks the caller until the flag change has run on the pool.
	 */
	public PromisedCondition setIsIgnoreQueue(final boolean isTest)
	{
		PromisedCondition promiseWaiter = setIsIgnoreQueuePromise(isTest);
		promiseWaiter.awaitSafe();
		return promiseWaiter;
	}

	/**
	 * The helper thread takes queueLock and then queues the flag change behind the tasks already
	 * waiting. It keeps the lock until the returned condition turns true.
	 */
	public PromisedCondition setIsIgnoreQueuePromise(final boolean isTest)
	{
		final PromisedCondition completed = new PromisedCondition();

		Thread waitQueueThread = new Thread()
		{
			@Override
			public void run()
			{
				queueLock.lock();


				Runnable test = new Runnable()
				{
					@Override
					public void run()
					{
						mIsIgnoreQueue = isTest;
						completed.setTrue();
					}
				};

				mExecutor.execute(test);

				// Holding the lock until the flag is set makes locked schedule() calls see either
				// the old mode or the new one, never a switch partway through their work.
				completed.awaitSafe();
				queueLock.unlock();

			}
		};

		waitQueueThread.start();

        return completed;
	}


	/**
	 * The promise is finished after internalRun returns; if internalRun throws, finish is skipped
	 * and the promise stays unresolved.
	 */
	public abstract static class BackgroundRunnable<T> implements Runnable
	{
		private Promise<T> mPromise = new Promise<T>();
		protected String mName;

		public BackgroundRunnable(String name)
		{
			mName = name;
			promise().setName(name);
		}

		public String name()
		{
			return mName;
		}

        public Promise<T> promise()
        {
            return mPromise;
        }

		protected abstract void internalRun();

		@Override
		final public void run()
		{
			internalRun();
            promise().finish();
		}
	}

	/**
	 * Returns the promise at once; it resolves when internalRun has completed, inline or on the
	 * pool.
	 */
	public <T> Promise<T> run(BackgroundRunnable<T> r)
	{
			schedule(r);
		return r.promise();
	}

	public PromisedCondition schedule(Runnable r)
	{
		// isCurrentQueue is also true in ignore mode, so the second test is what sends ignore mode
		// on to the locked path below.
		if (isCurrentQueue() && !isIgnoreQueue())
		{
			r.run();
			return new PromisedCondition(true);
		}

		queueLock.lock();
		try
		{
			if (isIgnoreQueue())
			{
				// testDepth counts nested inline runs. Example: task A schedules B, so depth goes
				// 1 then 2; B ends at 1 with no finalizers, A ends at 0 and the finalizers run.
				testDepth += 1;

				try
				{
					r.run();
				}
				finally
				{
					testDepth -= 1;
				}

				if (testDepth == 0)
					onFinishedAllTasks();

				return new PromisedCondition(true);
			}

			return putInQueue(r);
		}
		finally
		{
			queueLock.unlock();
		}
	}

	/**
	 * The wrapper sets taskFinished in finally, so the marker is released even when r throws.
	 */
	protected PromisedCondition putInQueue(final Runnable r)
	{
		final PromisedCondition taskFinished = new PromisedCondition();
		mExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					r.run();
				}
				finally
				{
					taskFinished.setTrue();
				}
			}
		});
		// The marker waits for r, so its condition turns true once r has finished, also when
		// another pool thread takes the marker while r still runs.
		return putFinishUpTaskInQueue(taskFinished);
	}

	/**
	 * Reentrant, so a task run inline in ignore mode can call schedule again on the same thread
	 * without blocking itself.
	 */
	Lock queueLock = new ReentrantLock();
	long testDepth = 0;

	/**
	 * The marker waits for its task, signals the returned condition, and then runs the finalizers
	 * if no other task is waiting.
	 */
	protected PromisedCondition putFinishUpTaskInQueue(final PromisedCondition taskFinished)
	{
		final PromisedCondition runnableCompleted = new PromisedCondition();

		mExecutor.execute(new Runnable()
		{

			@Override
			public void run()
			{
				taskFinished.awaitSafe();
				runnableCompleted.setTrue();
				MightyLog.dd("refresh", "Pending tasks: " + getPendingTaskCount());

				// The marker has already left the work queue, so zero means nothing else is
				// waiting; tasks running on other threads are not counted.
				if (getPendingTaskCount() <= 0)
					onFinishedAllTasks();
			}
		});

		return runnableCompleted;
	}

	/**
	 * Runs on whichever thread reaches it. Clearing afterwards means each registered finalizer
	 * runs once per round.
	 */
	protected void onFinishedAllTasks()
	{
		for (Runnable runnable : mFinalizers)
			runnable.run();

		mFinalizers.clear();
	}

	/**
	 * Null is ignored. Otherwise the call must come from this queue's thread or happen in ignore
	 * mode, else a RuntimeException is thrown.
	 */
	public void runWhenAllTasksFinished(Runnable r)
	{
		if (r == null)
		{
			return;
		}

		shouldBeCurrentQueue();
		mFinalizers.add(r);
	}


	public boolean isCurrentQueue()
	{
		if (mIsIgnoreQueue)
			return true;

		Thread thread = Thread.currentThread();
		if ( !(thread instanceof OperationQueueThread))
			return false;
		return ((OperationQueueThread) thread).queue() == this;
	}

	public void shouldBeCurrentQueue()
	{
		if (!isCurrentQueue())
			throw new RuntimeException("Should be on this operation queue: " + OperationQueue.this);
	}

	public long size()
	{
		return mQueue.size();
	}



	//-----------------------------------------------
	//			 Queue thread
	//-----------------------------------------------
	protected static class OperationQueueThread extends Thread
	{
		/**
		 * Set by threadFactory and compared by identity in isCurrentQueue.
		 */
		OperationQueue mQueue;

		public OperationQueueThread(Runnable r, OperationQueue queue)
		{
			super(r);
			mQueue = queue;
		}

		public OperationQueue queue()
		{
			return mQueue;
		}
	}
}
