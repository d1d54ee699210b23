/*
 * Owns the bitmaps of one buffer through the image-owner base, together with the executor that
 * runs its layer tasks. The keys of queued download workers are read back from the executor's task
 * list. Shutdown releases the bitmaps, stops the executor and installs a fresh one, while the flag
 * keeps isShutdown true.
 */
package com.dorsaza.radarnow.layers;

import com.fentavik.lib.ThisApp;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.images.ImageSupervisor;

import java.util.HashSet;
import java.util.Set;

public class TileBuffer extends ImageSupervisor.AbsImageOwner {
  private boolean _isShutdown = false;

  public static TileBuffer create() {
    TileBuffer result = new TileBuffer();
    return result;
  }

  protected LayerTasksExecutor _tasksExecutor = new LayerTasksExecutor(); 
  public LayerTasksExecutor executor() { return _tasksExecutor; }
  public boolean isShutdown() { return _isShutdown || _tasksExecutor.isShutdown(); }
  public int getExecutorSize() { return _tasksExecutor.size(); }
  public int getActiveTaskCount() { return _tasksExecutor.getActiveCount(); }

  public Set<CacheKey> downloadingKeys() {
    Set<CacheKey> result = new HashSet<CacheKey>();
    for (Runnable r : executor().tasks()) {
      if (r instanceof ImageSupervisor.DownloadWorker) {
        result.add((CacheKey)((ImageSupervisor.DownloadWorker) r).key());
      }
    }
    return result;
  }

  ////////////////////////////////////////////////////////////////////
  // Buffer life cycle: release and shutdown

  public void shutdown() {
    _isShutdown = true;
    releaseBitmaps();
    _tasksExecutor.shutdownNow();
    _tasksExecutor = new LayerTasksExecutor();
  }

  ////////////////////////////////////////////////////////////////////
  // Executor

  public void submit(final Runnable r) {
    // The executor field is read only when the posted runnable runs, so a task posted before
    // shutdown goes to the replacement executor.
    ThisApp.handler().post(new Runnable() {
      @Override
      public void run() {
        _tasksExecutor.submit(r);
      }
    });
  }
}
