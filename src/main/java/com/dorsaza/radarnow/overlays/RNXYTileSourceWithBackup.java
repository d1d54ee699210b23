/*
 * Extends RNXYTileSource with a second set of backup base URLs and builds, for one tile, the
 * ordered list of candidate URLs that RNMapTileDownloader tries in turn. Primaries are shuffled
 * among themselves, backups likewise, and backups always follow every primary. Both arrays must be
 * non-null, since getTileURLs iterates them directly.
 */
package com.dorsaza.radarnow.overlays;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public class RNXYTileSourceWithBackup extends RNXYTileSource {
    protected String[] mBaseUrls;
    protected String[] mBackupUrls;

    public RNXYTileSourceWithBackup(final String aName, final ResourceProxy.string aResourceId, final int aZoomMinLevel,
                          final int aZoomMaxLevel, final int aTileSizePixels, final String aImageFilenameEnding,
                          final String[] aBaseUrl,
                          final String[] aBackupUrls) {
        super(aName, aResourceId, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels,
            aImageFilenameEnding, aBaseUrl);

        mBaseUrls = aBaseUrl;
        mBackupUrls = aBackupUrls;
    }

    protected String getTileURLString(final MapTile aTile, String baseUrl) {
        // For zoom 5, x 10, y 12 and ending ".png", this appends "5/10/12.png" to the base URL, so
        // each base URL must end with its own separator.
        return baseUrl + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY()
            + mImageFilenameEnding;
    }

    protected List<String> getTileURLs(final MapTile aTile) {
        List<String> result = new ArrayList<String>();

        for ( String baseUrl : mBaseUrls) {
            result.add(getTileURLString(aTile, baseUrl));
        }
        // Randomizes primary order on every call; shuffling each list separately keeps every
        // backup behind every primary.
        Collections.shuffle(result);

        List<String> backup = new ArrayList<String>();
        for (String baseUrl : mBackupUrls) {
            backup.add(getTileURLString(aTile, baseUrl));
        }
        Collections.shuffle(backup);
        // Appended after the shuffle, so an empty backup array leaves only primaries and an empty
        // primary array leaves only backups.
        result.addAll(backup);

        return result;
    }

}
