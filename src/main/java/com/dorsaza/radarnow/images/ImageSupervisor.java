/*
 * Tracks decoded bitmaps by key, along with the owners holding each one, and runs downloads and
 * cleanup as workers. Bitmaps enter the inventory through startSupervision, either from resources
 * or when a DownloadWorker finishes. When a record has lost all its owners, deleteLostImages moves
 * it to a deleted set. callForMaintenance then tries a MaintenanceWorker: its prepare() snapshots
 * the deleted and uncached sets, its execute() saves to the SD card cache and recycles off the UI
 * thread, and its finished() refills the thumbnails. Workers are created, prepared, submitted and
 * finished from the UI thread, because the maps are plain collections and checkMainThread requires
 * that thread in debug builds.
 */
package com.dorsaza.radarnow.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fentavik.lib.BitmapWrapper;
import com.fentavik.lib.CompletionSignal;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.SafeBitmapDrawable;
import com.fentavik.lib.SafeThread;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.core.settings.SettingsWrapperRadarNow;
import com.dorsaza.radarnow.util.appcontext.App;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.osmdroid.tileprovider.modules.ConfigurablePriorityThreadFactory;

public class ImageSupervisor {
    /**
     * The check uses >, so 11 queued deleted records, not 10, let maintenance start before the
     * interval has passed.
     */
    public static final int MAINTENANCE_FORCE_DELETED_IMAGES_COUNT = 10; // the number of queued, deleted images needed to launch managed clean up
    /**
     * Compared with Timing.duration() in MaintenanceWorker.canLaunch and also used as the
     * postDelayed delay, so a refused maintenance is retried 300 ms later.
     */
    public static final int MAINTENANCE_INTERVAL = 300; // minimum interval between maintenance calls

    /**
     * Created on the first instance() call; isInitialized() reports whether that has happened yet.
     */
    private static ImageSupervisor _instance;
    /**
     * Shared counter that gives every AbsWorker its own id, which appears in toString as key plus
     * id, e.g. "Maintenance-7".
     */
    static AtomicInteger idGenerator = new AtomicInteger(0);
    private final static int THREAD_POOL_SIZE = 3;

    /**
     * Replaceable through setFactory so tests can supply TestDownloadWorkerFactory; resetAll
     * installs a plain factory again.
     */
    private DownloadWorkerFactory _factory = new DownloadWorkerFactory();
    /**
     * Live records by key. A key may be a CacheKey or an Integer resource id from
     * getBitmapFromResources. The map keeps insertion order.
     */
    private Map<Object, BitmapRecord> _inventory = new LinkedHashMap<>();
    /**
     * Scaled copies handed back by maintenance. Insertion order lets the trim loop in
     * MaintenanceWorker.finished remove the earliest inserted first.
     */
    private Map<Object, BitmapRecord> _thumbnails = new LinkedHashMap<>();
    /**
     * Records waiting to be recycled; a MaintenanceWorker's prepare() moves them into its own
     * queue and clears this set.
     */
    private Set<BitmapRecord> _deletedBitmaps = new HashSet<>();
    /**
     * Keys of downloaded bitmaps not yet written to the SD cache. Maintenance saves only the
     * CacheKey entries and then clears the whole set.
     */
    private Set<Object> _uncachedBitmaps2 = new HashSet<>();
    /**
     * When true, unsubscribe recycles owner-less bitmaps at once instead of leaving them for
     * maintenance.
     */
    private boolean _isImmediateRecycle = false;


    /**
     * MaintenanceWorker.prepare replaces this signal and its finished() completes it;
     * isMaintenance() is true while the current one is open.
     */
    protected CompletionSignal _maintenanceCompleted = new CompletionSignal(0);
    /**
     * Checkpointed at the end of each maintenance run; canLaunch compares its duration with
     * MAINTENANCE_INTERVAL.
     */
    protected Timing _lastMaintenance = new Timing();
    /**
     * Posted with a delay when maintenance is refused. removeCallbacks runs just before each post,
     * so at most one retry waits on that handler.
     */
    protected Runnable _scheduleMaintenance = new Runnable() {
        @Override
        public void run() {
            callForMaintenance();
        }
    };

    /**
     * Holds one registered worker per key. Starting a new worker for a key terminates the old one,
     * and DownloadWorker.prepare registers itself here.
     */
    protected Map<CacheKey, AbsWorker> _activeWorkers = new HashMap<>();
    /**
     * Counters incremented by TestDownloadWorker and reset to zero by resetAll.
     */
    public int testSubmitted = 0;
    public int testStarted = 0;
    public int testResumed = 0;
    public int testCompleted = 0;
    public int testTerminated = 0;
    /**
     * Main-looper handler for callers that must post bookkeeping, as checkMainThread's error
     * message asks them to.
     */
    private Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * Shared pool of three threads that startWorker uses when it is given no executor; maintenance
     * and downloads both run here.
     */
    private ExecutorService _executor = Executors.newFixedThreadPool(
            THREAD_POOL_SIZE, new ConfigurablePriorityThreadFactory(Thread.NORM_PRIORITY, "ImageSupervisor thread"));

    private ImageSupervisor() {
    }

    /**
     * Thumbnail cap applied in MaintenanceWorker.finished; protected so a subclass can change it.
     */
    protected int maxThumbnailCount() {
        return 200;
    }

    public static ImageSupervisor instance() {
        if (_instance == null) {
            _instance = new ImageSupervisor();

        }

        return _instance;
    }

    public static boolean isInitialized() {
        return _instance != null;
    }

    public Handler handler() {
        return _handler;
    }

    /**
     * Looks in the live inventory first and then in the thumbnails, so a key held in both returns
     * the full-size bitmap. Returns null when neither map holds the key.
     */
    public Bitmap getBitmap(final Object key) {
        checkMainThread();

        if (_inventory.containsKey(key)) {
            return _inventory.get(key).bitmap();
        }

        if (_thumbnails.containsKey(key)) {
            return _thumbnails.get(key).bitmap();
        }

        return null;
    }

