/*
 * Draws county tiles over the map at an opacity the user sets. The tile provider asks a local
 * filesystem provider first and a downloader second. The downloader stores fetched tiles through a
 * tile writer, and tile URLs come from CountyUrls. Finished tile requests post to the map view's
 * handler, so the map redraws when tiles arrive.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.fentavik.lib.properties.Properties;
import com.quaberio.swing.RNTilesOverlay;
import com.quaberio.swing.RNXYTileSource;
import com.dorsaza.radarnow.api.url.CountyUrls;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.util.appcontext.App;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public class RNCountyOverlay extends RNTilesOverlay {
	/**
	 * Bound to the county opacity setting and read at every tile draw, so a change applies without
	 * rebuilding the overlay.
	 */
	final Properties.IntegerProperty mAlpha = RadarNow.core().settings().countyOpacity;
	
	public RNCountyOverlay(RNMapView mapView) {
		super(createCountyTileProvider(), mapView.getContext());
		// A transparent placeholder keeps tiles that have not loaded from covering the map below.
		setLoadingBackgroundColor(Color.TRANSPARENT);
		// Routing completions to the map view's handler lets each arriving tile trigger a redraw.
		mTileProvider.setTileRequestCompleteHandler( mapView.getTileRequestCompleteHandler() );
	}
	
	public static RNCountyTileProvider createCountyTileProvider() {
		RNCountyTileSource countyTileSource = createCountyTileSource();
		return new RNCountyTileProvider(countyTileSource, new SimpleRegisterReceiver(App.context()));
	}
	
	@Override
	protected void onTileReadyToDraw(final Canvas c, final Drawable tile, final Rect tileRect) {
		// Each tile gets the current opacity right before it is drawn; a null tile is passed on
		// unchanged.
		if (tile != null) tile.setAlpha(getAlpha());
		super.onTileReadyToDraw(c, tile, tileRect);
	}	

	public int getAlpha() {
		return mAlpha.get().intValue();
	}

	public static class RNCountyTileProvider extends MapTileProviderArray {
		protected RNCountyTileProvider(ITileSource aTileSource, IRegisterReceiver aRegisterReceiver) {
			super(aTileSource, aRegisterReceiver);

			final RNMapTileFilesystemProvider fileSystemProvider = new RNMapTileFilesystemProvider(aRegisterReceiver, aTileSource);
			// Providers are tried in list order, so the file cache answers before any network
			// request is made.
			mTileProviderList.add(fileSystemProvider);

			final INetworkAvailablityCheck networkAvailabilityCheck = new NetworkAvailabliltyCheck(App.context());
			
			// The writer acts as the downloader's filesystem cache, so downloaded tiles are saved
			// where the file provider can find them later.
			final RNTileWriter writer = new RNTileWriter();
			
			// Five worker threads and a pending queue of 100 requests.
			final MapTileDownloader providerDownloader = new RNFullViewTileDownloader
					(aTileSource, writer, networkAvailabilityCheck, 5 /* threads */, 100 /* queue size */) {
				@Override
				protected void onTileRequested(boolean success) {
					super.onTileRequested(success); // true for http 200, otherwise false
				}
			};
			mTileProviderList.add(providerDownloader);		
		}
		
		@Override
		public void setTileRequestCompleteHandler(Handler handler) {
			super.setTileRequestCompleteHandler(handler);
		}
	}
	
	public static RNCountyTileSource createCountyTileSource() {
		return new RNCountyTileSource();
	}
	
	public static class RNCountyTileSource extends RNXYTileSource {	
	    public RNCountyTileSource() {
	        // Zoom levels 5 to 11 with 256-pixel tiles; the file suffix and the single base URL
	        // come from CountyUrls.
	        super("RN-County", null, 5, 11, 256, CountyUrls.instance().getSuffix(),
	        		new String[]{CountyUrls.instance().getBaseUrl()});
	    }
	    
	    @Override
	    protected String getBaseUrl() {
	    	// The base URL is passed through CountyUrls.formatUrl on every call instead of being
	    	// used as stored.
	    	final String baseUrl = super.getBaseUrl();
	    	return CountyUrls.instance().formatUrl(baseUrl);
	    }
	}

	
}
