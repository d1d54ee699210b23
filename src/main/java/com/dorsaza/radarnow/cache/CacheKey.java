/*
 * Identifies cached resources, with equality and hashing based only on the resource id. Old-style
 * keys add an L or S to the id. Their files sit in the cache directory, named with a B- or A-
 * prefix plus the md5 of that id. Local view keys take both their id and their file from the local
 * view cache. NoCacheKey has no file name and does not save. The static helpers sort ids by their
 * A-/B- prefix.
 */
package com.dorsaza.radarnow.cache;

import android.text.TextUtils;

import com.fentavik.lib.SecurityUtils;
import com.dorsaza.radarnow.radarstations.RadarProduct;

import java.io.File;

import org.osmdroid.tileprovider.MapTile;

public abstract class CacheKey {

    protected String _resourceId;

    /**
     * The constructor is private, so only the nested classes here can extend CacheKey.
     */
    private CacheKey(String resourceId) {

        _resourceId = resourceId;
    }

    @Override
    public String toString() {
        return resourceId();
    }

    public String resourceId() {
        return _resourceId;
    }

    public abstract String fileName();

    public File file() {
        // The path is relative to the working directory. With NoCacheKey's null file name this
        // throws NullPointerException.
        return new File(fileName());
    }

    public boolean isSaveCache() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Keys of any two subclasses are equal when their ids match. A ShortCacheKey's tile is not
        // compared.
        if (o instanceof CacheKey) {
            String otherResourceId = ((CacheKey) o).resourceId();
            return TextUtils.equals(resourceId(), otherResourceId);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A null resource id makes this throw NullPointerException.
        return resourceId().hashCode();
    }

    /**
     * Null counts as short-term. Otherwise only the A- prefix, which OldStyleCacheKey.fileName
     * gives short-lived keys, qualifies.
     */
    public static boolean isShortTerm(String resourceId) {
        if (resourceId == null) {
            return true;
        }
        if (resourceId.startsWith("A-")) {
            return true;

        }
        return false;
    }

    /**
     * Lifetime in milliseconds: 3600000 for A-, 50065408 for B-, and 0 for null or any other
     * prefix.
     */
    public static long getLifeDuration(String resourceId) {
        if (resourceId == null) {
            return 0;
        }
        if (resourceId.startsWith("A-")) {
            // one hour
            return 3600000L;
        }
        if (resourceId.startsWith("B-")) {
            return 50065408L;
        }
        return 0;
    }

    public static class OldStyleCacheKey extends CacheKey {
        protected boolean _longLifetime;

        private OldStyleCacheKey(String resourceId, boolean longLifetime) {
            // The suffix gives the same resource different ids under short and long keys; for
            // example, "x" becomes "xS" or "xL".
            super(resourceId + (longLifetime ? "L" : "S"));
            _longLifetime = longLifetime;
        }

        @Override
        public String fileName() {
            // The md5 covers the suffixed id, so the two lifetimes never share a file. The prefix
            // lets isShortTerm and getLifeDuration classify the name.
            return (_longLifetime ? "B-" : "A-") + SecurityUtils.md5(_resourceId);
        }

        @Override
        public File file() {
            return new File(CacheManager.getCacheDir(), fileName());
        }
    }

    public static class ShortCacheKey extends OldStyleCacheKey {

        private MapTile _tile;

        public ShortCacheKey(String resourceId) {
            super(resourceId, false);
        }

        /**
         * The tile is only carried along. It takes no part in the id, equality or file name.
         */
        public ShortCacheKey(String resourceId, MapTile tile) {
            this(resourceId);
            this._tile = tile;
        }

        public MapTile tile() {
            return _tile;
        }

    }

    public static class LongCacheKey extends OldStyleCacheKey {
        public LongCacheKey(String resourceId) {
            super(resourceId, true);
        }
    }

    public static class LocalViewCacheKey extends CacheKey {
        private String mStationId;
        private RadarProduct.Product mProduct;
        private String mTimestamp;

        public LocalViewCacheKey(String stationId, RadarProduct.Product product, String timestamp) {
            // The id is the relative path the local view cache gives this frame, so equality
            // follows that path.
            super(CacheManager.localViewCache().getRelativePathForFrame(stationId, product, timestamp));
            this.mStationId = stationId;
            this.mProduct = product;
            this.mTimestamp = timestamp;
        }

        @Override
        public String toString() {
            // Unlike resourceId, this joins the three parts with slashes; a null product would
            // throw here.
            return mStationId + "/" + mProduct.name() + "/" + mTimestamp;
        }

        @Override
        public String fileName() {
            // Returns a full path, unlike the old-style keys, which return a bare name.
            return file().getPath();
        }

        @Override
        public File file() {
            return CacheManager.localViewCache().destinationFileFor(mStationId, mProduct, mTimestamp);
        }

    }

    public static class NoCacheKey extends CacheKey {

        public NoCacheKey(String resourceId) {
            super(resourceId);
        }

        @Override
        public String fileName() {
            return null;
        }

        @Override
        public boolean isSaveCache() {
            return false;
        }

    }

}