    /**
     * Checks only the live inventory, so a key held only as a thumbnail reports false even though
     * getBitmap returns a bitmap for it.
     */
    public boolean contains(final Object key) {
        return _inventory.containsKey(key);
    }

    /**
     * Null keys are ignored before anything is posted. On the UI thread, this terminates any
     * download registered for the key and drops every owner of its record. callForMaintenance then
     * has deleteLostImages move the owner-less record to the deleted set.
     */
    public void releaseBitmap(final Object key) {
        if (key == null) {
            return;
        }

        ThisApp.runOrPostOnUIThread("ImageSupervisor.releaseBitmap", new Runnable() {
            @Override
            public void run() {
                MightyLog.dd("tests", "Releasing bitmap " + key);
                stopWorker(key);

                BitmapRecord record = _inventory.get(key);

                if (record != null) {
                    record.removeAllOwners();
                }

                callForMaintenance();
            }
        });
    }

    /**
     * The keys are copied first, and each record found is queued for recycling before anything is
     * removed. That keeps the loop over keys undisturbed when the caller passes the inventory's
     * own key set, as resetAll does. Removing from a map while iterating its key set would throw.
     * Keys with no record are skipped.
     */
    public void releaseAll(final Set<Object> keys) {
        ThisApp.runOrPostOnUIThread("ImageSupervisor.releaseAll", new Runnable() {
            @Override
            public void run() {
                Set<Object> releaseKeys = new HashSet<>();


                for (Object key : keys) {
                    releaseKeys.add(key);

                    BitmapRecord record = _inventory.get(key);
                    if (record != null) {
                        _deletedBitmaps.add(record);
                    }
                }

                for (Object key : releaseKeys) {
                    _inventory.remove(key);
                }

                callForMaintenance();
            }
        });
    }

    /**
     * Removes the worker registered for the key and only marks it terminated. A worker that has
     * not run yet then skips execute() in run(), and a running download fails the save check in
     * finished().
     */
    protected void stopWorker(final Object key) {
        checkMainThread();

        final AbsWorker existingWorker = _activeWorkers.remove(key);

        if (existingWorker != null) {
            MightyLog.dd("tests", "Terminating existing worker: " + existingWorker + " in stopWorker for key: " + key);

            existingWorker.setTerminated();
        }
    }

    /**
     * When a record exists with a different bitmap, the old bitmap goes into a new record in the
     * deleted set, the record switches to the new bitmap, and maintenance is requested. When no
     * record exists, a new one is stored. Either way the owner is added, so the same bitmap and a
     * second owner just grow the owner map. The result is never null.
     */
    public BitmapRecord startSupervision(Object key, Bitmap bitmap, ImageOwner owner) {
        checkMainThread();

        BitmapRecord record = _inventory.get(key);

        if (record != null) {
            if (record.bitmap() != bitmap) {
                BitmapRecord oldRecord = new BitmapRecord(record.bitmap(), key);

                _deletedBitmaps.add(oldRecord);
                record.setBitmap(bitmap);

                callForMaintenance();
            }
        } else {
            record = new BitmapRecord(bitmap, key);
            _inventory.put(key, record);
        }

        record.addOwner(owner);

        return record;
    }

    /**
     * Overwrites any thumbnail with the same key without recycling it; MaintenanceWorker.finished
     * recycles the old one before calling this.
     */
    public void addThumbnail(BitmapRecord record) {
        _thumbnails.put(record.key(), record);
    }

    /**
     * An existing record for the resource id is shared by adding the owner. Otherwise decoding is
     * tried up to three times. After an OutOfMemoryError it calls outOfMemory(), which recycles
     * thumbnails and requests maintenance, and it waits on that signal with await(10L) before the
     * next try.
     */
    private Bitmap getBitmapFromResources(int resId, ImageOwner owner) {
        checkMainThread();

        BitmapRecord record = _inventory.get(resId);
        if (record != null) {
            record.addOwner(owner);
            return record.bitmap();
        }

        Bitmap bitmap = null;

        int retryCount = 3;

        while (retryCount > 0) {
            try {
                WindowManager wm = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = true;
                bitmap = BitmapFactory.decodeResource(App.context().getResources(), resId, options);

                bitmap.getWidth();
                bitmap.getHeight();

                break;
            } catch (OutOfMemoryError e) {
                MightyLog.i("ERROR: OutOfMemory error during getBitmapFromResources. ResId = " + resId + ". Cleaning some memory.");

                outOfMemory().await(10L);

                --retryCount;
            }
        }

        // After three failed attempts the bitmap stays null and nothing is registered.
        if (bitmap == null) {
            return null;
        }

        // The Integer resource id becomes the inventory key, so resource images share the map with
        // CacheKey entries.
        record = startSupervision(resId, bitmap, owner);

        return record != null ? record.bitmap() : null;
    }

    /**
     * A null bitmap from failed decoding is still wrapped, together with the given name, in a
     * SafeBitmapDrawable.
     */
    public BitmapDrawable getDrawableFromResources(int resId, ImageOwner owner, String name) {
        Bitmap bitmap = getBitmapFromResources(resId, owner);

        return new SafeBitmapDrawable(bitmap, name);
    }

    /**
     * Returns the live set, not a copy. DownloadWorker.finished adds to it and
     * MaintenanceWorker.prepare drains it.
     */
    public Set<Object> uncachedBitmaps() {
        checkMainThread();

        return _uncachedBitmaps2;
    }

    public DownloadWorker loadFromURLAsync(CacheKey key, String url, ImageOwner owner) {
        return loadFromURLAsync(key, url, owner, null);
    }

    /**
     * Builds one delegate with the given executor. startWorker falls back to the shared pool when
     * the delegate's executor is null.
     */
    public DownloadWorker loadFromURLAsync(CacheKey key, String url, ImageOwner owner, ThreadPoolExecutor executor) {
        DownloadWorkerMonitor.DownloadWorkerDelegate delegate = new DownloadWorkerMonitor.DownloadWorkerDelegate(key, url, owner);
        delegate.setExecutor(executor);

        return loadFromURLAsync(delegate);
    }

