package com.dorsaza.radarnow.api.networking;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.StreamUtils;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.cache.CacheManager;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Sits in front of the network queue: a DiskCacheRequest is answered from pending writes or disk
 * first, and network results are written back in the background.
 */
public class DiskCacheQueue {
    /**
     * Requests still in the cache lookup stage, kept so cancelAll can reach them before they enter
     * the network queue.
     */
    protected final Set<Request<?>> mCurrentRequests = new HashSet<Request<?>>();
    public static final Semaphore sDecodeSemaphore = new Semaphore(2);
    protected boolean mShouldCache = true;
    protected final RequestQueue mNetworkRequestQueue;
    /**
     * Three background workers run the cache lookups.
     */
    protected OperationQueue mExecutor = new OperationQueue(3);
    protected ExecutorDelivery mDelivery;
    protected static final int MAX_SAVE_CACHE_QUEUE_SIZE = 20;

    /**
     * Data waiting to be written to the disk cache, keyed by cache key.
     * Reads check it first so that entries not yet written still hit.
     * Once it holds <code>MAX_SAVE_CACHE_QUEUE_SIZE</code> entries, saving no longer waits
     * after important activity.
     */
    protected static ConcurrentHashMap<CacheKey, byte[]> sSavingCacheData = new ConcurrentHashMap<CacheKey, byte[]>();
    public static OperationQueue sSaveCacheExecutor = new OperationQueue();
    // Time when the most recent "important" user activity happened. UI touch, network fetch, bitmap pool usage.
    // Any non-important activity will yield.
    public static long sLastImportantActivityTimestamp = SystemClock.elapsedRealtime();
    protected ResponseCacheWriter mCacheWriter;

    public DiskCacheQueue(RequestQueue requestQueue) {
        mNetworkRequestQueue = requestQueue;
        // Cache hits are posted to the main looper.
        mDelivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        mCacheWriter = new ResponseCacheWriter();
    }

    public boolean shouldCache() {
        return mShouldCache;
    }

    public void setShouldCache(boolean mShouldCache) {
        this.mShouldCache = mShouldCache;
    }

    public <T> Request<T> add(final Request<T> request) {
        ThreadUtils.shouldBeUIThread();
        // Only DiskCacheRequest instances get a cache lookup; every other request goes straight to
        // the network.
        final boolean shouldCheckCache = request instanceof DiskCacheRequest;
        if (shouldCache() && shouldCheckCache) {
            mCurrentRequests.add(request);

            String description = "Request cache for " + request.toString();
            mExecutor.run(new OperationQueue.BackgroundRunnable<Request<T>>(description) {
                protected void internalRun() {
                    loadCache(request);
                    this.promise().set(request);
                }
            }).then(new Promise.PromisedRunnable<Request<T>>() {
                @Override
                public void run() {
                    // Removed once the lookup ends, whether it hit the cache, went to the network
                    // or was skipped as canceled.
                    mCurrentRequests.remove(this.promise().get());
                }
            });
            // Returned before the lookup runs; the response arrives later from the cache or the
            // network.
            return request;
        }
        // Here we do not cache: caching is off OR it is not a caching request
        return mNetworkRequestQueue.add(request);
    }

    protected <T> void loadCache(final Request<T> request) {
        // A request canceled while waiting in the executor is dropped without reaching the
        // network.
        if (request.isCanceled()) {
            return;
        }
        boolean gotCache = false;
        DiskCacheRequest diskCacheRequest = ((DiskCacheRequest) request);
        if (diskCacheRequest.shouldCacheToDisk()) {
            // Counts as important activity, so pending cache saves keep waiting.
            signalImportantActivity();
            final CacheKey key = diskCacheRequest.getCacheTag();
            // Already exists in a Saving Cache Queue?
            byte[] cache = sSavingCacheData.get(key);
            if (cache == null) {
                cache = StreamUtils.readBytesFromFileIfExists(key.file());
            }
            // cache is null on a miss, so parseCacheResponse must accept null and report failure.
            final Response<T> convertedResult = diskCacheRequest.parseCacheResponse(cache);
            gotCache = convertedResult.isSuccess();
            diskCacheRequest.setCacheHit(gotCache);
            if (gotCache) {
                mDelivery.postResponse(request, convertedResult);
            }
        }

        // Goes to the network only on a miss and only if not canceled; the writer attached here
        // saves the response afterwards.
        if (!gotCache && !request.isCanceled()) {
            /*
             *  This way response will be cached after processing
             */
            diskCacheRequest.setCacheWriter(mCacheWriter);
            mNetworkRequestQueue.add(request);
        }
    }

