/*
 * Downloads map tiles for osmdroid when the tile source is an RNXYTileSource, which can offer
 * several URLs per tile. On a worker thread, RNTileLoader checks network availability and then
 * tries the URLs in order through downloadTile. downloadTile issues an HTTP GET, reads a 200
 * response fully into memory, passes the bytes to the filesystem cache and decodes them into a
 * Drawable. A tile that cannot be fetched gives null, while an unknown host or low memory stops
 * the loader with CantContinueException. Subclasses can watch the outcome of each HTTP response
 * through onTileRequested.
 */
package com.quaberio.swing;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.fentavik.lib.MightyLog;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

public class RNMapTileDownloader extends MapTileDownloader {
	/**
	 * Set only by setTileSource and null for any other source type, which makes loadTile return
	 * null for every tile.
	 */
	protected RNXYTileSource mTileSource;
	protected INetworkAvailablityCheck mNetworkAvailablityCheck;
	public IFilesystemCache mFilesystemCache;
	
	public RNMapTileDownloader(final ITileSource pTileSource, final IFilesystemCache pFilesystemCache, final INetworkAvailablityCheck pNetworkAvailabilityCheck) {
		super(pTileSource, pFilesystemCache, pNetworkAvailabilityCheck);
		mNetworkAvailablityCheck = pNetworkAvailabilityCheck;
		mFilesystemCache = pFilesystemCache;
	}
	
	@Override
	protected Runnable getTileLoader() {
		return new RNTileLoader();
	}
	
	@Override
	public ITileSource getTileSource() {
		return mTileSource;
	}
	
    @Override
	public void setTileSource(final ITileSource pTileSource) {
    	if (pTileSource instanceof RNXYTileSource) {
    		mTileSource = (RNXYTileSource)pTileSource;
    	} else {
    		// The source is still passed to the base class, but downloads stop here because
    		// getTileSource() now returns null.
    		mTileSource = null;
    	}
    	super.setTileSource(pTileSource);
	}
    
    /**
     * Called once per HTTP response, true only for status 200, before the body is read; empty in
     * this class.
     */
    protected void onTileRequested(boolean success) {
    	
    }
    
    private class RNTileLoader extends MapTileModuleProviderBase.TileLoader {
		@Override
		public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
			if ( RNMapTileDownloader.this.getTileSource() == null ) {
				return null;
			}
			
			final MapTile tile = pState.getMapTile();
			
			try {
				// When offline, returns null without trying any URL; a null check object means no
				// check is made.
				if ( mNetworkAvailablityCheck != null && !mNetworkAvailablityCheck.getNetworkAvailable() ) {
					return null;
				}
				
				// The first non-null drawable wins. An I/O exception also moves on to the next URL;
				// if no URL yields a tile, the last such exception is rethrown after the loop.
				Iterator<String> urls = mTileSource.getTileURLs(tile).iterator();
				Drawable drawable = null;
				IOException lastError = null;
				
				// Try each URL in turn until one yields a tile
				while (urls.hasNext()) {
					try {
						drawable = downloadTile(tile, urls.next());
					} catch ( final IOException e ) {
						MightyLog.dd("tiledownload", "URL failed for MapTile: " + tile + " : " + e );
						lastError = e;
					}
					if (drawable != null)
						break;
				}
				// Example with two URLs: the first throws UnknownHostException, which is an
				// IOException and so is caught per URL; the second answers 404 and yields null.
				// The rethrow then reaches the UnknownHostException handler below and becomes
				// CantContinueException.
				if (drawable == null && lastError != null)
					throw lastError;
				return drawable;
			} catch ( final UnknownHostException e ) {
				MightyLog.dd("tiledownload", "UnknownHostException downloading MapTile: " + tile + " : " + e );
				throw new CantContinueException(e);
			} catch ( final BitmapTileSourceBase.LowMemoryException e ) {
				MightyLog.dd("tiledownload", "LowMemoryException downloading MapTile: " + tile + " : " + e );
				throw new CantContinueException(e);
			} catch ( final FileNotFoundException e ) {
				MightyLog.dd("tiledownload", "Tile not found: " + tile + " : " + e);
			} catch ( final IOException e ) {
				MightyLog.dd("tiledownload", "IOException downloading MapTile: " + tile + " : " + e );
			} catch ( final Throwable e ) {
				MightyLog.dd("tiledownload", "Error downloading MapTile: " + tile + ", " + e);
			}
			return null;
		}

		public Drawable downloadTile(final MapTile tile, final String tileURLString)
			throws IOException, ClientProtocolException, BitmapTileSourceBase.LowMemoryException {
			
			// An empty URL skips the request and counts as no tile, so loadTile moves on to the
			// next URL.
			if (TextUtils.isEmpty(tileURLString) == true) {
				return null;
			}
			
			InputStream in = null;
			OutputStream out = null;
			// A new client for each tile, shut down in the finally block whatever the outcome.
			final org.apache.http.client.HttpClient client = new DefaultHttpClient();
			final HttpUriRequest head = new HttpGet(RadarNowSettings.overrideUrl(tileURLString));
			head.addHeader("User-Agent", "RadarNow Android contact@mail.example");
			
			Drawable drawable = null;
			
			try {
				final HttpResponse response = FirebasePerfHttpClient.execute(client, head);
				final StatusLine statusLine = response.getStatusLine();
				boolean bOk = false;
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					bOk = true;
				}
				onTileRequested(bOk);
				if (!bOk) {
					MightyLog.dd("tiledownload", "Problem downloading MapTile: " + tile + " HTTP response: " + statusLine);
					return null;
				}
				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					MightyLog.dd("tiledownload", "No content downloading MapTile: " + tile);
					return null;
				}
				in = entity.getContent();
				// The whole body is buffered so the same bytes can be read twice, once by the
				// cache and once by the decoder.
				final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
				StreamUtils.copy(in, out);
				out.flush();
				final byte[] data = dataStream.toByteArray();
				
				final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
				// Save the data to the filesystem cache
				if (RNMapTileDownloader.this.mFilesystemCache != null) {
					RNMapTileDownloader.this.mFilesystemCache.saveFile(RNMapTileDownloader.this.getTileSource(), tile, byteStream);
					// Rewinds to the start, since the mark of a ByteArrayInputStream defaults to
					// position 0, so getDrawable sees the full tile after saveFile has read the
					// stream.
					byteStream.reset();
				}
				
				// Without a cache the stream is decoded directly; a LowMemoryException from
				// decoding propagates to loadTile.
				drawable = RNMapTileDownloader.this.getTileSource().getDrawable(byteStream);
			} finally {
				StreamUtils.closeStream(in);
				StreamUtils.closeStream(out);
				client.getConnectionManager().shutdown();
			}
			return drawable;
		}
	}
}
