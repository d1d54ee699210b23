/*
 * A filesystem tile module that reads tiles from CacheManager's cache directory, using files named
 * from the tile source's relative path plus a ".tile" suffix. Its loader returns null when there
 * is no tile source, no SD card, caching is disabled or the file is absent. In osmdroid, a null
 * result leaves the tile to the other modules. A file older than one week is still returned, but
 * its drawable is given state {-1}.
 */
package com.dorsaza.radarnow.overlays;

import android.graphics.drawable.Drawable;

import com.dorsaza.radarnow.cache.CacheManager;

import java.io.File;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class RNMapTileFilesystemProvider extends MapTileFilesystemProvider {
	private ITileSource mTileSource;
	protected final long mMaximumCachedFileAge;
	
	public RNMapTileFilesystemProvider(IRegisterReceiver pRegisterReceiver, ITileSource pTileSource) {
		super(pRegisterReceiver, pTileSource);
		
		mTileSource = pTileSource;
		// One week in milliseconds
		mMaximumCachedFileAge = 604800000L; 
	}
	
	@Override
	protected Runnable getTileLoader() {
		return new RNTileLoader();
	}
	
	protected class RNTileLoader extends MapTileModuleProviderBase.TileLoader {
        @Override
        public Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {

                if (mTileSource == null) {
                        return null;
                }

                final MapTile tile = pState.getMapTile();

                // if there's no sdcard then don't do anything
                if (!getSdCardAvailable()) {
                        return null;
                }
                
                // Checked on every load, so disabling caching in CacheManager also hides files
                // already on disk.
                if (!CacheManager.instance().isCacheable()) {
                	return null;
                }

                // Check the cache directory to see if the tile file is available and if so, then render the
                // drawable and return the tile
                final File file = new File(CacheManager.getCacheDir(), mTileSource.getTileRelativeFilenameString(tile) + ".tile");
                if (file.exists()) {
                        try {
                                // The file is decoded before its age is checked, so expired tiles
                                // cost a full decode too.
                                final Drawable ret = mTileSource.getDrawable(file.getPath());

                                // Check to see if file has expired
                                final long now = System.currentTimeMillis();
                                final long lastModified = file.lastModified();
                                // Example: with now at 1,000,000,000 ms, a file last modified
                                // before 395,200,000 ms, more than 604,800,000 ms earlier, is
                                // marked; a file exactly one week old is not.
                                if (lastModified < now - mMaximumCachedFileAge) {
                                        // mark the drawable as expired but still return it
                                        ret.setState(new int[]{-1});
                                }

                                return ret;
                        } catch (final BitmapTileSourceBase.LowMemoryException e) {
                                // Low memory while decoding reaches the tile loader as
                                // CantContinueException instead of a plain miss.
                                throw new CantContinueException(e);
                        }
                }

                return null;

        }
	}
}
