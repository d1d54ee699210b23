/*
 * Contract that DiskCacheQueue relies on for disk-cached requests: parse cached bytes, provide
 * cache key and sequence, accept the writer.
 */
package com.dorsaza.radarnow.api.networking;

import com.android.volley.Response;
import com.dorsaza.radarnow.cache.CacheKey;

public interface DiskCacheRequest<T> {
    public Response<T> parseCacheResponse(byte[] responseData);
    public int getSequence();
    public CacheKey getCacheTag();
    public void setCacheWriter(DiskCacheQueue.ResponseCacheWriter cacheWriter);
    public boolean shouldCacheToDisk();
    public void setShouldCacheToDisk(boolean shouldCache);
    public void setCacheHit(boolean cacheHit);
}
