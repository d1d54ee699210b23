/*
 * Describes areas of the on-disk cache for cleanup. Each subclass names a base directory.
 * collectExpiredFiles adds the direct children judged expired, and collectFilesForClearCache adds
 * what a full clear removes. By default a child counts as expired unless its name equals today's
 * date token, so dated folders from earlier days get collected. The old cache expires plain files
 * only. The two map caches never expire but can be cleared, and isMap marks them.
 */
package com.dorsaza.radarnow.cache;

import android.text.TextUtils;

import com.dorsaza.radarnow.overlays.RNMapViewConst;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import org.osmdroid.tileprovider.constants.TilesCacheSettings;

public abstract class AbsCache {
    protected abstract File basePath();

    public boolean isExpired(File file) {
        // Any entry whose name is not today's token is expired, and that includes names that are
        // not dates at all.
        return !TextUtils.equals(file.getName(), dateToken());
    }

    public void collectExpiredFiles(Collection<File> result) {
        File basePath = basePath();
        if (basePath == null) {
            return;
        }
        // listFiles returns null when the path is not a directory or cannot be read; nothing is
        // collected then.
        File[] children = basePath.listFiles();
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (isExpired(file)) {
                result.add(file);
            }
        }
    }

    public void collectFilesForClearCache(Collection<File> result) {
        File basePath = basePath();
        if (basePath == null) {
            return;
        }
        // The whole base directory is added, not its children.
        result.add(basePath);
    }

    public boolean isMap() {
        return false;
    }

    public static String dateToken() {
        Date date = new Date();
        // Uses the local time zone. It corrects Date's 1900-based year and zero-based month, so a
        // month index of 0 becomes 01, and pads to eight digits.
        return String.format("%04d%02d%02d", date.getYear() + 1900, date.getMonth() + 1, date.getDate());
    }

    public static class OldCache extends AbsCache {
        @Override
        protected File basePath() {
            return CacheManager.getCacheDir();
        }

        @Override
        public boolean isExpired(File file) {
            // Only plain files count, so subdirectories such as RN-County are never collected as
            // expired here.
            return file.isFile();
        }
    }

    public static class OSMMapCache extends AbsCache {

        @Override
        protected File basePath() {
            return TilesCacheSettings.getTileCachePath();
        }

        @Override
        public void collectFilesForClearCache(Collection<File> result) {
            // Clears only the aerial and current map tile folders, not the whole tile cache root.
            result.add(new File(basePath(), RNMapViewConst.AERIAL.name()));
            result.add(new File(basePath(), RNMapViewConst.map().name()));
        }

        @Override
        public boolean isExpired(File file) {
            return false;
        }

        @Override
        public boolean isMap() {
            return true;
        }

    }

    public static class CountyMapCache extends AbsCache {

        /**
         * County tiles sit in this subfolder of the app cache directory and never expire.
         */
        public static String BASE_PATH = "RN-County";

        @Override
        protected File basePath() {
            return new File(CacheManager.getCacheDir(), BASE_PATH);
        }

        @Override
        public boolean isExpired(File file) {
            return false;
        }

        @Override
        public boolean isMap() {
            return true;
        }
    }

}
