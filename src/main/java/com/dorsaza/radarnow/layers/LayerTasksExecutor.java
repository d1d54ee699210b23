/*
 * Runs map layer work on a pool of minimum-priority threads with a bounded queue, and keeps counts
 * and lists for debugging and shutdown. Submitted tasks are kept in _taskMapping, keyed by the
 * Future that the pool actually runs. The queue subclass and the beforeExecute and afterExecute
 * hooks keep the static submitted and executing counters current. AbsLayerTask lists itself in
 * _startedTasksRegistry while it runs, signals completion and posts an optional callback to the
 * main handler. shutdownNow tells each remembered Terminatable task whether it ever started.
 */
package com.dorsaza.radarnow.layers;

import android.text.TextUtils;

import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.ThisApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LayerTasksExecutor extends ThreadPoolExecutor {

    /**
     * Counts tasks in _totalSubmittedTasks as they enter through offer and leave through poll,
     * take or remove; the capacity comes from getDefaultQueueSize.
     */
    static class RadarNowBlockingQueue extends ArrayBlockingQueue<Runnable> {

        private static final long serialVersionUID = -3063745919080806208L;

        public RadarNowBlockingQueue() {
            super(getDefaultQueueSize());
        }
        
        /**
         * ThreadPoolExecutor enqueues through offer, so only accepted tasks are counted.
         */
        @Override
        public boolean offer(Runnable e) {
            boolean added = super.offer(e);
            if (added) _totalSubmittedTasks.incrementAndGet();
            return added;
        }

        @Override
        public boolean addAll(Collection<? extends Runnable> c) {
            return super.addAll(c);
        }

        @Override
        public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
            Runnable r = super.poll(timeout, unit);
            // poll returns null when an idle worker times out, so the counter changes only when a
            // task was actually taken.
            if (r != null) _totalSubmittedTasks.decrementAndGet();
            return r;
        }

        @Override
        public Runnable take() throws InterruptedException {
            Runnable r = super.take();
            _totalSubmittedTasks.decrementAndGet();
            return r;
        }

        @Override
        public Runnable remove() {
            _totalSubmittedTasks.decrementAndGet();
            return super.remove();
        }

    }

    public interface ExecutorOverflowListener {
        void onOverflow(LayerTasksExecutor ex);
    }
    
    public interface Terminatable {
        /**
         * 
         * @param beforeExecution If <code>true</code>, the task hasn't been executed
         */
        void terminate(boolean beforeExecution);
    }
    
    public static abstract class AbsLayerTask implements Runnable {
        
        private String _taskId;
        private CompletionSignal _completed = new CompletionSignal();
        private Runnable _afterFinish;
        
        public AbsLayerTask(String taskId) {
            this._taskId = taskId;
        }
        
        public CompletionSignal completed() {
            return _completed;
        }
        
        public void setAfterFinishRunnable(Runnable runnable) {
            this._afterFinish = runnable;
        }
        
        protected void onAfterFinish() {
            
        }
        
        @Override
        public void run() {
            // The id stays registered for the whole run and is removed in finally, so it leaves
            // the registry even if internalRun throws.
            StartedTaskId tid = new StartedTaskId(_taskId);
            _startedTasksRegistry.add(tid);
            try {
                internalRun();
            } finally {
                _startedTasksRegistry.remove(tid);
                // Completion is signalled before the callback, which runs later on the main
                // handler: onAfterFinish first, then the runnable from setAfterFinishRunnable.
                _completed.complete();
                if (_afterFinish != null) {
                    ThisApp.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onAfterFinish();
                            _afterFinish.run();
                        }
                    });
                }
            }
        }
        
        protected abstract void internalRun();
    }

    public static class StartedTaskId {
        private String id;

        public StartedTaskId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
        
        public static void getDebugInfo(List<String> info) {
            if (_totalExecutingTasks.intValue() <= 0 && _startedTasksRegistry.size() <= 0) return;
            List<String> tokens = new ArrayList<String>();
            // A synchronized list must be locked by hand while it is iterated; the ids are copied
            // out under that lock.
            synchronized (_startedTasksRegistry) {
                for (StartedTaskId tid : _startedTasksRegistry) {
                    tokens.add(tid.getId());
                }
            }
            info.add("Started tasks: " + _totalExecutingTasks + ", ids: " + TextUtils.join(".", tokens));
        }
    }
    
    /**
     * With a bounded queue, ThreadPoolExecutor adds threads beyond the core size only when the
     * queue is full. With these defaults, up to 10 running tasks and 100 queued tasks are accepted
     * before a submit is rejected, and extra threads exit after 10 idle seconds.
     */
    static final int CORE_POOL_SIZE = 5;
    static final int MAX_POOL_SIZE = 10;
    static final int QUEUE_SIZE = 100;
    public static final AtomicInteger _totalExecutingTasks = new AtomicInteger();
    public static final AtomicInteger _totalSubmittedTasks = new AtomicInteger();
    
    private static ThreadFactory _threadFactory = new ThreadFactory() {
        private final AtomicInteger _threadId = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named th#0, th#1 and so on, in creation order.
            Thread th = new Thread(r, "th#" + _threadId.getAndIncrement());
            th.setPriority(Thread.MIN_PRIORITY);
            return th;
        }
        
    };
    
    public static List<StartedTaskId> _startedTasksRegistry = Collections.synchronizedList(new ArrayList<StartedTaskId>());
    
    public LayerTasksExecutor() {
        super(getDefaultCorePoolSize(), getDefaultMaxPoolSize(), 10, TimeUnit.SECONDS, new RadarNowBlockingQueue(), _threadFactory);
    }
    
    public Set<Runnable> tasks() {
        Set<Runnable> result = new HashSet<Runnable>();
        synchronized(_taskMapping) {
            for (Runnable r : _taskMapping.values()) {
                result.add(r);
            }
            return result;
        }
    }
    
    protected static int getDefaultCorePoolSize() {
        // The constants are passed as defaults to a settings lookup: index 0 for the core size, 1
        // for the max size and 2 for the queue size.
        int poolSize = SettingsWrapperRadarNow.debugGetPoolSize(0, CORE_POOL_SIZE);
        return poolSize;
    }
    
    protected static int getDefaultMaxPoolSize() {
        int poolSize = SettingsWrapperRadarNow.debugGetPoolSize(1, MAX_POOL_SIZE);
        return poolSize;
    }
    
    protected static int getDefaultQueueSize() {
        int poolSize = SettingsWrapperRadarNow.debugGetPoolSize(2, QUEUE_SIZE);
        return poolSize;
    }
    
    protected Set<Runnable> _executing = new HashSet<Runnable>();
    
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        synchronized(_executing) {
            _executing.add(r);
        }
        _totalExecutingTasks.incrementAndGet();
        t.setPriority(Thread.MIN_PRIORITY);
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        synchronized(_executing) {
            _executing.remove(r);
        }
        synchronized (_taskMapping) {
            _taskMapping.remove(r);
        }
        _totalExecutingTasks.decrementAndGet();
        super.afterExecute(r, t);
    }
    
    Map<Future<?>, Runnable> _taskMapping = new HashMap<Future<?>, Runnable>();
    
    @Override
    public Future<?> submit(Runnable task) {
        Future<?> result = null;
        if (isShutdown()) {
            MightyLog.i("ERROR: The executor has been shut down.");
        } else {
            // The entry is written under the same lock afterExecute takes, so a task that finishes
            // before put runs waits for its entry and still removes it.
            synchronized (_taskMapping) {
                try {
                    result = super.submit(task);
                } catch (Exception e) {
                    if (_overflowListener != null) {
                        _overflowListener.onOverflow(this);
                    }
                    MightyLog.i("ERROR: Queue overflow! " + e.getMessage());
                    return result;
                }
                _taskMapping.put(result, task);
            }
        } 
        return result;
    }
    
    public int getSubmittedCount() {
        synchronized(_taskMapping) {
            return _taskMapping.size();
        }
    }
    
    @Override
    public List<Runnable> shutdownNow() {
        
        List<Runnable> neverExecutedTasks = super.shutdownNow();
        
        synchronized (_taskMapping) {
            
            MightyLog.d("tests", "Terminating tasks. Executing: " + _executing.size() + ", submitted: " + getSubmittedCount() + ", never executed: " + neverExecutedTasks.size());
            
            for (Map.Entry<Future<?>, Runnable> e : _taskMapping.entrySet()) {
                Future<?> fr = e.getKey();
                Runnable r = e.getValue();
                // super.shutdownNow returns the FutureTasks that were still queued, so contains on
                // the map key tells whether a task never started; each task then gets
                // terminate(true) or terminate(false).
                terminateRunnable(r, neverExecutedTasks.contains(fr));
            }
            
            _taskMapping.clear();
        }
        
        return neverExecutedTasks;
    }
    
    private void terminateRunnable(Runnable r, boolean beforeExecution) {
        if (r instanceof Terminatable) {
            ((Terminatable) r).terminate(beforeExecution);
        }
    }
    
    public boolean isMemoryLeak() {
        // True while any submitted task is still mapped or any task is executing; it reads both
        // without taking their locks.
        return _taskMapping.size() > 0 || _executing.size() > 0;
    }
    
    private ExecutorOverflowListener _overflowListener;
    
    public void setOverflowListener(ExecutorOverflowListener listener) {
        this._overflowListener = listener;
    }

    public int size() {
        return this._executing.size();
    }

}
