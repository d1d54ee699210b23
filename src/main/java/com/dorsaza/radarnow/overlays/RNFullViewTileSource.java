/*
 * Describes the radar tiles for one time stamp, for either the regular or the precipitation layer.
 * The source name comes from FullViewCache and each tile URL from FullViewUrls. Every constructor
 * also renders a blank, transparent 256-pixel PNG into static fields.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Bitmap;

import com.quaberio.swing.RNXYTileSource;
import com.dorsaza.radarnow.api.url.FullViewUrls;
import com.dorsaza.radarnow.cache.FullViewCache;
import com.dorsaza.radarnow.core.app.RadarNowApp;

import java.io.ByteArrayOutputStream;

import org.osmdroid.tileprovider.MapTile;

public class RNFullViewTileSource extends RNXYTileSource {
	/**
	 * These fields are static and rewritten by each constructor, so they hold the blank image made
	 * by the most recently built source.
	 */
	public static Bitmap blankTileBitmap;
	public static byte[] blankBitmapBytes;
	/**
	 * -1 means no override; any negative value makes getTileURLString read the app's balancer id
	 * afresh on each call.
	 */
	private int _overrideBalancerId = -1;
	private boolean _isPrecipitationLayer = false;
    private String _utc;
    
    public RNFullViewTileSource(String utc, boolean isPrecipitationLayer) {
        super(isPrecipitationLayer ?
        			FullViewCache.getPrecipitationId(utc)
        			: FullViewCache.getId(utc), 
              null, 
              4, 
              11, 
              256,
              ".png", 
              new String[]{""});
        
        // A newly created bitmap starts fully transparent, so the PNG bytes encode an empty tile.
        blankTileBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_4444);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        blankTileBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        blankBitmapBytes = stream.toByteArray();
        
        this._utc = utc;
        this._isPrecipitationLayer = isPrecipitationLayer;
    }
    
    public RNFullViewTileSource(String utc) {
    	this(utc, false);
    }

    public RNFullViewTileSource(String utc, int overrideBalancerId) {
    	this(utc, false);
    	this._overrideBalancerId = overrideBalancerId;
    }
    
    public RNFullViewTileSource(String utc, int overrideBalancerId, boolean isPrecipitationLayer) {
    	this(utc, isPrecipitationLayer);
    	this._overrideBalancerId = overrideBalancerId;
    }
    
    @Override
    public String getTileURLString(MapTile tile) {
        int balancerId;
        
        if (this._overrideBalancerId < 0) {
        	balancerId = RadarNowApp.balancerId();
        } else {
        	balancerId = this._overrideBalancerId;
        }
        
        return FullViewUrls.instance().getImageUrl(
        		balancerId, _utc, 
        		tile.getZoomLevel(), 
        		tile.getX(), 
        		tile.getY(),
        		_isPrecipitationLayer);
    }

}
