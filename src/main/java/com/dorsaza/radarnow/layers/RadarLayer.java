/*
 * Draws one radar frame, identified by its UTC token, as a tiled layer. The token goes into every
 * tile's short cache key and download URL, so tiles from different frames never share a cache
 * entry. Opacity comes from the radar opacity setting, and no placeholder bitmap is shown while a
 * tile downloads.
 */
package com.dorsaza.radarnow.layers;

import android.graphics.Bitmap;

import com.fentavik.lib.MightyLog;
import com.dorsaza.RadarNowApp;
import com.dorsaza.radarnow.RegistrationManager;
import com.dorsaza.radarnow.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.images.SDCardCache;

public class RadarLayer extends AbsTiledLayer {
  
  private String _utc;
  
  public RadarLayer(String utc) {
    _utc = utc;
  }
  
  public String getUTC() {
    return _utc;
  }
  
  @Override
  public String getName() {
    return "Radar Layer " + _utc;
  }


  @Override
  protected Bitmap downloadInProgressBitmap() {
    return null;
  }

  @Override
  public SDCardCache.CacheKey getTileKey(int x, int y, int z) {
    // Example: token T at x=3, y=5, z=7 gives key radar_T_x3_y5_z7.
    return new SDCardCache.ShortCacheKey("radar_" + _utc + "_x" + x + "_y" + y + "_z" + z);
  }

  @Override
  public String getTileURL(int x, int y, int z) {
    String filename = String.format("http://ts%d.weather-tiles.example/tiles/radar.pl?U=%s&Z=%d&X=%d&Y=%d&rid=%s&sid=%s", 
      RadarNowApp.balancerId(), _utc, z, x, y, RegistrationManager.registrationId(), RegistrationManager.getSessionId());
    return filename ;
  }
  @Override
  protected int getLayerOpacity() {
    return SettingsWrapperRadarNow.getRadarOpacity();
  }

  @Override
  protected void submitDownloads() {
    super.submitDownloads();
    MightyLog.i("ERROR: RadarLayer.scheduleDownload should not be called!");
  }
}
