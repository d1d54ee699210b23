/*
 * Keeps the app's on-disk cache and the single shared CacheManager that reads, writes and removes
 * cached files by CacheKey, with every access gated by isCacheable. Stale files go into a shared
 * queue of expired files. A one-thread collection executor moves each queued file into a garbage
 * directory under a random name. When that executor's onFinishedAllTasks hook fires, it queues
 * deletion of the whole garbage directory on a second executor and runs any callbacks registered
 * through startMaintenance. clearCache feeds the same path by having each cache plugin add its
 * files to the expired queue.
 */
package com.dorsaza.radarnow.cache;

import android.graphics.Bitmap;
import android.os.Environment;

import com.fentavik.lib.DirectoryIterator;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SecurityUtils;
import com.fentavik.lib.SimpleThreadExecutor;
import com.fentavik.lib.StreamUtils;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.dorsaza.radar_now.R;
import com.dorsaza.radarnow.core.RadarNow;
import com.dorsaza.radarnow.core.app.RadarNowApp;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.images.ImageSupervisor;
import com.dorsaza.radarnow.overlays.RNMapViewConst;
import com.dorsaza.radarnow.util.appcontext.App;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.osmdroid.tileprovider.constants.TilesCacheSettings;

public class CacheManager {
    /**
     * Thread group name for both executors, and also the name of the garbage subdirectory inside
     * the cache directory.
     */
    public static final String THREADGROUP_GARBAGE = "garbage";
    private static CacheManager _instance;
    /**
     * Held statically so the localViewCache() and fullViewCache() accessors hand out the same
     * objects that are registered as plugins.
     */
    private static LocalViewCache _localViewCache = new LocalViewCache();
    private static FullViewCache _fullViewCache = new FullViewCache();

    /**
     * Network request sequence number captured by the latest clearCache call.
     */
    protected static int sLastCacheResetSequence = 0;

    /**
     * Each plugin is asked for expired files on every collection pass and for its files when the
     * cache is cleared.
     */
    protected List<AbsCache> _cachePlugins = new ArrayList<>();

    /**
     * Concurrent queue, because UI, background and executor threads all add to it while the
     * collection task drains it.
     */
    protected Queue<File> _expiredFiles = new ConcurrentLinkedQueue<>();

    /**
     * Callbacks run once, in the collection executor's onFinishedAllTasks hook, then dropped from
     * the queue.
     */
    protected Queue<Runnable> _maintenanceFinished = new ConcurrentLinkedQueue<>();
    protected final AtomicInteger mSequenceGenerator = new AtomicInteger();
    protected volatile int mLastCacheClearSequence = 0;
    /**
     * Set after the first mkdirs attempt, so isCacheable creates the directory at most once per
     * instance.
     */
    boolean cacheDirCreated = false;
    SimpleThreadExecutor garbageRemovalPool = new SimpleThreadExecutor(1, THREADGROUP_GARBAGE);
    SimpleThreadExecutor garbageCollectionPool = new SimpleThreadExecutor(1, THREADGROUP_GARBAGE) {
        // Only schedules removal and does not wait for it, so the callbacks below can run before
        // the garbage files are gone.
        protected void onFinishedAllTasks() {
            removeGarbage();
            while (!_maintenanceFinished.isEmpty())
                _maintenanceFinished.remove().run();
            MightyLog.i("Cache: Finished collecting garbage.");
        }
    };
    /**
     * Must be assigned before the initializer below starts maintenance, since moving files needs
     * this directory; field and initializer code run in source order.
     */
    protected File garbageDirectory = new File(getCacheDir(), THREADGROUP_GARBAGE);

    {
        _cachePlugins.add(_localViewCache);
        _cachePlugins.add(_fullViewCache);
        _cachePlugins.add(new AbsCache.CountyMapCache());
        _cachePlugins.add(new AbsCache.OSMMapCache());

        // The plugin list is filled before startMaintenance runs, so the first collection pass
        // already asks every plugin.
        _cachePlugins.add(new AbsCache.OldCache());
    }

    {
        // Every new instance starts a collection pass while it is being built.
        startMaintenance();
    }

    public CacheManager() {
    }

    public static synchronized CacheManager instance() {
        if (_instance == null) _instance = new CacheManager();
        return _instance;
    }

    public static LocalViewCache localViewCache() {
        return _localViewCache;
    }

    public static FullViewCache fullViewCache() {
        return _fullViewCache;
    }

    protected List<AbsCache> cachePlugins() {
        return _cachePlugins;
    }

    public int getMinValidSequence() {
        return mLastCacheClearSequence;
    }

    /**
     * Atomic, so concurrent callers never get the same value; the first call returns 1.
     */
    public int getNextSequence() {
        return mSequenceGenerator.incrementAndGet();
    }

