/*
 * Fetches a radar station's overlay index and its overlay images through the shared
 * DiskCacheQueue, handing each result back as a Promise. loadOverlayIndex sends a GET whose body
 * is parsed off the UI thread by parseOverlayIndex into mNewOverlayIndex. The UI-thread listener
 * then installs that list on the station data and completes the promise, so the field carries
 * state between the two threads. loadOverlayImage wraps each image in a CacheableImageRequest
 * whose decoding goes through parseOverlayImageResponse under a global semaphore. Every request is
 * tagged with this object, and cancel() relies on that tag.
 */
package com.dorsaza.radarnow.api.networking;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Timing;
import com.dorsaza.radarnow.cache.CacheKey;
import com.dorsaza.radarnow.radarstations.LocalViewOverlayRecord;
import com.dorsaza.radarnow.radarstations.RadarStationData;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocalViewRequest {
    private final RadarStationData mStationData;
    protected final DiskCacheQueue mRequestQueue;

    /**
     * Label kept per request kind; the backup subclass replaces it in its constructor.
     */
    protected String mAnalyticsAction = "Local View Index";
    /**
     * Written by parseOverlayIndex on the network thread and read by the index listener on the UI
     * thread; it only has meaning between those two steps of one loadOverlayIndex call.
     */
    protected List<LocalViewOverlayRecord> mNewOverlayIndex;

    /**
     * Decoder used for every overlay image. The constructor chooses it, and a subclass may replace
     * it after calling super.
     */
    protected LocalViewOverlayRecord.RadarImageDecoder imageDecoder;

    public LocalViewRequest(RadarStationData stationData, DiskCacheQueue requestQueue, RNBitmapPool decoderBitmapPool, RNBitmapPool bitmapPool) {
        mStationData = stationData;
        mRequestQueue = requestQueue;
        // Clutter rejection products get a decoder that also takes the decoder bitmap pool; other
        // products use only the output pool.
        if (stationData.product().isClutterRejection) {
            imageDecoder = new LocalViewOverlayRecord.RadarImageDecoderWithClutterRejection(decoderBitmapPool, bitmapPool);
        } else {
            imageDecoder = new LocalViewOverlayRecord.RadarImageDecoder(bitmapPool);
        }
    }


    public RadarStationData getStationData() {
        return mStationData;
    }

    protected String getStationOverlayIndexURL() {
        return getStationData().getStationOverlayIndexURL();
    }

    /**
     * Completes with the raw response body on success, or with null and a false flag on any
     * network or HTTP error. The parsed index is installed on the station data before the promise
     * is set, so whoever waits on the promise sees the new index.
     */
    public Promise<String> loadOverlayIndex() {
        final Promise<String> result = new Promise<String>();
        final String url = getStationOverlayIndexURL();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                ThreadUtils.shouldBeUIThread();
                // parseNetworkResponse filled mNewOverlayIndex on the background thread before
                // Volley delivered this response.
                getStationData().setOverlayIndex( mNewOverlayIndex );
                result.set(response);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                result.set(null, false);
            }
        }) {

            // Runs on the Volley worker thread, so the index JSON is parsed here rather than on
            // the UI thread; the parent class first decodes the body to a String.
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsedResponse = super.parseNetworkResponse(response);
                parseOverlayIndex(parsedResponse.result);
                return parsedResponse;
            }

            protected VolleyError parseNetworkError(VolleyError volleyError) {

                return super.parseNetworkError(volleyError);
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "weather-maker.example, developer@mail.example, RadarNow Android");
                return headers;
            }
        };

        // Volley's own HTTP cache is bypassed, so each call asks the server for a fresh index.
        stringRequest.setShouldCache(false);
        // The tag lets cancel() drop this request together with the image requests.
        stringRequest.setTag(this);
        mRequestQueue.add(stringRequest);
        return result;
    }

    /**
     * Blocks on the station data's parse promise. Subclasses override this to read other index
     * formats, and they must also leave their result in mNewOverlayIndex.
     */
    protected void parseOverlayIndex(String json) {
        ThreadUtils.shouldBeBackgroundThread();

        List<LocalViewOverlayRecord> newOverlayIndex = getStationData().parseOverlayIndex(json).get();
        mNewOverlayIndex = newOverlayIndex;
    }

    /**
     * Starts one NORMAL priority image load for each record in the station's current overlay list
     * and returns the promises in the order of stationOverlays().
     */
    public List<Promise<Bitmap>> loadAllOverlayImages() {
        List<LocalViewOverlayRecord> stationOverlays = getStationData().stationOverlays();
        List<LocalViewOverlayRecord> reversedOverlays = new LinkedList<LocalViewOverlayRecord>(stationOverlays);
        Collections.reverse(reversedOverlays);
        List<Promise<Bitmap>> promises = new ArrayList<Promise<Bitmap>>(reversedOverlays.size());
        for (LocalViewOverlayRecord record : stationOverlays) {
            Promise<Bitmap> p = loadOverlayImage(record, Request.Priority.NORMAL);
            promises.add( p );
        }
        return promises;
    }

    /**
     * Completes with the decoded bitmap, with the shared 1x1 blank bitmap when the server answers
     * 404, or with null and a false flag on error. The priority sets the request's place in the
     * queue.
     */
    public Promise<Bitmap> loadOverlayImage(final LocalViewOverlayRecord overlayRecord, final Request.Priority priority) {
        final Promise<Bitmap> result = new Promise<Bitmap>();
        // Checkpoints mark parse start, parse end and delivery, and feed the timing shown in the
        // log lines below.
        final Timing timing = new Timing();
        final CacheableImageRequest imageRequest = new CacheableImageRequest(overlayRecord.getOverlayImageURL(), new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {

                ThreadUtils.shouldBeUIThread();
                result.set(response);
                timing.checkpoint();
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                ThreadUtils.shouldBeUIThread();
                result.set(null, false);
                timing.checkpoint();
            }
        }) {

            protected void deliverResponse(Bitmap response) {
                super.deliverResponse(response);

                // mCacheHit is set through DiskCacheRequest before delivery and tells whether the
                // bytes came from the disk cache.
                MightyLog.i("LocalView: successfully loaded image [%s] cache-%s in %s", overlayRecord.cacheKey(), mCacheHit ? "hit " : "miss", timing.format());
            }

            public void deliverError(VolleyError error) {
                super.deliverError(error);
                MightyLog.i("LocalView: ERROR loading image [%s] in %s", overlayRecord.cacheKey(), timing.format());
            }

            // The overlay's cache key names this image's entry in the disk cache.
            public CacheKey getCacheTag() {
                return overlayRecord.cacheKey();
            }

            @Override
            public Request.Priority getPriority() {
                return priority;
            }

            // Bytes read from the disk cache are decoded the same way as network bytes, but they
            // carry no HTTP cache entry.
            public Response<Bitmap> parseCacheResponse(byte[] response) {
                timing.checkpoint();
                Response<Bitmap> cacheResponse = parseOverlayImageResponse(this, response, null);
                timing.checkpoint();
                return cacheResponse;
            }

            // Reached for every status except 404; the HTTP cache headers are kept on the parsed
            // response.
            protected Response<Bitmap> parseNetworkResponseEx(NetworkResponse response) {
                timing.checkpoint();
                Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
                Response<Bitmap> parsedResponse = parseOverlayImageResponse(this, response.data, cacheEntry);
                timing.checkpoint();

                MightyLog.i("LocalView: network response for image [%s]: %s in %s ms, size: %s B", overlayRecord.cacheKey(), response.statusCode, response.networkTimeMs, response.data != null ? response.data.length : 0);
                return parsedResponse;
            }

            protected VolleyError parseNetworkError(VolleyError volleyError) {

                return super.parseNetworkError(volleyError);
            }

            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "weather-maker.example, developer@mail.example, RadarNow Android");
                return headers;
            }
        };


        imageRequest.setTag(this);
        // Volley's cache is off here too; saving to disk goes through the request's cache writer
        // instead.
        imageRequest.setShouldCache(false);
        mRequestQueue.add(imageRequest);

        return result;
    }


    /**
     * Turns raw image bytes into a Volley response. The result is an error when the request was
     * cancelled, the bytes are null, decoding yields null, memory runs out or the wait is
     * interrupted; otherwise it is success with the given cache entry.
     */
    private Response<Bitmap> parseOverlayImageResponse(ImageRequest request, byte[] data, Cache.Entry cacheEntry) {
        // Serialize all decoding on a global semaphore.
        try {
            // Acquired outside the inner try, so the finally block releases only a permit that was
            // actually taken.
            DiskCacheQueue.sDecodeSemaphore.acquire();
            try {
                // Checking after the wait skips decoding for requests cancelled while they were
                // queued behind the semaphore.
                if (request.isCanceled()) {
                    return Response.error(new VolleyError("Bitmap decoding was cancelled."));
                }

                if (data == null) {
                    return Response.error(new VolleyError("Bitmap data is null."));
                }

                Bitmap bitmap = imageDecoder.decode(data);
                if (bitmap == null) {
                    return Response.error(new VolleyError("Bitmap could not be decoded."));
                }
                return Response.success(bitmap, cacheEntry);
            } catch (OutOfMemoryError e) {
                VolleyLog.e("LocalView: Caught OOM for %d byte image, url = [%s]",
                        data.length, request.getUrl());
                return Response.error(new ParseError(e));
            } finally {
                DiskCacheQueue.sDecodeSemaphore.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return Response.error(new VolleyError(e));
        }
    }

    /**
     * Cancels the index and image requests started by this instance, since all of them are tagged
     * with it.
     */
    public void cancel() {
        mRequestQueue.cancelAll(this);
    }


    /**
     * Image request that DiskCacheQueue can store on disk. Subclasses supply
     * parseNetworkResponseEx, and the cache writer and cache-hit flag arrive through
     * DiskCacheRequest.
     */
    public static abstract class CacheableImageRequest extends ImageRequest implements DiskCacheRequest<Bitmap> {
        protected boolean mShouldCacheToDisk = true;
        protected DiskCacheQueue.ResponseCacheWriter mCacheWriter;
        protected boolean mCacheHit;

        public CacheableImageRequest(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
            // A max width and height of 0 tell Volley's ImageRequest not to scale. Its own
            // decoding is never reached, because parseNetworkResponse is replaced below.
            super(url, listener, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null, errorListener);
        }

        public boolean shouldCacheToDisk() { return mShouldCacheToDisk; }
        public void setShouldCacheToDisk(boolean value) { mShouldCacheToDisk = value; }

        @Override
        public void setCacheWriter(DiskCacheQueue.ResponseCacheWriter cacheWriter) {
            mCacheWriter = cacheWriter;
        }

        @Override
        public void setCacheHit(boolean cacheHit) {
            mCacheHit = cacheHit;
        }


        /**
         * Final, so every subclass goes through the 404 substitution and the cache write. The
         * writer receives the parsed response along with the raw bytes the server sent, even for a
         * 404.
         */
        protected final Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
            Response<Bitmap> parsedResponse;
            if (response.statusCode == 404) {
                // Missing image is replaced with a blank one
                parsedResponse = Response.success(RNBitmapPool.sBlankBitmap, null);
            } else {
                parsedResponse = parseNetworkResponseEx(response);

            }
            if (mCacheWriter != null) {
                mCacheWriter.writeCache(this, parsedResponse, response.data);
            }
            return parsedResponse;
        }

        protected abstract Response<Bitmap> parseNetworkResponseEx(NetworkResponse response);


    }

}
