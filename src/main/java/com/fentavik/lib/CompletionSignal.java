/*
 * Wraps a CountDownLatch so threads can wait until complete() has been called the given number of
 * times. startIfCompleted swaps in a fresh one-count latch so the signal can be reused.
 */
package com.fentavik.lib;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CompletionSignal
{
    private CountDownLatch _completed;

    public CompletionSignal(){
        this(1);
    }

    public CompletionSignal(int counters){
        _completed = new CountDownLatch(counters);
    } 

    public boolean isCompleted(){
        long v = _completed.getCount();
        return v<=0;
    }

    /**
     * Counting down past zero never happens, so the count bottoms out at zero.
     */
    public void complete(){
        if (!isCompleted()){
            _completed.countDown();
        }
    }

    /**
     * Returns false when interrupted and logs the stack trace.
     */
    public boolean await(){
        try{
            _completed.await();
            return true;
        }catch (InterruptedException e) {
            MightyLog.i("WARNING: CompletionSignal.interrupted 1: " + GenericUtils.getStacktrace(e));
            return false;
        }
    }

    /**
     * Returns nothing on timeout, so callers check isCompleted afterward.
     */
    public void await(long sec)
    {
        try {
            _completed.await(sec, TimeUnit.SECONDS);
        }catch (InterruptedException e) {
            MightyLog.i("WARNING: CompletionSignal.interrupted 2: " + GenericUtils.getStacktrace(e));
        }
    }

    /**
     * The new latch always has a count of one, whatever count the object was first built with.
     */
    public void startIfCompleted(){
        if (isCompleted()){
            _completed = new CountDownLatch(1);
        }
    }
}
