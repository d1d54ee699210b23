/*
 * Downloads map tiles over HTTP on a fixed thread pool it owns, saves each fetched tile to the
 * filesystem cache and turns the bytes into a drawable. loadMapTileAsync puts a request into the
 * shared pending map and submits a TileLoader. tileLoaded removes the tile from the pending and
 * working maps before calling the request's callback. Subclasses see the HTTP outcome through
 * onTileRequested, and detach stops the executor.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.ConfigurablePriorityThreadFactory;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.StreamUtils;
import com.dorsaza.radarnow.core.settings.RadarNowSettings;

// Variant of MapTileDownloader with its own executor; an HTTP 404 yields a blank tile

public class RNFullViewTileDownloader extends MapTileDownloader {
	/**
	 * Kept here so the loader can save tiles; a null cache skips saving.
	 */
	protected final IFilesystemCache mFilesystemCache;
	/**
	 * When null, the availability test is skipped and the network is always tried.
	 */
	protected INetworkAvailablityCheck mNetworkAvailablityCheck;
	
	protected final ExecutorService mExecutor;
	
	
	public RNFullViewTileDownloader(ITileSource aTileSource, IFilesystemCache aFilesystemCache,
			INetworkAvailablityCheck aNetworkAvailablityCheck, 
			final int pThreadPoolSize, final int pPendingQueueSize) {
		super(aTileSource, aFilesystemCache, aNetworkAvailablityCheck,
				pThreadPoolSize, pPendingQueueSize);


		mNetworkAvailablityCheck = aNetworkAvailablityCheck;
		mFilesystemCache = aFilesystemCache;
		
		// The thread count comes from the pool size argument; the pending queue size goes only to
		// the superclass.
		this.mExecutor = Executors.newFixedThreadPool(pThreadPoolSize,
				new ConfigurablePriorityThreadFactory(Thread.NORM_PRIORITY, getThreadGroupName()));		
	}
	
	
	public void clearPendingTasks() {
		synchronized (mQueueLockObject) {
			// Every pending request gets a failure callback before the map is emptied, so its
			// caller is told the tile will not load. Holding mQueueLockObject keeps
			// loadMapTileAsync and removeTileFromQueuesMy from changing the map during the loop.
			for (final MapTile tile : mPending.keySet()) {
				final MapTileRequestState state = mPending.get(tile);
				state.getCallback().mapTileRequestFailed(state);
			}
			mPending.clear();
		}
	}
	
	protected OnlineTileSourceBase tileSource() {
		// getTileURLString and getDrawable need an OnlineTileSourceBase. Inside loadTile, any
		// other source type ends in the catch-all and gives null.
		return (OnlineTileSourceBase) getTileSource();
	}
	
	@Override
	protected Runnable getTileLoader() {
		// The loader is given no request state; the base loader decides which tile it handles.
		return new TileLoader();
	}	
	
	protected class TileLoader extends MapTileModuleProviderBase.TileLoader {

		@Override
		public Drawable loadTile(final MapTileRequestState aState) throws CantContinueException {

			// If there's no sources.. Just to be sure we look for them
			final ITileSource tileSource = getTileSource();
			if (tileSource == null) {
				return null;
			}

			final MapTile tile = aState.getMapTile();
			
			InputStream in = null;
			OutputStream out = null;
			DefaultHttpClient client = null;

			try {

				// With no network, null is returned and no request is sent.
				if (mNetworkAvailablityCheck != null
						&& !mNetworkAvailablityCheck.getNetworkAvailable()) {
					return null;
				}

				final String url = tileSource().getTileURLString(tile);

				if (TextUtils.isEmpty(url)) {
					return null;
				}

				client = new DefaultHttpClient();
				// A GET request is built from the URL after RadarNowSettings.overrideUrl has
				// processed it.
				final HttpUriRequest head = new HttpGet(RadarNowSettings.overrideUrl(url));
				head.addHeader("User-Agent", "RadarNow Android tiles@mapclient.example");
				HttpResponse response = FirebasePerfHttpClient.execute(client, head);

				// Check to see if we got success
				final StatusLine line = response.getStatusLine();
				
				boolean isSuccess = line.getStatusCode() == 200;
				// Called before the status is acted on. The flag is true only for 200, so a 404
				// reports false even though it still yields a blank drawable.
				onTileRequested(isSuccess);
				
				if (!isSuccess) {
					if (line.getStatusCode() == 404) {
						// Blank tile				
						return tileSource().getDrawable(new ByteArrayInputStream(RNFullViewTileSource.blankBitmapBytes));
					} else {
						// Any other non-200 status, for example 500, gives null.
						return null;
					}
				}

				final HttpEntity entity = response.getEntity();
				if (entity == null) {
					return null;
				}

				in = entity.getContent();
				final byte[] data;
				{
					// The body is copied into memory first, so the same bytes can be written to
					// the cache and then decoded.
					final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
					out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
					StreamUtils.copy(in, out);
					out.flush();
					data = dataStream.toByteArray();
				}

				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);

				// Save the data to the file cache
				if (mFilesystemCache != null) {
					mFilesystemCache.saveFile(tileSource(), tile, byteArrayInputStream);
					// reset rewinds the stream to its start after saveFile has read it; without
					// it, getDrawable would see an empty stream.
					byteArrayInputStream.reset();
				}

				return tileSource().getDrawable(byteArrayInputStream);

			} catch (final UnknownHostException e) {
				// Unknown-host and low-memory errors are rethrown as CantContinueException. Every
				// other error gives null for this tile only.
				throw new CantContinueException(e);
			} catch (final BitmapTileSourceBase.LowMemoryException e) {
				throw new CantContinueException(e);
			} catch (final Throwable t) {
				return null;
			} finally {
				// Streams are closed and the client's connection manager is shut down on every
				// path, including the early returns.
				StreamUtils.closeStream(in);
				StreamUtils.closeStream(out);
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}
		}

		@Override
		protected void tileLoaded(final MapTileRequestState pState, final Drawable pDrawable) {
			// The tile leaves both the pending and working maps, under the queue lock, before the
			// callback runs.
			removeTileFromQueuesMy(pState.getMapTile());
			pState.getCallback().mapTileRequestCompleted(pState, pDrawable);
		}
	};
	
	/**
	 * Receives true for HTTP 200 and false for any other status. Missing network, an empty URL and
	 * exceptions thrown before a response never reach it.
	 */
	protected void onTileRequested(boolean success) {
		// Override to get status of request (200 vs 404/etc)
	}

	@Override
	public void loadMapTileAsync(MapTileRequestState aState) {
		// Synchronize access to the pending queue
		synchronized (mQueueLockObject) {
			// The request is recorded before the loader is submitted, so the loader can find it in
			// the pending map.
			mPending.put(aState.getMapTile(), aState);
		}
		
		try {
			// Once detach has shut the executor down, execute throws RejectedExecutionException,
			// which is ignored here.
			mExecutor.execute(getTileLoader());
		} catch (final RejectedExecutionException e) {
			// Do nothing, we are shutting down
		}
	}
	
	protected void removeTileFromQueuesMy(final MapTile tile) {
		synchronized (mQueueLockObject) {
			mPending.remove(tile);
			mWorking.remove(tile);
		}
	}
	
	@Override
	public void detach() {
		// Tell executorservice to shut down
		mExecutor.shutdown();
		
		// The executor is shut down first, so no new loaders are accepted while the superclass
		// detaches; tasks already running continue.
		super.detach();
	}
}
