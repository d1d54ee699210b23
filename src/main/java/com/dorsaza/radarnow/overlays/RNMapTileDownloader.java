/*
 * Downloads map tiles over HTTP for osmdroid, trying each URL that an RNXYTileSourceWithBackup
 * produces for a tile until one yields a drawable. setTileSource keeps the source only if it is
 * that subclass, and loadTile returns null while none is kept. For each URL, downloadTile fetches
 * the body into memory, saves it to the filesystem cache when one is set, then decodes it through
 * the same source. loadTile turns an unknown host or low memory into CantContinueException and
 * logs and swallows other failures.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.fentavik.lib.MightyLog;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

public class RNMapTileDownloader extends MapTileDownloader {
    /**
     * Optional: when null, loadTile skips the network check and always attempts downloads.
     */
    protected INetworkAvailablityCheck mNetworkAvailablityCheck;
    protected RNXYTileSourceWithBackup mTileSource;
    /**
     * Read by downloadTile on every successful fetch; when null, tiles are decoded but never
     * written to disk.
     */
    public IFilesystemCache mFilesystemCache;

    public RNMapTileDownloader(ITileSource pTileSource, IFilesystemCache pFilesystemCache,
                               INetworkAvailablityCheck pNetworkAvailablityCheck) {
        super(pTileSource, pFilesystemCache, pNetworkAvailablityCheck);
        mNetworkAvailablityCheck = pNetworkAvailablityCheck;
        mFilesystemCache = pFilesystemCache;
    }

    /**
     * Supplies the loader whose loadTile uses the URL list and the fallback below.
     */
    protected Runnable getTileLoader() {
        return new RNTileLoader();
    }

    @Override
    public void setTileSource(ITileSource tileSource) {
        // Any other source type leaves mTileSource null, so getTileSource returns null and every
        // loadTile call returns null without touching the network.
        if (tileSource instanceof RNXYTileSourceWithBackup)
            mTileSource = (RNXYTileSourceWithBackup) tileSource;
        else
            mTileSource = null;
        super.setTileSource(tileSource);
    }

    @Override
    public ITileSource getTileSource() {
        return mTileSource;
    }

    private class RNTileLoader extends TileLoader {
        @Override
        public Drawable loadTile(final MapTileRequestState aState)
                throws CantContinueException {
            // Guards the mTileSource dereference below; a source of another type yields no tiles
            // here.
            if (getTileSource() == null)
                return null;

            final MapTile tile = aState.getMapTile();

            try {
                if (mNetworkAvailablityCheck != null
                    && !mNetworkAvailablityCheck.getNetworkAvailable())
                    return null;

                // Returning null from downloadTile moves on to the next URL. An I/O exception also
                // moves on; if no URL succeeds, the last such exception is rethrown after the loop.
                final List<String> tileURLs = mTileSource.getTileURLs(tile);

                // primary URLs come first, backups after; stop at the first success
                IOException lastError = null;
                // FileNotFoundException, UnknownHostException and ClientProtocolException are
                // IOExceptions, so they are caught per URL and the next URL is tried.
                // LowMemoryException is not caught here and leaves the loop at once.
                for (String tileURLString : tileURLs) {
                    try {
                        Drawable result = downloadTile(tile, tileURLString);
                        if (result != null)
                            return result;
                    } catch (final IOException e) {
                        MightyLog.d("tiledownload", "URL failed for MapTile: " + tile + " : " + e);
                        lastError = e;
                    }
                }
                // The last I/O error is rethrown even when a later URL merely returned null, so it
                // reaches the outer handlers below: an unknown host stops the loader, a missing
                // file or other I/O error is only logged.
                if (lastError != null)
                    throw lastError;

            } catch (final UnknownHostException e) {
                MightyLog.d("tiledownload", "UnknownHostException downloading MapTile: " + tile + " : " + e);
                throw new CantContinueException(e);
            } catch (final BitmapTileSourceBase.LowMemoryException e) {
                MightyLog.d("tiledownload", "LowMemoryException downloading MapTile: " + tile + " : " + e);
                throw new CantContinueException(e);
            } catch (final FileNotFoundException e) {
                MightyLog.d("tiledownload", "Tile not found: " + tile + " : " + e);
            } catch (final IOException e) {
                MightyLog.d("tiledownload", "IOException downloading MapTile: " + tile + " : " + e);
            } catch (final Throwable e) {
                MightyLog.d("tiledownload", "Error downloading MapTile: " + tile + ", " + e);
            }
            // Reached when every URL returned null without an exception, or after a logged,
            // swallowed error.
            return null;
        }

        public Drawable downloadTile(final MapTile tile, String tileURLString) throws IOException, ClientProtocolException, BitmapTileSourceBase.LowMemoryException {
            InputStream in = null;
            OutputStream out = null;

            if (TextUtils.isEmpty(tileURLString))
                return null;

            // A new client per URL; its connection manager is shut down in finally whatever the
            // outcome.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpUriRequest head = new HttpGet(tileURLString);
                HttpResponse response = client.execute(head);
                StatusLine status = response.getStatusLine();
                // Only exactly 200 counts; redirects left unresolved or 204 return null so the
                // caller moves to the next URL.
                if (status.getStatusCode() != 200) {
                    MightyLog.d("tiledownload", "Problem downloading MapTile: " + tile + " HTTP response: " + status);
                    return null;
                }
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    MightyLog.d("tiledownload", "No content downloading MapTile: " + tile);
                    return null;
                }
                in = entity.getContent();

                final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                // The whole body is buffered in memory so the same bytes can feed both the cache
                // and the decoder.
                out = new BufferedOutputStream(dataStream, StreamUtils.IO_BUFFER_SIZE);
                StreamUtils.copy(in, out);
                out.flush();
                final byte[] data = dataStream.toByteArray();
                final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

                //save to filesystem cache
                if (mFilesystemCache != null) {
                    mFilesystemCache.saveFile(getTileSource(), tile, byteStream);
                    // saveFile has read the stream; reset rewinds it to the start of the array so
                    // getDrawable sees the full image.
                    byteStream.reset();
                }

                return getTileSource().getDrawable(byteStream);
            } finally {
                StreamUtils.closeStream(in);
                StreamUtils.closeStream(out);
                client.getConnectionManager().shutdown();
            }
        }
    }

}
