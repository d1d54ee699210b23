/*
 * One shared int array is handed out under a single-permit semaphore, so only one caller uses it
 * at a time. lock grows the array to at least minSize and cancels any pending drop. release
 * returns the permit and schedules the array to be dropped after ten seconds without use. The drop
 * runs in the background and is skipped if someone holds the lock at that moment.
 */
package com.dorsaza.radarnow.api.networking;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PixelBuffer {
    private static PixelBuffer mInstance = new PixelBuffer();
    public static PixelBuffer instance() {
        return mInstance;
    }


    private Semaphore mLock = new Semaphore(1);
    private int[] buffer;


    /**
     * Blocks until the buffer is free; the array may be longer than minSize and keeps its old
     * contents. If interrupted, it returns null without holding the permit.
     */
    public int[] lock(int minSize) {
        try {
            mLock.acquire();
            ThisApp.handler().removeCallbacks(doReleasePixelBuffer);
            if (buffer == null || buffer.length < minSize) {
                buffer = new int[minSize];
            }
            return buffer;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void release() {
        // Reposting replaces any earlier scheduled drop, so the ten seconds count from the last
        // release.
        ThisApp.handler().postDelayedAndRemoveExisting(doReleasePixelBuffer, TimeUnit.SECONDS.toMillis(10));
        mLock.release();
    }


    protected Runnable doReleasePixelBuffer = new Runnable() {
         public void run() {
             ThisApp.instance().inBackground(new Runnable() {
                 @Override
                 public void run() {
                     // tryAcquire instead of acquire: when a caller holds the buffer, the drop is
                     // abandoned rather than waited for.
                     if (!mLock.tryAcquire()) {
                         return;
                     }
                     try {
                         buffer = null;
                         MightyLog.i("Release pixel buffer");
                     } finally {
                         mLock.release();
                     }
                 }
             });
        }
    };

}
