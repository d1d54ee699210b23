/*
 * Base for map layers drawn as a grid of tiles, whose URLs and cache keys come from subclasses.
 * Drawing hands the canvas to TiledLayerIterator.LayerDrawer for the given zoom and then calls the
 * onAfterDraw hook. The two wait methods start downloads for a given rect and zoom, and they block
 * the calling thread until the layer signals that loading is done.
 */
package com.dorsaza.radarnow.layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.images.SDCardCache;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsTiledLayer extends AbsMapLayer {

    protected Bitmap downloadInProgressBitmap() {
        return ImageSupervisor.instance().getBitmapFromResources(R.drawable.downloading, this);
    }

    protected Bitmap outOfScopeBitmap() {
        return ImageSupervisor.instance().getBitmapFromResources(R.drawable.out_of_scope, this);
    }
    
    protected Bitmap _outOfScopeTile;
    
    @Override
    public void onDraw(View v, Canvas canvas, int zoom) {
        super.onDraw(v, canvas, zoom);
        TiledLayerIterator.LayerDrawer drawer = new TiledLayerIterator.LayerDrawer(this, canvas);
        drawer.processAll(zoom);
        onAfterDraw(zoom);
    }
    
    protected void onAfterDraw(int zoom) {
        
    }
    

    public void startRefreshAndWaitForDownload(Rect testRect, int zoom) {
        
        // Waits first for the refresh task's completion signal, then a fixed 500 ms, and only then
        // for the layer's load signal.
        setEffectiveViewRect(testRect, zoom);
        @SuppressWarnings("rawtypes")
        AbsRefreshMapTask refresh = startRefreshThread();
        refresh.completed().await();
        
        SystemClock.sleep(500);
        
        this.awaitLoadSignal();
    }
    
    public int effectiveZoom() {
        return _effectiveZoom;
    }

    public void submitAndWaitForDownload(Rect visibleRect, int zoom) {
        // Sets the rect and zoom directly and submits downloads without starting a refresh task,
        // unlike startRefreshAndWaitForDownload.
        _effectiveViewRect = visibleRect;
        _effectiveZoom = zoom;
        submitDownloads();
        awaitLoadSignal();
    }
    
    public List<AbsTiledLayer> getLayers() {
        List<AbsTiledLayer> result = new ArrayList<AbsTiledLayer>();
        populateLayers(result);
        return result;
    }
    
    /**
     * A single layer lists only itself; layers that combine others can add more to dest.
     */
    protected void populateLayers(List<AbsTiledLayer> dest) {
        dest.add(this);
    }

    public boolean isBaseLayer() {
        return false;
    }
    
    public abstract String getTileURL(int tileX, int tileY, int zoom);
    
    public abstract SDCardCache.CacheKey getTileKey(int tileX, int tileY, int zoom);
    
    protected abstract int getLayerOpacity();


}
