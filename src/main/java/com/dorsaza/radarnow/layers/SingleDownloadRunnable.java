/*
 * Holds a tile URL and its cache key as a layer task labelled "d"; the nested subclass differs
 * only by allowing thumbnail tiles. Both constructors are private, so instances can only be made
 * by code inside these classes.
 */
package com.dorsaza.radarnow.layers;

import android.graphics.Bitmap;

import com.fentavik.lib.MightyLog;
import com.dorsaza.radarnow.cache.CacheKey;

public class SingleDownloadRunnable extends LayerTasksExecutor.AbsLayerTask {
  private String _tileURL;
  private CacheKey _cacheKey;

  private SingleDownloadRunnable(String tileURL, CacheKey tileKey) {
    super("d");
    _tileURL = tileURL;
    _cacheKey = tileKey;
    // A null key is logged, but the object is still built with it.
    if (tileKey == null) {
      MightyLog.i("ERROR: SingleDownloadRunnable can't download tile with null key. URL: " + tileURL);
    }
  }

  public static class SingleTileDownloadRunnable extends SingleDownloadRunnable {
    private SingleTileDownloadRunnable(String tileURL, CacheKey tileKey) {
      super(tileURL, tileKey);
    }
    @Override
    protected boolean isAllowThumbTiles() { return true; }
  }

  public CacheKey cacheKey() { return _cacheKey; }
  /**
   * Calls resourceId() on the stored key, so this needs a non-null key.
   */
  protected String tileKey() { return _cacheKey.resourceId(); }
  public String url() { return _tileURL; }
  protected boolean isAllowThumbTiles() { return false; }

  @Override
  protected void internalRun() {
  }

  protected boolean validate(Bitmap bmp) { return true; }
}