    /**
     * From API 29 on, the app's internal cache directory is used; older systems use
     * Android/data/<package>/cache/ on external storage.
     */
    public static File getCacheDir() {
        return GenericUtils.isCompatibleWithApi(29) ? App.context().getCacheDir() : new File("" + Environment.getExternalStorageDirectory() + String.format("/Android/data/%s/cache/", App.context().getPackageName()));
    }

    /**
     * Returns null when caching is off or when the key's file does not exist, so callers must
     * treat null as a cache miss.
     */
    public InputStream readCache(CacheKey key) {
        if (!instance().isCacheable()) return null;

        try {
            return openInputFileStream(key.file());
        } catch (FileNotFoundException e) {
            MightyLog.dd("debug", "No cache for: " + key.resourceId());
        }
        return null;
    }

    public InputStream openInputFileStream(File file) throws FileNotFoundException {
        if (!instance().isCacheable()) return null;

        return new BufferedInputStream(new FileInputStream(file));
    }

    public void saveCache(CacheKey key, InputStream is) {
        if (!instance().isCacheable()) return;

        // Keys that opt out of saving are skipped here and are also never reported by isCached.
        if (!key.isSaveCache()) return;
        try {
            OutputStream fos = openOutputFileStream(key.file(), 0);
            OutputStream bos = new BufferedOutputStream(fos);
            // Wrapped only when the stream is not buffered already, so the same stream is not
            // buffered twice.
            if (!(is instanceof BufferedInputStream)) is = new BufferedInputStream(is);
            try {
                StreamUtils.copy(is, bos);
                bos.close();
            } catch (Exception e) {
                // On a failed copy the underlying stream is closed and the partial file deleted,
                // so a later isCached does not find a truncated entry.
                if (fos != null) try { fos.close(); } catch (Exception ignored) { }
                key.file().delete();
                throw e;
            }
            MightyLog.dd("downloading", "Saved original cache for [" + key.resourceId() + "]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveCache(CacheKey key, byte[] bytes) {
        saveCache(key, new ByteArrayInputStream(bytes));
    }

    public void saveCache(CacheKey key, Bitmap bitmap) {
        if (!instance().isCacheable()) return;

        forceSaveCache(key, bitmap);
    }

    /**
     * Unlike saveCache, this ignores key.isSaveCache; it still writes nothing when caching is off,
     * because openOutputFileStream then returns null.
     */
    public void forceSaveCache(CacheKey key, Bitmap bitmap) {
        try {
            Timing timing = new Timing();
            OutputStream fos = openOutputFileStream(key.file(), 0);
            if (fos != null) {
                try {
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    fos.close();
                }
                MightyLog.dd("downloading", "Saved compressed cache for [" + key.resourceId() + "] in " + timing.duration() + " ms");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a buffered stream, or null when caching is off or the file cannot be opened; every
     * caller in this class passes attrs 0, so files are overwritten.
     */
    private OutputStream openOutputFileStream(File file, int attrs) {
        if (!instance().isCacheable()) return null;

        // Bit 0x8000 requests append mode
        boolean append = (attrs & 0x8000) != 0;
        try {
            // Creates missing directories first, because cache paths contain per-date and
            // per-station subfolders.
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file, append);
            OutputStream bos = new BufferedOutputStream(fos);
            return bos;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean isCached(CacheKey key) {
        if (!isCacheable()) return false;

        return key.isSaveCache() && key.file().exists();
    }

    /**
     * Caching counts as available only when the user setting allows it and the cache directory
     * exists after a single mkdirs attempt.
     */
    public boolean isCacheable() {
        if (!SettingsWrapperRadarNow.useCache()) return false;
        File dir = getCacheDir();
        if (!cacheDirCreated && dir != null) {
            dir.mkdirs();
            cacheDirCreated = true;
        }
        return (dir != null) && (dir.exists());
    }

    public void addExpiredFile(File file) {
        _expiredFiles.add(file);
    }

    public void addExpiredFiles(Collection<File> files) {
        _expiredFiles.addAll(files);
    }

    public void startMaintenance() {
        startMaintenance(null);
    }

    /**
     * Adding the callback is done on the UI thread and skipped when the same Runnable is already
     * queued. The collection pass is started right away.
     */
    public void startMaintenance(final Runnable afterMaintenance) {
        ThisApp.runOrPostOnUIThread("Cache Maintenance", new Runnable() {
            public void run() {
                if (afterMaintenance != null && !_maintenanceFinished.contains(afterMaintenance))
                    _maintenanceFinished.add(afterMaintenance);
            }
        });
        collectGarbage();
    }

    protected void collectGarbage() {
        garbageCollectionPool.execute(new Runnable() {
            public void run() {
                Timing timing = new Timing();
                MightyLog.i("Cache: Collect expired files.");
                // Two drains: first the files queued by earlier calls, then the files each plugin
                // adds. Example: 3 queued plus 5 from plugins logs 8.
                int files = moveFilesToGarbage(_expiredFiles);
                for (AbsCache cp : cachePlugins())
                    cp.collectExpiredFiles(_expiredFiles);
                files += moveFilesToGarbage(_expiredFiles);
                MightyLog.i("Cache: Collected expired files (" + files + ") in " + timing);
            }
        });
    }

    protected void removeGarbage() {
        garbageRemovalPool.execute(new Runnable() {
            public void run() {
                Timing timing = new Timing();
                MightyLog.i("Cache: Started removing garbage.");
                // Deletes the whole garbage directory, including files moved there by earlier
                // passes.
                MightyLog.i("Cache: Finished removing garbage (" + GenericUtils.deleteRecursive(garbageDirectory) + ") in " + timing);
            }
        });
    }

    /**
     * Renames each queued file into the garbage directory under an MD5 of a random int. The count
     * includes files whose rename failed, since the result of renameTo is ignored.
     */
    protected int moveFilesToGarbage(Queue<File> files) {
        Random random = new Random();
        int count = 0;
        while (!files.isEmpty()) {
            String garbageFileName = SecurityUtils.md5(String.valueOf(random.nextInt()));
            File file = files.poll();
            File garbageFile = new File(garbageDirectory, garbageFileName);
            // Created inside the loop because removeGarbage may have deleted the directory since
            // the last pass.
            garbageDirectory.mkdirs();
            file.renameTo(garbageFile);
            count++;
        }
        return count;
    }

    public void clearCache() {
        clearCache(null, false);
    }

    public void clearCache(final Runnable afterRun, final boolean clearMapCache) {
        // Must be called on the UI thread; the file work itself is moved to a background thread
        // below.
        ThreadUtils.shouldBeUIThread();
        RadarNow.core().dataLoader().clearCache();
        // Stored so other code can compare request sequence numbers with
        // getLastCacheResetSequence.
        sLastCacheResetSequence = RadarNow.core().networkRequestQueue().getSequenceNumber();
        RadarNowApp.doInBackgroundAsap(new Runnable() {
            public void run() {
                clearCacheInternal(afterRun, clearMapCache);
            }
        }, null);
    }

    public static int getLastCacheResetSequence() {
        return sLastCacheResetSequence;
    }

    protected void clearCacheInternal(Runnable afterClear, boolean clearMapCache) {
        MightyLog.i("Cache: Start schedule clearing...");
        ImageSupervisor.instance().clearMemoryCache();
        // Map tile caches are skipped unless clearMapCache is true, so a plain clearCache() keeps
        // downloaded map tiles.
        for (AbsCache cp : cachePlugins())
            if (!cp.isMap() || clearMapCache)
                cp.collectFilesForClearCache(_expiredFiles);
        MightyLog.i("Cache: Finished schedule clearing.");
        // The callback runs after the collected files have been moved to garbage, not after they
        // are deleted from disk.
        startMaintenance(afterClear);
    }

    /**
     * Deletes at once, without the garbage queue and without checking isCacheable.
     */
    public void removeCache(CacheKey key) {
        File f = key.file();
        f.delete();
    }

    public static String getCacheStats() {
        return getCacheStats(R.string.msg_cache_stats);
    }

    /**
     * The format gets six arguments: total count and size, then map count and size, then local
     * count and size; the local figures cover both the local-view and full-view folders.
     */
    public static String getCacheStats(int format) {
        DirectoryIterator localViewIterator = new DirectoryIterator();
        localViewIterator.visit(localViewCache().basePath());
        localViewIterator.visit(fullViewCache().basePath());
        DirectoryIterator mapViewIterator = new DirectoryIterator();
        for (File d : mapDirectories())
            mapViewIterator.visit(d);
        return String.format(ThisApp.string(format)
                , localViewIterator.count + mapViewIterator.count, GenericUtils.formatByteSize(localViewIterator.size + mapViewIterator.size)
                , mapViewIterator.count, GenericUtils.formatByteSize(mapViewIterator.size)
                , localViewIterator.count, GenericUtils.formatByteSize(localViewIterator.size)
        );
    }

    public static List<File> mapDirectories() {
        List<File> result = new ArrayList<File>();
        // Tile cache subfolders named after the aerial view and the current map() view.
        File mapnMapFile = new File(TilesCacheSettings.getTileCachePath(), RNMapViewConst.AERIAL.name());
        File ngosMapFile = new File(TilesCacheSettings.getTileCachePath(), RNMapViewConst.map().name());
        result.add(mapnMapFile);
        result.add(ngosMapFile);
        return result;
    }
}