    /**
     * A delegate without a monitor gets its own monitor. If that monitor refuses the delegate,
     * nothing starts and null is returned. Otherwise the current factory builds a worker, the
     * worker is linked back to the delegate, and it is launched on the delegate's executor.
     */
    public DownloadWorker loadFromURLAsync(DownloadWorkerMonitor.DownloadWorkerDelegate delegate) {
        if (delegate.monitor() == null) {
            DownloadWorkerMonitor monitor = new DownloadWorkerMonitor(delegate.owner(), delegate.executor());
            boolean added = monitor.add(delegate);

            if (added == false) {
                return null;
            }

            monitor.prepareToSubmit();
        }

        DownloadWorker worker = _factory.newDownloadWorker(delegate);
        delegate.setWorker(worker);

        startWorker(worker, delegate.executor());

        return worker;
    }

    /**
     * Blocks the calling thread until the monitor reports its tasks done or the timeout passes. It
     * then reads the bitmap from the delegate's worker, which is still null if the download failed
     * or had not finished.
     */
    public Bitmap loadFromURLAndWait(CacheKey key, String url, ImageOwner owner, int timeoutSeconds) {
        DownloadWorkerMonitor monitor = new DownloadWorkerMonitor(owner, null);

        DownloadWorkerMonitor.DownloadWorkerDelegate delegate = monitor.add(key, url);
        monitor.submit();
        monitor.awaitAllTasksCompleted(timeoutSeconds);

        return delegate.worker().bitmap();
    }

    /**
     * Each URL gets a NoCacheKey built from itself. Nothing is returned, so this only waits for
     * the downloads to finish or time out.
     */
    public void loadFromURLAndWait(List<String> urls, ImageOwner owner, int timeoutSeconds) {
        DownloadWorkerMonitor monitor = new DownloadWorkerMonitor(owner, null);

        for (String url : urls) {
            monitor.add(new CacheKey.NoCacheKey(url), url);
        }

        monitor.submit();
        monitor.awaitAllTasksCompleted(timeoutSeconds);
    }

    /**
     * Uses a fixed timeout of 15 for the blocking download.
     */
    public Bitmap loadFromURL(String url, ImageOwner owner) {
        return loadFromURLAndWait(new CacheKey.NoCacheKey(url), url, owner, 15);
    }

    public boolean isImmediateRecycle() {
        return _isImmediateRecycle;
    }

    public void setImmediateRecycle(boolean value) {
        _isImmediateRecycle = value;
    }

    /**
     * Drops the owner from every record. In immediate-recycle mode, records left with no owner are
     * removed and recycled at once. Otherwise they wait until callForMaintenance runs
     * deleteLostImages, which moves them to the deleted set.
     */
    public void unsubscribe(final ImageOwner owner) {
        ThisApp.runOrPostOnUIThread("ImageSupervisor.unsubscribe", new Runnable() {
            @Override
            public void run() {
                // Keys are collected first so the inventory is not changed while its key set is
                // being iterated.
                List<Object> removals = new ArrayList<>();

                for (Object key : _inventory.keySet()) {
                    BitmapRecord record = _inventory.get(key);

                    record.removeOwner(owner);

                    if (record.getOwnerCount() <= 0) {
                        removals.add(key);
                    }
                }

                if (isImmediateRecycle()) {
                    for (Object key : removals) {
                        BitmapRecord record = _inventory.get(key);
                        _inventory.remove(key);

                        // Do not recycle a bitmap that is still shared by another record
                        boolean isDuplicate = false;
                        for (BitmapRecord other : _inventory.values()) {
                            if (other.bitmap() == record.bitmap()) {
                                isDuplicate = true;
                                break;
                            }
                        }

                        if (!isDuplicate) {
                            record.recycleBitmap();
                        }
                    }
                }

                callForMaintenance();
            }
        });
    }

    /**
     * Adds an owner only to an existing record. An unknown key is ignored and starts no download.
     */
    public void subscribe(final CacheKey key, final ImageOwner owner) {
        ThisApp.runOrPostOnUIThread("ImageSupervisor.subscribe", new Runnable() {
            @Override
            public void run() {
                BitmapRecord record = _inventory.get(key);
                if (record != null) {
                    record.addOwner(owner);
                }
            }
        });
    }

    public int getBitmapCount() {
        return _inventory.size();
    }

    public int getBitmapCount(ImageOwner owner) {
        return getOwnedBitmaps(owner).size();
    }

    /**
     * Scans the whole inventory for records this owner holds; thumbnails are never included.
     */
    public Set<BitmapRecord> getOwnedBitmaps(ImageOwner owner) {
        Set<BitmapRecord> result = new HashSet<>();

        for (BitmapRecord record : _inventory.values()) {
            if (record.isOwnedBy(owner)) {
                result.add(record);
            }
        }

        return result;
    }

    /**
     * Each record this owner holds whose key is not in inViewTiles loses that owner, and records
     * still held by others stay. The logged count covers every owned record checked, e.g. 5 owned
     * with 3 in view logs 5 and releases 2.
     */
    public void releaseOutOfViewImages(final List<CacheKey> inViewTiles, final ImageOwner owner) {
        ThisApp.runOrPostOnUIThread("ImageSupervisor.releaseOutOfViewImages", new Runnable() {
            @Override
            public void run() {
                Set<BitmapRecord> ownedTiles = getOwnedBitmaps(owner);

                for (BitmapRecord record : ownedTiles) {
                    if (!inViewTiles.contains(record.key())) {
                        record.removeOwner(owner);
                    }
                }

                ImageSupervisor.instance().callForMaintenance();

                if (ownedTiles.size() > 0) {
                    MightyLog.dd("memory", "Tile Buffer released " + ownedTiles.size() + " tiles. Total tiles needed: " + inViewTiles.size());
                }
            }
        }
        );
    }

    public int getThumbnailCount() {
        return _thumbnails.size();
    }

    public int getActiveWorkersCount() {
        return _activeWorkers.size();
    }

    public int getUncachedBitmapsCount() {
        return _uncachedBitmaps2.size();
    }

    public int getDeletedBitmapsCount() {
        return _deletedBitmaps.size();
    }

