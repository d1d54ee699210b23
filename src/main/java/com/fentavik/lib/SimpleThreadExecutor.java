package com.fentavik.lib;

import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A simple implementation of ThreadPoolExecutor extension.
 */
public class SimpleThreadExecutor extends ThreadPoolExecutor
{
    static long mKeepAliveTime = 10;
    static int mMaxPoolSize = 1;
    static WeakHashMap<Thread, String> _threadGroups = new WeakHashMap<Thread, String>();
    private final AtomicInteger mPendingTasks = new AtomicInteger();

    /**
     * Construct the simple thread executor.
     *
     * @param priority    int priority level for threads, as defined by the Thread defaults.
     * @param threadGroup String which can be used for filtering search for this thread
     */
    public SimpleThreadExecutor(int priority, String threadGroup)
    {
        this(mMaxPoolSize, mKeepAliveTime, TimeUnit.SECONDS, createQueue(), threadFactory(priority, threadGroup));
    }

    /**
     * Construct the simple thread executor.
     *
     * @param priority          int priority level for threads, as defined by the Thread defaults.
     * @param corePoolAndMaxPoolSize int desired max amount of threads in the thread queue.
     * @param threadGroup       String which can be used for filtering search for this thread
     */
    public SimpleThreadExecutor(int priority, int corePoolAndMaxPoolSize, String threadGroup)
    {
        this(corePoolAndMaxPoolSize, mKeepAliveTime, TimeUnit.SECONDS, createQueue(), threadFactory(priority, threadGroup));
    }

    /**
     * Construct the executor with the same core and max pool size.
     *
     * @param corePoolAndMaxPoolSize int desired max amount of threads in the thread queue.
     * @param keepAliveTime          time idle threads are kept alive.
     * @param unit                   time unit of keepAliveTime.
     * @param queue                  queue holding tasks before they are executed.
     * @param factory                factory creating the executor's threads.
     */
    public SimpleThreadExecutor(int corePoolAndMaxPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> queue, ThreadFactory factory)
    {
        super(corePoolAndMaxPoolSize, corePoolAndMaxPoolSize, keepAliveTime, unit, queue, factory);
    }

    @Override
    public void execute(Runnable command)
    {
        mPendingTasks.incrementAndGet();
        try
        {
            super.execute(command);
        }
        catch (RuntimeException e)
        {
            mPendingTasks.decrementAndGet();
            throw e;
        }
    }

    /**
     * Create the BlockingQueue object to be used by the thread executor.
     *
     * @return A bounded BlockingQueue holding up to 50 tasks.
     */
    private static BlockingQueue<Runnable> createQueue()
    {
        return new ArrayBlockingQueue<Runnable>(50);
    }

    /**
     * Create ThreadFactory which can create correct threads this thread should run in.
     *
     * @param priority    The desired priority level for these threads.
     * @param threadGroup String that represents what specific thread group these threads
     *                    belong to.
     * @return ThreadFactory which can create Threads in the ThreadExecutor.
     */
    private static ThreadFactory threadFactory(final int priority, final String threadGroup)
    {
        return new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread thread = new SafeThread(r);
                thread.setPriority(priority);

                synchronized (_threadGroups)
                {
                    _threadGroups.put(thread, threadGroup);
                }

                return thread;
            }
        };
    }

    /**
     * Get assigned thread group for the current thread.
     *
     * @return String which can be used for searching related threads.
     */
    public static String getCurrentThreadGroup()
    {
        Thread ct = Thread.currentThread();

        synchronized (_threadGroups)
        {
            return _threadGroups.get(ct);
        }
    }

    /**
     * Method invoked upon completion of execution of the given Runnable.
     * When no submitted tasks are left queued or running, onFinishedAllTasks is run on the UI thread.
     *
     * @param r the runnable that has completed
     * @param t the exception that caused termination, or null if execution completed normally
     */
    @Override
    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);

        if (mPendingTasks.decrementAndGet() == 0)
        {
            ThisApp.runOrPostOnUIThread("Finished all executor tasks", new Runnable()
            {
                @Override
                public void run()
                {
                    onFinishedAllTasks();
                }
            });
        }
    }

    /**
     * When all tasks have been finished, the onFinishedAllTasks is called.
     * Override this method to handle this event.
     */
    protected void onFinishedAllTasks()
    {
    }
}
