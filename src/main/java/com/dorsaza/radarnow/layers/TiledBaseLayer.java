/*
 * Base map layer that also owns the radar frame layers and a top layer, and orders them for
 * drawing and downloading. A refresh task reads a comma-separated list of UTC tokens from the
 * server. It then rebuilds _radars to match that list, reusing, creating or releasing frame
 * layers, and keeps the current frame selected by its token. Download scheduling walks getLayers()
 * in order and fills the monitor from the first layer that still needs tiles. A view change clears
 * every layer's loaded flag and reposts scheduling. Playback advances only between frames that are
 * fully loaded.
 */
package com.dorsaza.radarnow.layers;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.Timing;
import com.fentavik.lib.URLStream;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radarnow.MapRoute;
import com.dorsaza.radarnow.RegistrationManager;
import com.dorsaza.radarnow.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.images.DownloadWorkerMonitor;
import com.dorsaza.radarnow.images.SDCardCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class TiledBaseLayer extends AbsTiledLayer {
  /**
   * Maps UTC token to frame layer in insertion order; a token's position in this order is the
   * frame index used by get/setCurrentRadarLayerIndex. Access is guarded by synchronizing on the
   * map itself.
   */
  private LinkedHashMap<String, RadarLayer> _radars = new LinkedHashMap<String, RadarLayer>();
  private TopLayer _topLayer = new TopLayer();

  @Override
  public String getName() {
    return "Full View #" + id();
  }

  @Override
  public boolean isBaseLayer() {
    return true;
  }

  @Override
  public SDCardCache.CacheKey getTileKey(int x, int y, int z) {
    // The key has no frame token, so one cached base tile serves every radar frame.
    return new SDCardCache.LongCacheKey("x" + x + "_y" + y + "_z" + z);
  }

  @Override
  public String getTileURL(int x, int y, int z) {
    String filename = String.format("http://sc%d.weather-tiles.example/tiles/map.pl?L=B&Z=%d&X=%d&Y=%d&rid=%s&sid=%s", 
      RadarNowApp.balancerId(), z, x, y, RegistrationManager.registrationId(), RegistrationManager.getSessionId());
    return filename ;
  }

  @Override
  public void getDebugInfo(List<String> info) {
    // Executor task debug info first, then this layer's own, then one block per radar frame in
    // index order.
    LayerTasksExecutor.StartedTaskId.getDebugInfo(info);
    super.getDebugInfo(info);
    synchronized (_radars) {
      for (RadarLayer r : _radars.values()) {
        r.getDebugInfo(info);
      }
    }
  }

  @Override
  public boolean isAutoplay() {
    return SettingsWrapperRadarNow.isAutoplayFullView();
  }

  @Override
  public void setPlayback(boolean value) {
    SettingsWrapperRadarNow.setAutoplayFullView(value);
    // Turning playback on reposts download scheduling; in debug mode, turning it off also stops
    // further scheduling.
    if (value) {
      postSubmitDownloads(null);
    }
    if (SettingsWrapperRadarNow.isDebug()) {
      this.setNoMoreSchedule(!value);
    }
  }

  @Override
  protected int getLayerOpacity() { 
    return SettingsWrapperRadarNow.getBaseOpacity(); 
  }
  
  @Override
  public void setEffectiveViewRect(Rect newViewRect, int zoom) {
    // Every layer's loaded flag is cleared because none has been checked against the new rect; the
    // loop skips this layer since super already applied the rect to it.
    super.setEffectiveViewRect(newViewRect, zoom);
    setFullyLoadedAll(false);
    for (AbsTiledLayer l : getLayers()) {
      if (l != this) {
        l.setEffectiveViewRect(newViewRect, zoom);
      }
    }
    postSubmitDownloads(null);
  }

  public void setFullyLoadedAll(boolean value) {
    for (AbsTiledLayer layer : getLayers()) {
      if (layer == this) {
        // For this layer, the inherited setter is called directly.
        super.setFullyLoaded(value);
      } else {
        layer.setFullyLoaded(value);
      }
    }
  }

  @Override
  protected void populateLayers(List<AbsTiledLayer> layers) {
    super.populateLayers(layers);
    layers.add(_topLayer);

    List<AbsTiledLayer> radars;
    synchronized (_radars) {
      radars = new ArrayList<AbsTiledLayer>(_radars.values());
    }
    AbsTiledLayer currentLayer = getCurrentRadarLayer();
    if (currentLayer != null) {
      layers.add(currentLayer);
    }
    Collections.reverse(radars);
    for (AbsTiledLayer layer : radars) {
      // Skips the current frame, which was already added ahead of the others.
      if (!layers.contains(layer)) {
        layers.add(layer);
      }
    }
  }

  @Override
  public void onDraw(View view, Canvas canvas, int zoomLevel) {
    // Paint order: base tiles, current radar frame, favorites, stations, top layer, temperature
    // map, and the demo route last when travel emulation is on.
    super.onDraw(view, canvas, zoomLevel);
    RadarLayer layer = getCurrentRadarLayer();
    if (layer != null) {
      layer.onDraw(view, canvas, zoomLevel);
    }
    drawFavorites(canvas);
    drawRadarStations(canvas, zoomLevel);
    _topLayer.onDraw(view, canvas, zoomLevel);
    drawTemperatureMap(canvas, zoomLevel);
    if (SettingsWrapperRadarNow.isTravelEmulation()) {
      MapRoute mr = new MapRoute(coordinator());
      mr.readDemoRoute();
      drawRoute(canvas, mr);
    }
  }

  @Override
  public boolean isShowRadarStations(int zoomLevel) {
    // Stations are shown only when the inherited check passes and the zoom is at least 7.
    return super.isShowRadarStations(zoomLevel) && zoomLevel >= 7;
  }

  @Override
  public void releaseBuffers(boolean shutdown) {
    super.releaseBuffers(shutdown);
    // Drops the downloader reference before the top layer and every radar frame release their
    // buffers with the same shutdown flag.
    _currentDownloader = null;
    _topLayer.releaseBuffers(shutdown);
    synchronized (_radars) {
      if (_radars != null) {
        for (RadarLayer r : _radars.values()) {
          r.releaseBuffers(shutdown);
        }
      }
    }
  }

  @Override
  public AbsMapLayer.AbsRefreshMapTask newRefreshThread() {
    // The refresh task's save step does nothing here; its results are applied directly by
    // processRadarIndex.
    return new LoadRadarIndexTask() {
      @Override
      protected void onSaveRefreshResults() {
      }
    };
  }

  @Override
  protected int getDelayBeforePostSubmitDownload(DownloadWorkerMonitor m) {
    // When exactly one frame is fully loaded and this call follows a finished batch (m non-null),
    // scheduling waits 2000 ms during full-view playback or 5000 ms otherwise; during tests and in
    // every other case the inherited delay applies.
    int fullyLoadedRadars = getFullyLoadedRadarsCount();
    boolean afterLoadedFrame = m != null;
    if (fullyLoadedRadars == 1 && afterLoadedFrame && !TestHelper.isInTests()) {
      int wait; 
      if (SettingsWrapperRadarNow.isFullViewPlayback()) {
        wait = 2000;
      } else {
        wait = 5000;
      }
      MightyLog.i(this.getName() + ": One radar frame has loaded, hold off for " + wait + " ms");
      return wait;
    } else {
      return super.getDelayBeforePostSubmitDownload(m);
    }
  }

  private int getFullyLoadedRadarsCount() {
    int result = 0;
    for (AbsTiledLayer layer : getLayers()) {
      if ((layer instanceof RadarLayer) && layer.isFullyLoaded()) {
        result++;
      }
    }
    return result;
  }

  @Override
  protected void onRefreshThreadCompleted() {
    this.setFullyLoadedAll(false);
    super.onRefreshThreadCompleted();
  }

  @Override
  public String status() {
    int countBitmaps = 0;
    for (AbsTiledLayer layer : getLayers()) {
      countBitmaps += layer.getBufferSize();
    }
    return String.format("%d layers and %d bitmaps.", getLayers().size(), countBitmaps);
  }

  abstract class LoadRadarIndexTask extends AbsMapLayer.AbsRefreshMapTask {
    public LoadRadarIndexTask() {
      super("i");
    }

    @Override
    protected void internalRun() {
      String response = null;
      Timing t = new Timing();
      MightyLog.i(getName() + ": Start loading radar index for Full view.");
      // Up to ten attempts. A response longer than five characters counts as valid; after each
      // failure the balancer refreshes its diagnostics and the URL is rebuilt on the next pass.
      for (int i = 0; i < 10; i++) {
        String indexUrl = String.format("http://ts%d.weather-tiles.example/getutc.pl", RadarNowApp.balancerId());
        response = URLStream.readURLAsString(indexUrl);
        t.checkpoint();
        MightyLog.i(getName() + ": Read radar index attempt #" + (i + 1) + ": " + response + "url: " + indexUrl + ", " + t + " ms");
        if (response != null && response.length() > 5) {
          break;
        }
        RadarNowApp.balancer().refreshDiagnostics(false);
      }

      // If every attempt fails, the existing frames are left unchanged.
      if (response != null && response.length() > 5) {
        processRadarIndex(response);
      }
    }

    protected void processRadarIndex(String newRadarIndex) {
      List<String> tokens = new ArrayList<String>();
      for (String s : newRadarIndex.split(",")) {
        tokens.add(s.trim());
      }
      // Keeps only the newest tokens at the end of the list. Example: a limit of 3 with a,b,c,d,e
      // leaves c,d,e; a limit of zero or less keeps all of them.
      if (SettingsWrapperRadarNow.maxFramesInFullView() > 0) {
        while (tokens.size() > SettingsWrapperRadarNow.maxFramesInFullView()) {
          tokens.remove(0);
        }
      }

      synchronized (_radars) {
        // The token is read before the map is reordered, so the selection can follow the frame
        // rather than its old index.
        String currentToken = getCurrentRadarLayerToken();
        for (String token : tokens) {
          RadarLayer t;
          // Removing and re-adding moves a reused layer to the end of the LinkedHashMap. After
          // this loop and the expiry pass, the map order matches the token order.
          if (_radars.containsKey(token)) {
            t = _radars.get(token);
            _radars.remove(token);
          } else {
            t = new RadarLayer(token);
            // Only new layers need the view; reused ones keep theirs.
            t.setView(_view);
          }
          addRadarLayer(token, t);
        }

        ArrayList<String> expiredLayers = new ArrayList<String>(); 
        ArrayList<String> currentLayers = new ArrayList<String>(tokens); 
        for (String t : _radars.keySet()) {
          if (!currentLayers.contains(t)) {
            expiredLayers.add(t);
          }
        }

        // Frames missing from the new list are shut down and dropped.
        for (String t : expiredLayers) {
          RadarLayer l = _radars.get(t);
          l.releaseBuffers(true);
          _radars.remove(t);
          MightyLog.i(getName() + ": Releasing memory for layer: " + l.getName());
        }

        ArrayList<String> radarTokens = new ArrayList<String>(_radars.keySet());
        // A surviving current frame stays selected at its new position; otherwise the last frame
        // is selected, which is index -1 when the map is empty.
        if (radarTokens.contains(currentToken)) {
          setCurrentRadarLayerIndex(radarTokens.indexOf(currentToken));
        } else {
          setCurrentRadarLayerIndex(_radars.size() - 1);
        }
      }

      // Without autoplay, gotoLastChildLayer runs after the index above has already been set.
      if (!isAutoplay()) {
        gotoLastChildLayer();
      }

      notifyLayerUpdate();
      invalidateView();
    }
  }

  @Override
  public final void getDownloadWorkers(DownloadWorkerMonitor m) {
    MightyLog.d("tests", ">>> Scheduling download for " + this.getName() + ", total layers: " + this.getLayers().size());
    super.getDownloadWorkers(m);

    for (AbsTiledLayer layer : getLayers()) {
      if (layer.isFullyLoaded() || !addWorkersForLayer(m, layer)) {
        // Nothing left to download for this layer, try the next one
      } else {
        break;
      }
    }
  }

  private boolean addWorkersForLayer(DownloadWorkerMonitor m, AbsTiledLayer layer) {
    TiledLayerIterator.LayerDownloadScheduler s = new TiledLayerIterator.LayerDownloadScheduler(layer, _effectiveViewRect, m);
    s.run();

    // This tests the monitor's total size, so workers already added by the inherited call also
    // make this return true.
    if (m.size() <= 0) {
      layer.setFullyLoaded(true);
      return false;
    } else {
      return true;
    }
  }

  ////////////////////////////////////////////////////////////////////
  // RadarLayers navigation

  @Override
  public int getRadarLayerCount() {
    // Reports 1 when there is no map.
    return _radars != null ? _radars.size() : 1;
  }

  @Override
  public String getCurrentRadarLayerToken() {
    return _radars == null ? "" : getRadarLayerToken(getCurrentRadarLayerIndex());
  }

  public String getRadarLayerToken(int layerIndex) {
    if (_radars == null) {
      return "";
    } else {
      synchronized (_radars) {
        ArrayList<String> tokens = new ArrayList<String>(_radars.keySet());
        // An index out of range gives the empty token.
        return layerIndex >= 0 && layerIndex < tokens.size() ? tokens.get(layerIndex) : "";
      }
    }
  }

  @Override
  public String getCurrentRadarLayerTitle() {
    if (_radars == null) {
      return "";
    } else {
      String token = getCurrentRadarLayerToken();
      return GenericUtils.convertUTC2LocalTime(token);
    }
  }

  public RadarLayer getCurrentRadarLayer() {
    return getRadarLayer(getCurrentRadarLayerIndex());
  }

  public RadarLayer getRadarLayer(int layerIndex) {
    synchronized (_radars) {
      String currentLayerToken = getRadarLayerToken(layerIndex);
      // Returns null whenever the token for the index is not a key in the map.
      return _radars != null && _radars.containsKey(currentLayerToken) ? _radars.get(currentLayerToken) : null;
    }
  }

  public void addRadarLayer(String token, RadarLayer t) {
    _radars.put(token, t);
    t.setEffectiveViewRect(_effectiveViewRect, _effectiveZoom);
  }

  public int getNextLayerIndex() {
    return getNextLayerIndex(getCurrentRadarLayerIndex());
  }

  public int getNextLayerIndex(int from) {
    int newIndex = from;
    // Wraps around. With 4 frames, 3 gives 0 and 1 gives 2; with an empty map, size - 1 is -1, so
    // any index gives 0.
    if (newIndex >= _radars.size() - 1) {
      newIndex = 0;
    } else {
      newIndex = newIndex + 1;
    }
    return newIndex;
  }
  
  public int getNextFullyLoadedLayerIndex() {
    int result = getCurrentRadarLayerIndex();
    
    int candidateIndex = getNextLayerIndex();
    // Checks size candidates starting at the next frame and wrapping, so the last candidate is the
    // current frame itself. If no frame is loaded, the current index is returned. Example: 3
    // frames, current 0, only frame 0 loaded: checks 1, 2, 0 and returns 0.
    for (int i = 0; i < _radars.size(); i++) {
      RadarLayer candidateLayer = getRadarLayer(candidateIndex);
      if (candidateLayer != null && candidateLayer.isFullyLoaded()) {
        result = candidateIndex; 
        break;
      } else {
        candidateIndex = getNextLayerIndex(candidateIndex);
      }
    }
    
    return result;
  }

  @Override
  public boolean isLastChildLayer() {
    return getCurrentRadarLayerIndex() == _radars.size() - 1;
  }

  @Override
  public void gotoNextChildLayer() {
    if (_radars != null) {
      RadarLayer currentLayer = getCurrentRadarLayer();
      // While the shown frame is still loading, the selection moves to the last frame and the view
      // is redrawn only if the index actually changes.
      if (currentLayer == null || !currentLayer.isFullyLoaded()) {
        // Current frame is not loaded yet: stay on the last radar frame
        int newIndex = _radars.size() - 1;
        if (newIndex != getCurrentRadarLayerIndex()) {
          setCurrentRadarLayerIndex(newIndex);
          invalidateView();          
        }
      } else {
        int newIndex = getNextFullyLoadedLayerIndex(); 
        RadarLayer nextLayer = getRadarLayer(newIndex);
        // Advances only when both the current and the chosen frame are fully loaded; if the search
        // found nothing, newIndex equals the current index.
        if (currentLayer != null && currentLayer.isFullyLoaded() && nextLayer != null && nextLayer.isFullyLoaded()) {
          setCurrentRadarLayerIndex(newIndex);
          invalidateView();          
        } 
      }
    }
  }

  @Override
  public void gotoLayerIndex(int value) {
    super.gotoLayerIndex(value);
    // Scheduling is reposted only while at least one layer, of any kind, is still not fully
    // loaded.
    if (getPendingDownloadLayers() > 0) {
      MightyLog.i(getName() + ": User switched to a different frame manually.");
      postSubmitDownloads(null);
    }
  }

  protected int getPendingDownloadLayers() {
    int result = 0;
    for (AbsTiledLayer layer : this.getLayers()) {
      if (!layer.isFullyLoaded()) {
        result++;
      }
    }
    return result;
  }

  ////////////////////////////////////////////////////////////////////
  // Save / restore map location for full view

  @Override
  public void saveMapPanZoom() {
    // Saves the state as the full (non-local) view, storing the current zoom and screen centre.
    SettingsWrapperRadarNow.setLocalView(false);
    SettingsWrapperRadarNow.setMapZoom(getZoomLevel());
    double lat = view().getScreenCenterLocation().getLatitude();
    double lng = view().getScreenCenterLocation().getLongitude();
    SettingsWrapperRadarNow.setMapCenterLat(lat);
    SettingsWrapperRadarNow.setMapCenterLng(lng);
    MightyLog.d("view", "+++ Saving tiled map center: lat = " + lat + ", lng = " + lng);
  }

  @Override
  public void restoreMapPanZoom(Location overrideLocation) {
    super.restoreMapPanZoom(overrideLocation);
    setZoomLevel(SettingsWrapperRadarNow.getMapZoom());
    // With an override location, only the zoom is restored here and the screen centre is left
    // alone.
    if (overrideLocation == null) {
      Location l = new Location("network");
      l.setLatitude(SettingsWrapperRadarNow.getMapCenterLat());
      l.setLongitude(SettingsWrapperRadarNow.getMapCenterLng());
      view().setScreenCenterLocation(l);
      MightyLog.d("view", "+++ Restoring tiled map center: lat = " + SettingsWrapperRadarNow.getMapCenterLat() + ", lng = " + SettingsWrapperRadarNow.getMapCenterLng());
    }
  }
}