    /**
     * Only later loadFromURLAsync calls use the new factory; workers already created keep their
     * class.
     */
    public void setFactory(DownloadWorkerFactory factory) {
        _factory = factory;
    }

    protected void startWorker(AbsWorker worker) {
        startWorker(worker, null);
    }

    /**
     * Does all its work from the UI thread. If canLaunch() refuses, the worker is marked
     * terminated and onRejected completes its signal. Otherwise any worker already registered
     * under the same non-null key is terminated and unregistered, then onCreated and prepare run.
     * If submit returns null, the worker is unregistered and started on its own SafeThread.
     * onSubmitted sits in finally, so it runs even when submit throws.
     */
    protected void startWorker(final AbsWorker worker, final ExecutorService executorService) {
        MightyLog.dd("tests", "Starting worker: " + worker);

        ThisApp.runOrPostOnUIThread("ImageSupervisor.startWorker", new Runnable() {
            @Override
            public void run() {
                if (!worker.canLaunch()) {
                    worker.setTerminated();
                    worker.onRejected();
                    return;
                }

                // Only DownloadWorker.prepare puts entries into _activeWorkers, so a
                // MaintenanceWorker's "Maintenance" key never finds an existing worker here.
                if (worker.key() != null) {
                    AbsWorker existingWorker = _activeWorkers.remove(worker.key());
                    if (existingWorker != null) {
                        MightyLog.dd("tests", "Terminating existing worker: " + existingWorker + " when launching " + worker);
                        existingWorker.setTerminated();
                    }
                }

                worker.onCreated();
                // For a download, prepare() registers this worker under its key, which is why the
                // previous one is removed and terminated first.
                worker.prepare();

                boolean submitted = false;

                try {
                    if (executorService != null) {
                        submitted = (executorService.submit(worker) != null);

                        if (submitted == false) {
                            MightyLog.i("ImageSupervisor.startWorker: Could not submit worker: " + worker);
                            stopWorker(worker.key());
                        }
                    } else {
                        submitted = (_executor.submit(worker) != null);

                        if (submitted == false) {
                            MightyLog.i("ImageSupervisor.startWorker: Could not submit worker: " + worker);
                            stopWorker(worker.key());
                        }
                    }

                    if (submitted == false) {
                        SafeThread thread = new SafeThread(worker);
                        thread.start();
                    }
                } finally {
                    worker.onSubmitted();
                }
            }
        });
    }

    /**
     * Skipped in tests. In debug builds it throws when called off the UI thread, and in other
     * builds it does nothing.
     */
    public void checkMainThread() {
        if (TestHelper.isInTests()) {
            return;
        }

        if (SettingsWrapperRadarNow.isDebug() && !ThreadUtils.isUiThread()) {
            throw new RuntimeException("Bookkeeping should be done on the main thread only. Make sure that you are calling these inside handler().post().");
        }
    }

    /**
     * True while the signal installed by the latest MaintenanceWorker.prepare is still open.
     */
    public boolean isMaintenance() {
        return !_maintenanceCompleted.isCompleted();
    }

    public CompletionSignal maintenanceCompleted() {
        return _maintenanceCompleted;
    }

    public void awaitMaintenanceCompleted() {
        maintenanceCompleted().await();
    }

    /**
     * Moves owner-less records to the deleted set immediately, then offers a MaintenanceWorker
     * that canLaunch may refuse. For example, 5 deleted records 100 ms after the last run are
     * refused and a retry is posted 300 ms later. With no run open, 11 deleted records start
     * maintenance at once.
     */
    public void callForMaintenance() {
        checkMainThread();

        deleteLostImages();

        startWorker(new MaintenanceWorker());
    }

    /**
     * This bypasses canLaunch() and the executor. Off the main thread, it first waits for any run
     * in progress; on the main thread it does not, since that run completes on the main thread.
     * It then runs prepare() and run() on the calling thread. The second wait returns once
     * finished() has completed the signal that prepare() replaced.
     */
    public void forceMaintenance() {
        checkMainThread();

        Timing t = new Timing();

        MightyLog.dd("downloading", "Start Force Maintenance");

        if (!ThreadUtils.isUiThread()) {
            awaitMaintenanceCompleted();
        }

        MaintenanceWorker worker = new MaintenanceWorker();

        worker.prepare();
        worker.run();

        awaitMaintenanceCompleted();

        MightyLog.dd("downloading", "Inventory status: " + status());
        MightyLog.dd("downloading", "Finished Force Maintenance in " + t.duration() + " ms");
    }

    /**
     * Runs on every callForMaintenance, so a record that loses its last owner is queued for
     * recycling before maintenance is even allowed to launch.
     */
    protected void deleteLostImages() {
        checkMainThread();

        Set<Object> releaseKeys = new HashSet<>();

        // Records without owners are moved from the inventory to the deleted set.
        for (Map.Entry<Object, BitmapRecord> entry : _inventory.entrySet()) {
            BitmapRecord record = entry.getValue();

            if (record.getOwnerCount() <= 0) {
                releaseKeys.add(entry.getKey());
                _deletedBitmaps.add(record);
            }
        }

        // Keys are removed only after the entry loop, because removing during it would break the
        // iteration.
        for (Object key : releaseKeys) {
            _inventory.remove(key);
        }
    }

    /**
     * releaseAll may run later and is given the live key set, so it sees the inventory as it is
     * then. Clearing _activeWorkers does not mark the workers terminated. A download still running
     * therefore finds its key missing in finished() and sends its bitmap to the deleted set.
     */
    public void resetAll() {
        releaseAll(_inventory.keySet());
        setFactory(new DownloadWorkerFactory());

        _activeWorkers.clear();

        recycleThumbnails();

        testSubmitted = 0;
        testStarted = 0;
        testResumed = 0;
        testCompleted = 0;
        testTerminated = 0;
    }

    /**
     * Waits on each registered worker in turn with awaitCompletion(10), so several pending keys
     * add up their waits. Keys with no registered worker are logged as already completed.
     */
    public void await(CacheKey[] keys) {
        for(CacheKey key : keys) {
            AbsWorker worker = _activeWorkers.get(key);

            if (worker != null) {
                worker.awaitCompletion(10);
            }
            else {
                MightyLog.dd("tests", "Already completed: " + key);
            }
        }
    }

