/*
 * Checks that acquiring and releasing a Semaphore around each of 10000 string appends costs at
 * most twice the time of the same appends without it.
 */
package com.dorsaza.radarnow.api.networking;

import com.fentavik.lib.Timing;

import java.util.concurrent.Semaphore;

import junit.framework.TestCase;

public class SemaphorePerformanceTestCase extends TestCase {
    public void testSemaphorePerformanceShouldBeQuick() throws InterruptedException {
        Timing t1 = new Timing();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < 10000; i++) {
            buf.append("-");
        }
        long timing1 = t1.duration();

        Timing t2 = new Timing();
        // With 10000 permits and a release after every acquire, acquire never blocks.
        Semaphore s = new Semaphore(10000);
        buf = new StringBuffer();
        for (int i = 0; i < 10000; i++) {
            s.acquire();
            buf.append("-");
            s.release();
        }
        long timing2 = t2.duration();

        // E.g. a plain loop timed at 3 lets the guarded loop take up to 6.
        assertTrue(timing2 + " vs. " + timing1, timing2 <= 2 * timing1);
    }
}
