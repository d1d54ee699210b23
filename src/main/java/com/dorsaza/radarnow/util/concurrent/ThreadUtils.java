package com.dorsaza.radarnow.util.concurrent;

import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Various utilities to handle error-prone main thread threading issues.
 * HowTo: Invoke ThreadUtils.shouldBeUIThread() on entry point of methods that must run on the UI thread.
 *        Risky methods asserts that they are not called from ui thread by checking for ThreadUtils.shouldBeBackgroundThread().
 */

public class ThreadUtils {
	private static Set<Thread> sUiThreads = new HashSet<Thread>();

	/**
	 * Check if current thread is UI thread.
	 * @return True if it is ui thread
	 */
	public static boolean isUiThread(){
        // A thread registered by resetThreadForTests counts as UI even without the main looper, so
        // tests can pass shouldBeUIThread.
        return Looper.myLooper() == Looper.getMainLooper() || sUiThreads.contains(Thread.currentThread());
    }

    /**
	 * Throws exception if current thread is not UI thread.
     */
	public static void shouldBeUIThread(){
		if(!isUiThread()){
			throw new RuntimeException("This should be called from UI thread only.");
		}
	}

	/**
	 * Throws exception if current thread is UI thread.
     */
	public static void shouldBeBackgroundThread(){
		// Also fails on a thread registered for tests.
		if(isUiThread()){
			throw new RuntimeException("This should NOT be called from UI thread.");
		}
	}

	/**
	 * Used for testing
	 */
	public static void resetThreadForTests(){
		// Clearing first leaves the calling thread as the only registered one.
		sUiThreads.clear();
		sUiThreads.add(Thread.currentThread());
	}

}