    /**
     * True from a download's prepare() until finished() or stopWorker removes the key, or until
     * another worker replaces it.
     */
    public boolean isDownloading(CacheKey key) {
        return _activeWorkers.containsKey(key);
    }

    /**
     * In tests, the status also lists the inventory keys and the deleted records, whose toString
     * is their key.
     */
    public String status() {
        if (TestHelper.isInTests()) {
            String SEPARATOR = ", ";
            String inventoryString = TextUtils.join(SEPARATOR, _inventory.keySet());
            String deletedString = TextUtils.join(SEPARATOR, _deletedBitmaps.toArray());

            return String.format("Inventory: %d [%s]\nThumbnails: %d, Active workers: %d, Uncached bitmaps: %d\nDeleted bitmaps: %d [%s]",
                    _inventory.size(),
                    inventoryString,
                    _thumbnails.size(),
                    _activeWorkers.size(),
                    uncachedBitmaps().size(),
                    _deletedBitmaps.size(),
                    deletedString);

        }

        return String.format("Inventory: %d, Thumbnails: %d, Active workers: %d, Uncached bitmaps: %d, Deleted bitmaps: %d",
                _inventory.size(),
                _thumbnails.size(),
                _activeWorkers.size(),
                uncachedBitmaps().size(),
                _deletedBitmaps.size());
    }

    /**
     * Returns at once with a signal. The signal completes after the UI-thread runnable has
     * recycled the thumbnails, requested a GC and called for maintenance. Decode and download
     * retries wait on it with await(10L).
     */
    public CompletionSignal outOfMemory() {
        final CompletionSignal completed = new CompletionSignal();

        ThisApp.runOrPostOnUIThread("ImageSupervisor.outOfMemory", new Runnable() {
            @Override
            public void run() {
                recycleThumbnails();

                Runtime.getRuntime().gc();
                callForMaintenance();

                completed.complete();
            }
        });

        return completed;
    }

    /**
     * Recycles every thumbnail bitmap and then empties the map; thumbnails have no owner check.
     */
    protected void recycleThumbnails() {
        for (BitmapRecord thumbnailRecord : _thumbnails.values()) {
            thumbnailRecord.recycleBitmap();
        }

        _thumbnails.clear();
    }

    public void clearMemoryCache() {
        ThisApp.runOrPostOnUIThread("ImageSupervisor.clearMemoryCache", new Runnable() {
            @Override
            public void run() {
                recycleThumbnails();
            }
        });
    }

    /**
     * A bitmap already in the inventory or the thumbnails settles the promise at once. Otherwise
     * the delegate's onCompleted reads the inventory again, so a download that was not saved sets
     * null, or the thumbnail if one holds the key.
     */
    public Promise<Bitmap> requestBitmap(final CacheKey key, final String url, final ImageOwner owner)
    {
        final Promise<Bitmap> result = new Promise<>();

        Bitmap bitmap = ImageSupervisor.instance().getBitmap(key);
        if (bitmap != null) {
            result.set(bitmap);
        } else {
            DownloadWorkerMonitor.DownloadWorkerDelegate downloadDelegate = new DownloadWorkerMonitor.DownloadWorkerDelegate(key, url, owner) {
                @Override
                public void onCompleted() {
                    super.onCompleted();

                    Bitmap bitmap = ImageSupervisor.instance().getBitmap(key);
                    result.set(bitmap);
                }
            };

            ImageSupervisor.instance().loadFromURLAsync(downloadDelegate);
        }

        return result;
    }

    public interface Terminatable {
        public void terminate(boolean beforeExecution);
    }

    public interface ImageOwner {
        public void releaseBitmaps();
    }

    /**
     * Default owner whose releaseBitmaps unsubscribes it from every record it holds.
     */
    public static class AbsImageOwner implements ImageOwner {
        @Override
        public void releaseBitmaps() {
            ImageSupervisor.instance().unsubscribe(this);
        }
    }

    /**
     * Owners live in a WeakHashMap, so an owner that is garbage collected stops counting without
     * removeOwner. The stored value 1 is never read, so owner A added twice plus owner B gives a
     * count of 2.
     */
    public static class BitmapRecord extends BitmapWrapper {
        private WeakHashMap<ImageOwner, Integer> _owners = new WeakHashMap<>();
        Object _key;
        boolean _thumbnailable;

        public BitmapRecord(Bitmap bitmap, Object key) {
            super(bitmap);
            _key = key;
        }

        public Object key() {
            return _key;
        }

        @Override
        public String toString() {
            return _key.toString();
        }

        public void addOwner(ImageOwner owner) {
            _owners.put(owner, 1);
        }

        public void removeOwner(ImageOwner owner) {
            _owners.remove(owner);
        }

        public void removeAllOwners() {
            _owners.clear();
        }

        public boolean isOwnedBy(ImageOwner owner) {
            return _owners.containsKey(owner);
        }

        public int getOwnerCount() {
            return _owners.size();
        }

        public boolean isThumbnailable() {
            return _thumbnailable;
        }

        public void setThumbnailable(boolean isThumbnailable) {
            _thumbnailable = isThumbnailable;
        }
    }

    /**
     * Builds inner-class workers bound to the singleton returned by instance().
     */
    public static class DownloadWorkerFactory {
        public DownloadWorker newDownloadWorker(DownloadWorkerMonitor.DownloadWorkerDelegate delegate) {
            return ImageSupervisor.instance().new DownloadWorker(delegate);
        }
    }

    /**
     * A latch of 1 holds execute() until resume() is called; a latch of 0 lets it pass straight
     * through to the real download.
     */
    public class TestDownloadWorker extends DownloadWorker {
        CountDownLatch _resumed;

        public TestDownloadWorker(DownloadWorkerMonitor.DownloadWorkerDelegate delegate, boolean suspend) {
            super(delegate);
            _resumed = new CountDownLatch(suspend ? 1 : 0);
        }

