/*
 * Builds the ground-layer tile provider on osmdroid's basic provider. It swaps every stock
 * MapTileDownloader module for an RNGroundLayerTileDownloader that writes through an XXTileWriter,
 * and it swaps the memory cache for RNMapTileCache. A view must be attached with attachToView
 * before rescaling, because rescaleCache reaches that view's overlay manager. Attaching also
 * routes tile-complete messages to the view's handler. The static factories pair the provider with
 * the tile source returned by RNMapViewConst.map().
 */
package com.dorsaza.radarnow.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;

import com.quaberio.swing.RNMapTileDownloader;

import java.util.ArrayList;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileCache;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.Projection;

public class RNGroundTileProvider extends MapTileProviderBasic {
	/**
	 * Set only by attachToView and stays null until then.
	 */
	RNMapView mMapView;
	
	public static class RNGroundLayerTileDownloader extends RNMapTileDownloader {
		public RNGroundLayerTileDownloader(ITileSource pTileSource, IFilesystemCache pFilesystemCache,
				INetworkAvailablityCheck pNetworkAvailablityCheck) {
			super(pTileSource, pFilesystemCache, pNetworkAvailablityCheck);
		}

		@Override
		protected void onTileRequested(boolean downloaded) {
			super.onTileRequested(downloaded);
		}
	}
	
	public RNGroundTileProvider(final Context aContext, final ITileSource aTileSource) {
		super(aContext, aTileSource);
		
		 // Replace the default downloader with the ground layer downloader
		 for (MapTileModuleProviderBase initProviders : new ArrayList<MapTileModuleProviderBase>(mTileProviderList)) {
			 // The loop walks a copy of mTileProviderList, so removing and adding entries here
			 // cannot disturb the iteration; modules that are not MapTileDownloader instances are
			 // kept unchanged.
			 if (!(initProviders instanceof MapTileDownloader)) {
				 continue;
			 }
			 
			 mTileProviderList.remove(initProviders);
			 RNGroundLayerTileDownloader mapTileDownloader = new RNGroundLayerTileDownloader(
		                		aTileSource,
		                		new XXTileWriter(), 
		                		new NetworkAvailabliltyCheck(aContext));
			 // The replacement is appended at the end of the list instead of taking the removed
			 // downloader's position.
			 mTileProviderList.add(mapTileDownloader);
		 }
	}

	@Override
	public Drawable getMapTile(MapTile mapTile) {
        return super.getMapTile(mapTile);
    }

	@Override
	public void setTileRequestCompleteHandler(Handler handler) {
	    super.setTileRequestCompleteHandler(handler);
	}	

	public RNMapView getMapView() {
    	return mMapView;
    }
    
	public void attachToView(RNMapView mapView) {
		mMapView = mapView;
		// Tile loads that finish are then reported to this view's handler.
		setTileRequestCompleteHandler(mMapView.getTileRequestCompleteHandler());
	}

	
	@Override
	public MapTileCache createTileCache() {
		return new RNMapTileCache();
	}
	
	@Override
	public void rescaleCache(final Projection pProjection, final int pNewZoomLevel, final int pOldZoomLevel, final Rect pViewPort){
	    // With no view attached, getMapView() is null and the resulting exception is swallowed
	    // here, like any other exception; the base cache rescale has already run by then.
	    try {
	      super.rescaleCache(pProjection, pNewZoomLevel, pOldZoomLevel, pViewPort);
	      getMapView().getOverlayManager().rescaleCache(pNewZoomLevel, pOldZoomLevel, pViewPort);
	    }
	    catch (final Exception e){ }
	}
	
	protected static MapTileProviderBase createGroundTileProvider(Context context, AttributeSet attrs) {
		RNGroundTileProvider tileProvider = new RNGroundTileProvider(context, createGroundTileSource());
        return tileProvider;
	}
	
	protected static OnlineTileSourceBase createGroundTileSource() {
		OnlineTileSourceBase tileSource = RNMapViewConst.map();
		return tileSource;
	}
}
