/*
 * Handler subclass that, when trackRunnables is on, remembers each posted callback weakly in a
 * shared set, and under TestHelper may run a callback at once on the calling thread instead of
 * queuing it.
 */
package com.fentavik.lib;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MightyHandler extends Handler {

    static public boolean trackRunnables = false;

    static public Set<WeakReference<Runnable>> currentRunnables = new HashSet<WeakReference<Runnable>>();
    
    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        if (trackRunnables) {
            Runnable callback = msg.getCallback();
            if (callback != null) {
                synchronized (currentRunnables) {
                    // Cleared references are pruned on each post so the set does not keep growing
                    // with dead entries.
                    for (Iterator<WeakReference<Runnable>> it = currentRunnables.iterator(); it.hasNext(); ) {
                        if (it.next().get() == null) it.remove();
                    }
                    currentRunnables.add(new WeakReference<Runnable>(callback));
                }
            }
        }
        
        
        if (!TestHelper.isInTests()) return super.sendMessageAtTime(msg, uptimeMillis);
        // Only runnables are run inline, and only when TestHelper asks for it; plain messages are
        // always queued.
        if (msg.getCallback() != null && TestHelper.isCallPostOnCurrentThread()) {
            msg.getCallback().run();
            return true;
        }
        return super.sendMessageAtTime(msg, uptimeMillis);
    }


    public void postDelayedAndRemoveExisting(Runnable runnable, long delay) {
        // Removing first leaves a single pending run at the new delay instead of two.
        removeCallbacks(runnable);
        postDelayed(runnable, delay);
    }
}
