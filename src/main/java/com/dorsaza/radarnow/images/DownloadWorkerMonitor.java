/*
 * Groups image download requests into one batch and tracks how far each has gone through the
 * ImageSupervisor pipeline. Callers add delegates and then call submit(). submit() sizes three
 * CompletionSignal counters to the batch and hands every delegate to
 * ImageSupervisor.loadFromURLAsync. The worker side reports back through the delegate callbacks,
 * which complete the submitted, executed and completed signals and may pause on the latches set by
 * holdExecution() and holdExecutionFinish(). The await methods block a caller until a stage has
 * been signalled. The completion listener hears about each task and once about the whole batch.
 */
package com.dorsaza.radarnow.images;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.MightyLog;
import com.dorsaza.radarnow.cache.CacheKey;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadWorkerMonitor
{
	private static final int THREAD_POOL_SIZE = 5;

	/**
	 * Holds only delegates that passed canDownload(). submit() sizes its signals from this list.
	 */
	List<DownloadWorkerDelegate> _delegates = new ArrayList<DownloadWorkerDelegate>(20);
	private DownloadWorkerMonitor.OnCompletionListener _onCompletionListener;
	
	/**
	 * prepareToSubmit() replaces these three with counters of the batch size, and the delegate
	 * callbacks complete them.
	 */
	private CompletionSignal _submitted = new CompletionSignal(0);
	private CompletionSignal _executed = new CompletionSignal(0);
	private CompletionSignal _completed = new CompletionSignal(0);
	/**
	 * Guards onAllTasksCompleted so it fires at most once per submission, even when several
	 * delegates finish at the same moment.
	 */
	private final AtomicBoolean _allCompletedNotified = new AtomicBoolean(false);

	/**
	 * A zero-count latch lets workers pass at once. The hold methods swap in a count of one to
	 * stop them until the matching resume call.
	 */
	private CountDownLatch _canStartExecution = new CountDownLatch(0);
	private CountDownLatch _canFinishExecution = new CountDownLatch(0);
	
	private ImageSupervisor.ImageOwner _owner; 
	private ExecutorService _executor;
	
	private boolean _isSubmitted = false;
	
	public DownloadWorkerMonitor(ImageSupervisor.ImageOwner _owner, ExecutorService _executor) 
	{
		this._owner = _owner;
		this._executor = _executor;
	}
	
	private String getThreadGroupName() {
		return "ImageSupervisor thread";
	}
	
	public DownloadWorkerDelegate add(CacheKey cacheKey, String url)
	{
		// A delegate added at this point would never reach loadFromURLAsync and would not be
		// counted in the signals already sized by submit().
		if (_isSubmitted)
			throw new RuntimeException("New workers can't be added after submission.");
		
		DownloadWorkerDelegate delegate = new DownloadWorkerDelegate(cacheKey, url, _owner);
		delegate.setExecutor(_executor);
		add(delegate);
		return delegate;
	}

	public String toString() {
		return "[" + TextUtils.join(", ", _delegates) + "]";
	}
	
	public boolean add(DownloadWorkerDelegate delegate) {
		// Rejected delegates are not kept, and the method returns false.
		if (delegate.canDownload()) {
			_delegates.add(delegate);
			delegate.setMonitor(this);
			return true;
		}
		else
			return false;
	}
	
	public int size() {
		return _delegates.size();
	}
	
	public void clear() {
		_delegates.clear();
	}

	public void prepareToSubmit() {
		_submitted = new CompletionSignal(_delegates.size());
		_executed = new CompletionSignal(_delegates.size());	
		_completed = new CompletionSignal(_delegates.size());	
		// Reset so that a fresh submission can notify its listener again.
		_allCompletedNotified.set(false);
	}

	private void notifyIfAllCompleted() {
		// compareAndSet lets only the first caller that sees the completed signal done invoke the
		// listener.
		if (_completed.isCompleted() && _onCompletionListener != null
				&& _allCompletedNotified.compareAndSet(false, true))
			_onCompletionListener.onAllTasksCompleted(this);
	}
	
	public void submit() 
	{
		// The signals must exist with the right count before any delegate is handed off, since a
		// worker may report back before this loop ends.
		prepareToSubmit();
		
		for (DownloadWorkerDelegate delegate: _delegates)
		{
			ImageSupervisor.instance().loadFromURLAsync(delegate);
		}
		
		// Set only after every delegate has been handed off. add() checks it.
		_isSubmitted = true;
	}

	public void awaitAllTasksSubmitted(int timeout) {
		MightyLog.dd("tests", ">>> Waiting for All tasks submitted: "+timeout);
		awaitSignal (_submitted, timeout);
	}

	public void awaitAllTasksExecuted(int timeout) {
		MightyLog.dd("tests",">>> Waiting for All tasks executed: "+timeout);
		awaitSignal (_executed, timeout);
	}

	public void awaitAllTasksCompleted(int timeout) {
		MightyLog.dd("tests",">>> Waiting for All tasks completed: "+timeout);
		awaitSignal (_completed, timeout);
	}

	public interface OnCompletionListener
	{
		void onTaskCompleted(DownloadWorkerMonitor monitor, DownloadWorkerDelegate task);
		void onAllTasksCompleted(DownloadWorkerMonitor monitor);
	}
	
	public void holdExecution() {
		// Must be called before workers reach onStartExecution(). A worker that already passed the
		// old latch is not stopped.
		_canStartExecution = new CountDownLatch(1);
	}

	public void resumeExecution() {
		// The count check makes repeated calls harmless.
		if (_canStartExecution.getCount() > 0)
			_canStartExecution.countDown();
	}

	public void holdExecutionFinish() {
		_canFinishExecution = new CountDownLatch(1);
	}

	public void resumeExecutionFinish() {
		if ( _canFinishExecution.getCount() > 0)
			_canFinishExecution.countDown();
	}


	public static class DownloadWorkerDelegate
	{
		private boolean _allowThumbnails;
		private CacheKey _key;
		private String _url;
		private ImageSupervisor.ImageOwner _owner;
		private ImageSupervisor.DownloadWorker _worker;
		private DownloadWorkerMonitor _monitor;
		private ExecutorService _executor;
		private boolean _priority;
		
		public DownloadWorkerDelegate(CacheKey key, String url,
				ImageSupervisor.ImageOwner owner) {
			super();
			this._key = key;
			this._url = url;
			this._owner = owner;
		}
		
		@Override
		public String toString() {
			return key().toString();
		}

		public boolean isPriority() {
			return _priority;
		}
		public void setPriority(boolean priority) {
			this._priority = priority;
		}
		
		public void setWorker(ImageSupervisor.DownloadWorker _worker) {
			this._worker = _worker;
		}
		public DownloadWorkerMonitor monitor() {
			return _monitor;
		}
		public void setMonitor(DownloadWorkerMonitor _monitor) {
			this._monitor = _monitor;
		}
		public CacheKey key() {
			return _key;
		}
		public String url() {
			return _url;
		}
		public ImageSupervisor.ImageOwner owner() {
			return _owner;
		}
		public ExecutorService executor() {
			return _executor;
		}
		public ImageSupervisor.DownloadWorker worker() {
			return _worker;
		}

		public void setExecutor(ExecutorService _executor) {
			this._executor = _executor;
		}
		
		/**
		 * Rejects keys already loaded or already downloading. It has a side effect: for an already
		 * loaded key, the owner is subscribed even though false is returned.
		 */
		public boolean canDownload()
		{
			boolean alreadyLoaded = ImageSupervisor.instance().contains(_key);
			boolean alreadyLoading = ImageSupervisor.instance().isDownloading(_key); 
			
			if (alreadyLoaded)
				ImageSupervisor.instance().subscribe(key(), owner());
			
			return !alreadyLoaded && !alreadyLoading;
		}

		public boolean isAllowThumbnails()
		{
			return _allowThumbnails;
		}
		
		public void setAllowThumbnails(boolean allowThumbnails)
		{
			_allowThumbnails = allowThumbnails;
		}
		
		public void onSubmitted() {
			_monitor._submitted.complete();
		}

		public void onStartExecution() {
			try {
				// Blocks while a hold is active. An interrupt ends the wait, and the worker
				// carries on as if resumed.
				_monitor._canStartExecution.await();
			} catch (InterruptedException e) {
			}
		}

		public void onFinishExecution() {
			// executed is counted before the finish latch, so awaitAllTasksExecuted() can return
			// while workers are still held.
			_monitor._executed.complete();
			
			try {
				_monitor._canFinishExecution.await();
			} catch (InterruptedException e) {
			}
		}
		
		public void onCompleted() {
			// The per-task listener runs on the thread that calls onCompleted(), before the
			// batch-done check.
			_monitor._completed.complete();
			
			if (monitor()._onCompletionListener != null)
				monitor()._onCompletionListener.onTaskCompleted(monitor(), this);
			
			_monitor.notifyIfAllCompleted();
		}

		public void onRejected() {
			// A rejected task completes all three stages at once so no await is left waiting on
			// it.
			_monitor._submitted.complete();
			_monitor._executed.complete();
			_monitor._completed.complete();
			_monitor.notifyIfAllCompleted();
		}

		public void onTerminatedBeforeExecution() {
			// Leaves the submitted signal unchanged, unlike onRejected().
			_monitor._executed.complete();
			_monitor._completed.complete();
			_monitor.notifyIfAllCompleted();
		}

		public boolean validate(Bitmap bitmap) {
			// Accepts every bitmap.
			return true;
		}
	}

	public void setCompletionListener(DownloadWorkerMonitor.OnCompletionListener listener) {
		_onCompletionListener = listener;
	}

	public List<DownloadWorkerDelegate> delegates() {
		return _delegates;
	}
	
	protected void awaitSignal(CompletionSignal signal, int timeout) {
		if (signal == null)
			throw new RuntimeException("Monitor should be submitted before receiving any signal.");
		
		// A timeout of zero or less waits without limit.
		if (timeout > 0)
			signal.await(timeout);
		else
			signal.await();
	}
}