        @Override
        public void prepare() {
            ++ImageSupervisor.instance().testSubmitted;

            super.prepare();
        }

        @Override
        public void terminate(boolean isBeforeExecution) {
            ++ImageSupervisor.instance().testTerminated;

            super.terminate(isBeforeExecution);
        }

        /**
         * Blocks a pool thread while suspended, so three suspended workers fill the default
         * three-thread executor. If interrupted, it logs the interruption and still downloads.
         */
        @Override
        public void execute() {
            MightyLog.dd("tests", "Enter internalRun: " + toString() + ", waiting for resume...");
            ++ImageSupervisor.instance().testStarted;

            try {
                _resumed.await();
                MightyLog.dd("tests", "Resumed: " + toString());
                ++ImageSupervisor.instance().testResumed;
            } catch (InterruptedException e) {
                e.printStackTrace();

                MightyLog.dd("tests", "Resume waiting interrupted: " + toString());
            }

            super.execute();
        }

        public void resume() {
            MightyLog.dd("tests", "Resuming " + this.toString());
            _resumed.countDown();
        }

        @Override
        public void onCompleted() {
            ++ImageSupervisor.instance().testCompleted;

            super.onCompleted();
        }
    }

    public static class TestDownloadWorkerFactory extends DownloadWorkerFactory {
        private boolean _createPaused;

        public TestDownloadWorkerFactory(boolean suspended) {
            _createPaused = suspended;
        }

        @Override
        public DownloadWorker newDownloadWorker(DownloadWorkerMonitor.DownloadWorkerDelegate delegate) {
            return ImageSupervisor.instance().new TestDownloadWorker(delegate, _createPaused);
        }
    }

    /**
     * Carries one download. execute() loads the bitmap on a pool or fallback thread, and
     * finished() on the UI thread decides whether it enters the inventory.
     */
    public class DownloadWorker extends AbsWorker {
        private CacheKey _key;
        private String _url;
        private Bitmap _bitmap;
        private BitmapRecord _bitmapRecord;
        private ImageOwner _owner;

        /**
         * True when the bitmap came from the network rather than from the cache and caching is
         * enabled; finished() then queues the key for maintenance to save.
         */
        private boolean _needAddToCache = false;

        private DownloadWorkerMonitor.DownloadWorkerDelegate _delegate;

        public DownloadWorker(DownloadWorkerMonitor.DownloadWorkerDelegate delegate) {
            _key = delegate.key();
            _url = delegate.url();
            _owner = delegate.owner();

            _delegate = delegate;
        }

        public DownloadWorkerMonitor.DownloadWorkerDelegate delegate() {
            return _delegate;
        }

        public Bitmap bitmap() {
            return _bitmap;
        }

        public String toString() {
            return "Download of " + super.toString();
        }

        @Override
        public Object key() {
            return _key;
        }

        /**
         * Also needs the delegate's approval, which startWorker checks on the UI thread before any
         * submission.
         */
        @Override
        public boolean canLaunch() {
            return super.canLaunch() && delegate().canDownload();
        }

        @Override
        public void onRejected() {
            super.onRejected();
            delegate().onRejected();
        }

        @Override
        protected void onTerminatedBeforeExecution() {
            super.onTerminatedBeforeExecution();
            delegate().onTerminatedBeforeExecution();
        }

        /**
         * Registering here, on the UI thread before submission, makes isDownloading true as soon
         * as startWorker's runnable has run.
         */
        public void prepare() {
            super.prepare();

            ImageSupervisor.this._activeWorkers.put(_key, this);

            MightyLog.dd("debug", "Before execute: " + _key.resourceId());
        }

        public void onSubmitted() {
            super.onSubmitted();
            delegate().onSubmitted();
            MightyLog.dd("tests", "Submitted: " + toString());
        }

        @Override
        protected void onStartExecution() {
            super.onStartExecution();
            delegate().onStartExecution();
            MightyLog.dd("tests", "onStartExecution: " + toString());
        }

        /**
         * Makes up to three load attempts while the bitmap stays null. An OutOfMemoryError waits
         * for outOfMemory()'s cleanup signal and still counts as an attempt. Other throwables
         * propagate to run()'s finally. For example, null, null and then a bitmap succeeds on
         * attempt three.
         */
        public void execute() {
            MightyLog.dd("tests", "Enter DownloadWorker.internalRun: " + toString());

            if (isTerminated()) {
                return;
            }

            if (delegate().isPriority()) {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
            }

            int attemptCount = 0;

            while (_bitmap == null && attemptCount < 3) {
                BitmapDownloader downloader = new BitmapDownloader(_url, _key);
                try {
                    _bitmap = downloader.load();

                    boolean isReturnedFromCache = downloader.isCached();
                    boolean isCacheEnabled = CacheManager.instance().isCacheable();

                    _needAddToCache = !isReturnedFromCache && isCacheEnabled;
                }catch (OutOfMemoryError e) {
                    MightyLog.i("ERROR: OutOfMemory error during DownloadWorker.execute. Cache key = " + _key + ". Cleaning some memory.");

                    outOfMemory().await(10L);
                }

                ++attemptCount;

                if (_bitmap == null) {
                    MightyLog.i("Attempt " + attemptCount + " of 3 downloadBitmap returned null: " + _url);
                }
            }

            // The record is built off the UI thread but joins the inventory only in finished().
            if (_bitmap != null) {
                _bitmapRecord = new BitmapRecord(_bitmap, _key);
            }
        }


        @Override
        protected void onFinishExecution() {
            super.onFinishExecution();
            delegate().onFinishExecution();
        }

        @Override
        public void onCompleted() {
            super.onCompleted();
            delegate().onCompleted();
        }

