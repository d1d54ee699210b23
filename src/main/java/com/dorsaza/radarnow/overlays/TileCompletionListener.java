/*
 * Handles download completions for one RNFullViewTileProvider. Each finished tile's bitmap is
 * taken from ImageSupervisor by the task's key, wrapped and cached. When all tasks are done, the
 * map view is redrawn and the provider's downloadMonitor is cleared, which lets hasPendingTasks
 * and checkHasAllNeededTiles go ahead again.
 */
package com.dorsaza.radarnow.overlays;

import com.fentavik.lib.MightyLog;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.images.TrackableDrawable;

import org.osmdroid.tileprovider.MapTile;

class TileCompletionListener implements DownloadWorkerMonitor.OnCompletionListener {
    final RNFullViewTileProvider provider;
    /**
     * Starts at 1 and numbers the per-tile log lines in completion order.
     */
    int counter;
    
    TileCompletionListener (RNFullViewTileProvider provider) {
        this.provider = provider;
        this.counter = 1;
    }

    @Override
    public void onTaskCompleted(DownloadWorkerMonitor worker, DownloadWorkerMonitor.DownloadWorkerDelegate delegate) {
        // Each task key must be a ShortCacheKey; any other key type makes this cast throw.
        CacheKey.ShortCacheKey key = (CacheKey.ShortCacheKey)delegate.key();
        MapTile tile = key.tile();
        TrackableDrawable drawable = new TrackableDrawable(ImageSupervisor.instance().getBitmap(key), provider.getTileSource().name());
        provider.getTileCache().putTile(tile, drawable);
        MightyLog.i(String.format("FullView: finished loading tile %d (%s) for %s", this.counter++, tile.toString(), provider.utc()));
    }

    @Override
    public void onAllTasksCompleted(DownloadWorkerMonitor worker) {
        MightyLog.i(String.format("FullView: finished loading all tiles for %s in "+provider.downloadMonitorTiming, 
                provider.utc()));
        // postInvalidate may be called from any thread; _mapView is the view last passed to
        // checkHasAllNeededTiles.
        provider._mapView.postInvalidate();
        provider.downloadMonitor = null;
    }
}
