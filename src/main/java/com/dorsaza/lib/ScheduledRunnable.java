/*
 * Runs a task about once per interval on the app's main handler and reschedules itself after each
 * run. Pending instances are tracked in a static set so that cancelAll can stop them all.
 */
package com.dorsaza.lib;

import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class ScheduledRunnable implements Runnable {

    public static final Set<ScheduledRunnable> _activeRunnables = new HashSet<ScheduledRunnable>();
    
    protected long lastRun = 0;

    public long getLastRun() {
        return lastRun;
    }

    public void setLastRun(long lastRun) {
        this.lastRun = lastRun;
    }

    public static void cancelAll() {
        // Iterate over a copy, since cancel() removes from the set
        for (ScheduledRunnable r : new ArrayList<ScheduledRunnable>(_activeRunnables)) {
            r.cancel();
        }
    }

    public void cancel() {
        ThisApp.handler().removeCallbacks(this);
        _activeRunnables.remove(this);
    }    
    
    public static void onExit() {
        cancelAll();
    }    

    @Override    
    public final void run() {
        // Example with the default one-hour interval: a last run 1,000,000 ms ago gives delta
        // 1,000,000, so the task is skipped and reposted for the remaining 2,600,000 ms. A last
        // run of 0, or one over an hour ago, runs the task and reposts for a full hour.
        long lr = getLastRun();

        long delta = Math.abs(lr - System.currentTimeMillis());

        if (lr <= 0 || (delta > interval())) {
            setLastRun(System.currentTimeMillis());

            internalRun();

            delta = 0;
        }
        
        // Removes any already-queued copy so that only one post stays pending.
        cancel();

        if (TestHelper.isInTests()) {
            return;
        }
        
        ThisApp.handler().postDelayed(this, interval() - delta);        
        
        _activeRunnables.add(this);
    }

    public abstract void internalRun();

    public long interval() {
        return 3600000L;
    }

}