        public void finished() {
            super.finished();

            // The key is queued for caching even when the save below fails. Maintenance then finds
            // no inventory record for it and skips it.
            if (_bitmap != null) {
                if (_needAddToCache) {
                    ImageSupervisor.this.uncachedBitmaps().add(_key);
                }
            }

            // Saving needs four things: a record, a key still registered, a worker not terminated,
            // and the delegate's approval. A worker replaced through startWorker or stopWorker is
            // marked terminated, so its late result is never saved.
            boolean save = _bitmapRecord != null && ImageSupervisor.this._activeWorkers.containsKey(_key) && !isTerminated() && delegate().validate(_bitmap);
            MightyLog.dd("tests", "DownloadWorker.finished. Key: " + _key + ", save: " + save);

            if (save) {
                BitmapRecord record = ImageSupervisor.this.startSupervision(_key, _bitmap, _owner);
                record.setThumbnailable(delegate().isAllowThumbnails());

                ImageSupervisor.this._activeWorkers.remove(_key);

                // unuse() is called on the temporary wrapper rather than recycleBitmap, because
                // the same Bitmap now lives in the inventory record.
                _bitmapRecord.unuse();

                MightyLog.dd("tests", "Saved bitmap. Key: " + _key + ", total count: " + ImageSupervisor.this.getBitmapCount());
            } else {
                if (_bitmapRecord != null) {
                    ImageSupervisor.this._deletedBitmaps.add(_bitmapRecord);
                }

                // The key is removed only if it still maps to this worker, so a newer download
                // registered under the same key stays registered.
                if (ImageSupervisor.this._activeWorkers.get(_key) == this) {
                    ImageSupervisor.this._activeWorkers.remove(_key);
                }
            }

            callForMaintenance();
        }
    }

    /**
     * Cleans up in two phases. prepare() on the UI thread snapshots the deleted records and cache
     * keys, execute() works from those private copies on another thread, and finished() merges
     * thumbnails back on the UI thread.
     */
    protected class MaintenanceWorker extends AbsWorker {
        private Set<BitmapRecord> _recyclerQueue = new HashSet<>();
        /**
         * Bitmaps of deleted records that a live inventory record still wraps; their records get
         * unuse() instead of being recycled.
         */
        private Set<Bitmap> _keepBitmaps = new HashSet<>();
        /**
         * Maps each cache key to its inventory record at prepare time, or to null when the key has
         * no record.
         */
        private Map<CacheKey, BitmapRecord> _cacheQueue = new HashMap<>();

        private int _recycledCount = 0;
        private Timing _maintenanceTiming;
        /**
         * Thumbnails created off the UI thread; they are added to _thumbnails only in finished().
         */
        private Set<BitmapRecord> _returningThumbnails = new HashSet<>();

        protected MaintenanceWorker() {
            super();
        }

        @Override
        public Object key() {
            return "Maintenance";
        }

        @Override
        public boolean canLaunch() {
            boolean canLaunch = _lastMaintenance.duration() > MAINTENANCE_INTERVAL || getDeletedBitmapsCount() > MAINTENANCE_FORCE_DELETED_IMAGES_COUNT;
            // While a run's signal is open, a new run is refused whatever the time or the deleted
            // count.
            canLaunch = !isMaintenance() && canLaunch;

            // In tests, you should call force
            if (!canLaunch && !TestHelper.isInTests()) {
                ThisApp.handler().removeCallbacks(_scheduleMaintenance);
                ThisApp.handler().postDelayed(_scheduleMaintenance, MAINTENANCE_INTERVAL);
            }

            return canLaunch;
        }

        @Override
        public void prepare() {
            super.prepare();

            // Installed before any other work, so isMaintenance() is true from here until
            // finished() completes it.
            _maintenanceCompleted = new CompletionSignal();

            _maintenanceTiming = new Timing();
            MightyLog.dd("debug", "Maintenance: Started");


            // Moving the records into this worker's queue lets new deletions collect for the next
            // run without touching the set the worker thread iterates.
            _recyclerQueue.addAll(_deletedBitmaps);
            _deletedBitmaps.clear();

            Set<Bitmap> deleteBitmaps = new HashSet<>();

            for (BitmapRecord record : _recyclerQueue) {
                if (record == null) {
                    throw new RuntimeException("MaintenanceWorker.prepare: BitmapRecord can't be null.");
                }
                deleteBitmaps.add(record.bitmap());
            }

            // Bitmaps still referenced from the inventory must not be recycled
            for (BitmapRecord record : _inventory.values()) {
                // The match is by Bitmap object, not by key. A bitmap shared by a deleted record
                // and a live one, as after a record switches back to it, is kept.
                if (deleteBitmaps.contains(record.bitmap())) {
                    _keepBitmaps.add(record.bitmap());
                }
            }


            // Only CacheKey keys are queued. Their records are looked up now on the UI thread, and
            // null values are skipped later in saveCache.
            for (Object key : uncachedBitmaps()) {
                if (key instanceof CacheKey) {
                    _cacheQueue.put((CacheKey)key, _inventory.get(key));
                }
            }

            // Cleared for every key, so keys that are not CacheKeys are dropped without being
            // saved.
            uncachedBitmaps().clear();
        }

        @Override
        public void finished() {
            Timing timingTool = new Timing();

            // The cap counts stored plus returning thumbnails. With 190 stored, 20 returning and a
            // cap of 200, the 10 earliest inserted are evicted and recycled.
            int thumbnailBefore = getThumbnailCount() + _returningThumbnails.size();
            // Each pass removes only the first key of the insertion-ordered map and then restarts
            // the iteration, so the map is never iterated after being changed.
            while (getThumbnailCount() > 0 && getThumbnailCount() + _returningThumbnails.size() > maxThumbnailCount()) {
                for (Object key : _thumbnails.keySet()) {
                    _thumbnails.remove(key).recycleBitmap();
                    break; // Comodification is ok, since we are breaking here.
                }
            }

            // A returning thumbnail replaces any stored one with the same key, recycling the
            // stored bitmap first.
            for (BitmapRecord record : _returningThumbnails) {
                if (_thumbnails.containsKey(record.key())) {
                    _thumbnails.remove(record.key()).recycleBitmap();
                }

                addThumbnail(record);
            }

            if (timingTool.duration() > 100) {
                MightyLog.i("WARNING: Cleaning/adding [" + thumbnailBefore + "] tumbnails took too long: " + timingTool.duration() + " ms");
            }

            // Checkpointed before the signal completes, so canLaunch measures the interval from
            // the end of this run.
            _lastMaintenance.checkpoint();
            MightyLog.dd("debug", "Maintenance: Finished in " + _maintenanceTiming.duration() + " ms.");


            // Completes the signal this worker's prepare() installed, which releases
            // awaitMaintenanceCompleted and forceMaintenance.
            _maintenanceCompleted.complete();

            super.finished();
        }

