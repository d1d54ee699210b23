/*
 * Maps local-view radar frames to cache files named <dateToken>/<station>/<product>/<frame>.pngx
 * under the local-view base folder. latestFrames prunes one of those folders in the background,
 * queuing files that belong to none of the given overlays as expired, and then starts a
 * maintenance pass.
 */
package com.dorsaza.radarnow.cache;

import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.radarstations.LocalViewOverlayRecord;
import com.dorsaza.radarnow.radarstations.RadarProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalViewCache extends AbsCache {
    public static String BASE_PATH = "RN-LocalView";

    @Override
    public File basePath() {
        return new File(CacheManager.getCacheDir(), BASE_PATH);
    }

    public String getId(String stationName, RadarProduct.Product product, String frameName) {
        return BASE_PATH + "/" + getRelativePathForFrame(stationName, product, frameName);
    }

    public String getRelativePathForFrame(String stationName, RadarProduct.Product product, String frameName) {
        // Example: station S, product P and frame f give <dateToken>/S/P/f.pngx.
        return String.format("%s/%s/%s/%s.pngx", dateToken(), stationName, product.name(), frameName);
    }

    public File destinationFileFor(String stationName, RadarProduct.Product product, String frameName) {
        return new File(basePath(), getRelativePathForFrame(stationName, product, frameName));
    }

    public void latestFrames(List<LocalViewOverlayRecord> stationOverlays) {
        // An empty list returns at once, so no folder is pruned when no frames are known.
        if (stationOverlays.isEmpty()) return;
        // Copied because the list is read later on a background thread.
        final List<LocalViewOverlayRecord> stationOverlaysCopy = new ArrayList<LocalViewOverlayRecord>(stationOverlays);
        RadarNowApp.doInBackgroundLazy(new Runnable() {
            public void run() {
                Set<String> files = new HashSet<String>();
                File parent = null;
                for (LocalViewOverlayRecord ovr : stationOverlaysCopy) {
                    File file = ovr.cacheKey().file();
                    files.add(file.getName());
                    // Only the first overlay's folder is scanned; names from overlays in other
                    // folders can only protect files with the same name there.
                    if (parent == null) parent = file.getParentFile();
                }
                if (parent == null) return;
                File[] children = parent.listFiles();
                if (children == null) return;
                for (File child : children)
                    if (!child.isFile() || !files.contains(child.getName()))
                        CacheManager.instance().addExpiredFile(child);
                CacheManager.instance().startMaintenance();
            }
        }, null);
    }
}
