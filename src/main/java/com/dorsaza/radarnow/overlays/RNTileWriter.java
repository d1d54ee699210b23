/*
 * Writes map tiles into the app's cache directory as files named from the tile source's relative
 * path plus a ".tile" suffix. saveFile reads the whole incoming tile stream into memory on the
 * calling thread, then hands the bytes to a background task that writes the file. Nothing is
 * written when the cache manager reports caching is off.
 */
package com.dorsaza.radarnow.overlays;

import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.app.RadarNowApp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * Asynchronous tile writer.
 */
public class RNTileWriter implements IFilesystemCache, OpenStreetMapTileProviderConstants
{
	@Override
	public boolean saveFile (final ITileSource aTileSource, final MapTile aTile, final InputStream aStream)
    {
        // Returning false tells the caller nothing was cached.
        if (!CacheManager.instance().isCacheable())
        {
            return false;
        }

		final File file = new File (CacheManager.getCacheDir(), aTileSource.getTileRelativeFilenameString (aTile) + ".tile");
		
		final File parent = file.getParentFile ();
		// Creates any missing directories for the tile's relative path before writing.
		parent.mkdirs ();
		
		try
		{
            // The whole tile is buffered here, so the background write reads its own in-memory
            // copy and does not depend on the caller's stream after this method returns.
            ByteArrayOutputStream tempStream = new ByteArrayOutputStream ();
            OutputStream tempStreamOut = new BufferedOutputStream (tempStream, 8192);
            StreamUtils.copy (aStream, tempStreamOut);
            tempStreamOut.flush ();
            byte[] imageData = tempStream.toByteArray ();

            final ByteArrayInputStream threadSafeStream = new ByteArrayInputStream (imageData);
						
                    // save it to cache asynchronously
                    final File finalFile = file;
                    RadarNowApp.doInBackgroundLazy (new Runnable ()
                    {
                        public void run()
                        {
                            saveInBackground (finalFile, threadSafeStream);
                        }
                    }, null);
                    // True means the write was scheduled, not finished; later write errors are
                    // only printed.
                    return true;
		}
		catch (final Exception ignore) {}
		
		return false;
	}

    /**
     * Runs on the background thread; the file stream is closed in finally even when the copy
     * fails.
     */
    protected void saveInBackground (File file, ByteArrayInputStream threadSafeStream)
    {
        BufferedOutputStream outpuStream = null;
        try
        {
            outpuStream = new BufferedOutputStream (new FileOutputStream (file.getPath ()), 8192);
            StreamUtils.copy (threadSafeStream, outpuStream);
        }
        catch (final Exception e)
        {
            e.printStackTrace ();
        }
        finally
        {
            if (outpuStream != null)
            {
                StreamUtils.closeStream (outpuStream);
            }
        }
    }
}