        @Override
        public void execute() {
            Timing timing = new Timing();
            saveCache();
            MightyLog.dd("debug", "Maintenance: Saved cache in " + timing.checkpoint() + " ms.");

            recycleDeleted();
            MightyLog.dd("debug", "Maintenance: Recycled [" + _recycledCount + "] deleted bitmaps in " + timing.checkpoint() + " ms.");
        }

        protected void saveCache() {
            for (Map.Entry<CacheKey, BitmapRecord> entry : _cacheQueue.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }

                SDCardCache.instance().saveCache(entry.getKey(), entry.getValue().bitmap());
            }
        }

        /**
         * Bitmaps still in use only get unuse() on their record, and the rest are recycled. Before
         * recycling, a thumbnailable record with fewer than 100 thumbnails waiting gets a scaled
         * copy. That copy uses width/8 for both sides, so a 256-wide tile gives 32 by 32. Below
         * API 8, or for a null bitmap, the thumbnail record holds null.
         */
        protected void recycleDeleted() {
            for (BitmapRecord record : _recyclerQueue) {
                if (_keepBitmaps.contains(record.bitmap())) {
                    record.unuse();
                } else {
                    // Scaled-down copies are handed back to the thumbnails in finished(), on the main thread.
                    if (record.isThumbnailable() && _returningThumbnails.size() < 100) {
                        Bitmap thumb = record.bitmap();

                        if (thumb != null && GenericUtils.isCompatibleWithApi(8)) {
                            thumb = Bitmap.createScaledBitmap(thumb, thumb.getWidth() / 8, thumb.getWidth() / 8, true);
                        } else {
                            thumb = null;
                        }

                        BitmapRecord thumbnailRecord = new BitmapRecord(thumb, record.key());
                        _returningThumbnails.add(thumbnailRecord);
                    }

                    record.recycleBitmap();
                }
            }


            // Counts the whole queue, including kept bitmaps, for execute()'s log line.
            _recycledCount = _recyclerQueue.size();
            _recyclerQueue.clear();
        }
    }

    /**
     * Base lifecycle: startWorker calls onCreated, prepare and onSubmitted on the UI thread, and
     * run() executes on an executor or fallback thread. finished then onCompleted are posted back
     * to the UI thread. The completion signal opens in onCompleted, onRejected or
     * onTerminatedBeforeExecution.
     */
    protected abstract class AbsWorker implements Runnable, Terminatable {
        int id = idGenerator.incrementAndGet();
        private CompletionSignal _completed = new CompletionSignal();
        /**
         * Set by setTerminated and read before execute(), at the start of DownloadWorker.execute,
         * and in DownloadWorker.finished.
         */
        private boolean _isTerminated;

        public String toString() {
            return key() + "-" + id;
        }

        protected void setTerminated() {
            _isTerminated = true;
        }

        public boolean isTerminated() {
            return _isTerminated;
        }

        /**
         * Goes through stopWorker, so the termination falls on whichever worker is registered
         * under key(). In the before-execution case, this worker's own signal is also completed.
         */
        @Override
        public void terminate(boolean isBeforeExecution) {
            MightyLog.dd("tests", "AbsWorker.terminate of " + toString() + ", before execution: " + isBeforeExecution);

            stopWorker(key());

            if (isBeforeExecution) {
                onTerminatedBeforeExecution();
            }
        }

        public void onRejected() {
            MightyLog.dd("tests", "AbsWorker.onRejected for " + toString());

            _completed.complete();
        }

        protected void onTerminatedBeforeExecution() {
            MightyLog.dd("tests", "AbsWorker.onTerminatedBeforeExecution for " + toString());

            _completed.complete();
        }

        public void onCreated() {
            checkMainThread();
        }

        public void prepare() {
            checkMainThread();
        }

        public void onSubmitted() {
            checkMainThread();
        }

        protected void onStartExecution() {
            MightyLog.dd("tests", "AbsWorker.onStartExecution: " + toString());
        }

        protected void onFinishExecution() {
            MightyLog.dd("tests", "AbsWorker.onFinishExecution: " + toString());
        }

        public void finished() {
            checkMainThread();
        }

        public void onCompleted() {
            checkMainThread();

            MightyLog.dd("tests", "AbsWorker.onCompleted: " + toString() + ", terminated: " + isTerminated());
            _completed.complete();
        }

        public abstract void execute();

        /**
         * Returns when the signal completes or the timeout passes; the same log line is written
         * either way.
         */
        public void awaitCompletion(int timeoutSeconds) {
            MightyLog.dd("tests", "Waiting for completion " + toString());

            _completed.await(timeoutSeconds);

            MightyLog.dd("tests", "AbsWorker.awaitCompletion.Completed: " + toString());
        }

        /**
         * Final, so subclasses put their work in execute(). A terminated worker skips execute(),
         * but onFinishExecution and the posted finished and onCompleted still run. Its signal
         * therefore still opens, and a download saves nothing.
         */
        @Override
        public final void run() {
            MightyLog.dd("tests", "AbsWorker.run: " + toString());

            onStartExecution();

            try {
                if (isTerminated()) {
                    return;
                }

                execute();
            } finally {
                onFinishExecution();

                // Completion bookkeeping happens on the main thread
                ThisApp.runOrPostOnUIThread("AbsWorker.completed", new Runnable() {
                    @Override
                    public void run() {
                        finished();
                        onCompleted();
                    }
                });
            }
        }

        /**
         * Allows every launch. DownloadWorker adds the delegate's check and MaintenanceWorker adds
         * its interval and count rule.
         */
        public boolean canLaunch() {
            return true;
        }

        /**
         * A null key makes startWorker skip the same-key replacement step.
         */
        public Object key() {
            return null;
        }
    }
}