    private CacheManager cache() {
        return CacheManager.instance();
    }

    /**
     * External code should call when he starts an important activity, such as:<br>
     * - Fetch on the network<br>
     * - Get bitmap from the pool<br>
     */
    public static void signalImportantActivity() {
        sLastImportantActivityTimestamp = SystemClock.elapsedRealtime();
    }

    public static long delayAfterImportantActivity(long delay) {
        // Remaining wait, never negative; e.g. a delay of 5000 ms with the last activity 2000 ms
        // ago gives 3000, and 6000 ms ago gives 0.
        return Math.max(0, delay - (SystemClock.elapsedRealtime() - sLastImportantActivityTimestamp));
    }

    public static void sleepAfterImportantActivity(CalculatedValue<Boolean> need) {
        long toWait = TimeUnit.SECONDS.toMillis(5);
        // This method is not expected to throw any InterruptExceptions
        while (delayAfterImportantActivity(toWait) > 0 && need.get()) {
            SystemClock.sleep(delayAfterImportantActivity(toWait));
        }
    }

    public interface CalculatedValue<T> {
        public T get();
    }

    public void cancelAll(RequestQueue.RequestFilter filter) {
        ThreadUtils.shouldBeUIThread();
        mNetworkRequestQueue.cancelAll(filter);

        // Also cancels requests still in lookup; loadCache checks isCanceled, so they never reach
        // the network.
        for (Request<?> request : mCurrentRequests) {
            if (filter.apply(request)) {
                request.cancel();
            }
        }
    }

    public void cancelAll(final Object tag) {
        // A null tag would match every request that has no tag, since tags are compared with ==.
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request.getTag() == tag;
            }
        });
    }

    // ---------------> Classes and interfaces
    public static class ResponseCacheWriter {

        /**
         * Only successful responses of requests marked for disk caching are written.
         */
        public void writeCache(final DiskCacheRequest<Bitmap> request, final Response<Bitmap> response, byte[] responseData) {

            if (request.shouldCacheToDisk() && response.isSuccess()) {

                // Need to save blank images as well... Except we need to denote that they are blank.
                final byte[] saveData = response.result == RNBitmapPool.sBlankBitmap ?
                        RNBitmapPool.sBlankBitmapMarkerBytes : responseData;


                final CacheKey cacheTag = request.getCacheTag();
                // Put in before the save is scheduled, so reads find the data at once; a newer
                // save for the same key replaces it.
                sSavingCacheData.put(cacheTag, saveData);
                sSaveCacheExecutor.run(new OperationQueue.BackgroundRunnable<Object>("Save cache for request") {
                    @Override
                    protected void internalRun() {
                        // Wait after important activity unless the saving cache queue has reached its limit
                        sleepAfterImportantActivity(new CalculatedValue<Boolean>() {
                            @Override
                            public Boolean get() {
                                // Once MAX_SAVE_CACHE_QUEUE_SIZE entries are pending, stop waiting
                                // and write.
                                return sSavingCacheData.size() < MAX_SAVE_CACHE_QUEUE_SIZE;
                            }
                        });

                        final int requestSequence = request.getSequence();
                        // Requests at or below the last cache reset sequence are not written, so
                        // data from before a reset does not come back.
                        final boolean doingWrite = requestSequence > CacheManager.getLastCacheResetSequence();
                        if (doingWrite) {
                            CacheManager.instance().saveCache(cacheTag, saveData);
                        }
                        // Removed whether or not it was written, unless a newer save replaced it.
                        sSavingCacheData.remove(cacheTag, saveData);
                        MightyLog.i("LocalView: %sSave cache for [%s] request sequence [%s] remaining [%s],  Image Size: %d kb",
                                doingWrite ? "" : "Did not ",
                                cacheTag, requestSequence, sSavingCacheData.size(), saveData.length / 1024);
                    }
                }).allowLongRun(true);
            }
        }
    }
}
