package com.fentavik.lib;

/**
 * Thread that ensures prior to running the operations on thread it registers crash handler for "this" thread.
 */
public class SafeThread extends Thread
{
    /**
     * Basic constructor. Just acts like SafeThread has no constructor.
     */
    public SafeThread()
    {
    }

    /**
     * Constructor for SafeThread that accepts Runnable.
     *
     * @param target The Runnable to launch in this SafeThread.
     */
    public SafeThread(Runnable target)
    {
        super(target);
    }

    /**
     * Overridden running of the SafeThread.
     */
    @Override
    public void run()
    {
        MightyUncaughtExceptionHandler.registerUncaughtExceptionHandler();

        super.run();
    }

}
