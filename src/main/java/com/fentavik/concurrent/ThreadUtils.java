/*
 * Decides whether the calling thread counts as a UI thread, and throws a RuntimeException when a
 * caller runs on the wrong kind of thread.
 */
package com.fentavik.concurrent;

import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class ThreadUtils {

    // Extra threads treated as UI threads, e.g. the test runner thread
    private static Set<Thread> sUiThreads = new HashSet<>();

    public static boolean isUiThread(){
        // Returns true on the main looper's thread or on any thread that resetThreadForTests
        // registered.
        return Looper.myLooper() == Looper.getMainLooper() || sUiThreads.contains(Thread.currentThread());
    }

    public static void shouldBeUIThread(){
        if(!isUiThread()){
            throw new RuntimeException("This should be called from UI thread only.");
        }
    }

    public static void shouldBeBackgroundThread(){
        if(isUiThread()){
            throw new RuntimeException("This should NOT be called from UI thread.");
        }
    }

    public static void resetThreadForTests() {
        // Clearing first leaves the calling thread as the only extra UI thread.
        sUiThreads.clear();
        sUiThreads.add(Thread.currentThread());
    }
}
