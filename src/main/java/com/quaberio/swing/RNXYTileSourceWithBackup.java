/*
 * Extends the tile URL list with a second set of hosts that are always placed after the primary
 * ones.
 */
package com.quaberio.swing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class RNXYTileSourceWithBackup extends RNXYTileSource {

    /**
     * Stored as given and read on every getTileURLs call.
     */
    protected String[] mBackupUrls;
    public RNXYTileSourceWithBackup(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel, final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding, final String[] aBaseUrl, final String[] backupUrls) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
        mBackupUrls = backupUrls;
    }

    @Override
    protected List<String> getTileURLs(MapTile tile) {
        List<String> urls = super.getTileURLs(tile);

        List<String> backups = new ArrayList<String>();
        for(String burl : mBackupUrls) {
            backups.add(getTileURLString(tile, burl));
        }
        Collections.shuffle(backups);

        // Backups are shuffled among themselves and then appended, so the result is the primaries
        // in random order followed by the backups in random order; for example, 2 primaries and 1
        // backup give 3 URLs with the backup last.
        urls.addAll(backups);

        return urls;
    }
}
