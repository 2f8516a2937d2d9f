/*
 * Gives Fresco a new MemoryCacheParams on each get(), computed from the current memory class; the
 * only state kept is the ActivityManager.
 */
package com.torlelor.android.plus;

import android.app.ActivityManager;
import android.content.Context;

import com.facebook.common.internal.Supplier;
import com.facebook.common.util.ByteConstants;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

/**
 * Sizes Fresco's decoded bitmap memory cache from the app's memory class: a quarter of it, at
 * most 256 entries, with the eviction queue and single entries bounded by the same size.
 */
public class CustomBitmapMemoryCacheParamsSupplier implements Supplier<MemoryCacheParams> {

    private static final int MAX_CACHE_ENTRIES = 256;
    /**
     * 300000 ms, the interval after which the cache asks this supplier for its params again.
     */
    private static final long PARAMS_CHECK_INTERVAL_MS = 5 * 60 * 1000;

    private final ActivityManager mActivityManager;

    public CustomBitmapMemoryCacheParamsSupplier(Context context) {
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Override
    public MemoryCacheParams get() {
        final int maxCacheSize = getMaxCacheSize();
        return new MemoryCacheParams(
                maxCacheSize,
                MAX_CACHE_ENTRIES,
                maxCacheSize,
                Integer.MAX_VALUE,
                maxCacheSize,
                PARAMS_CHECK_INTERVAL_MS);
    }

    private int getMaxCacheSize() {
        // A memory class of 256 gives 256 MB, so the cache, the eviction queue and any single
        // entry are each capped at 64 MB.
        final int maxMemory = (int) Math.min(mActivityManager.getMemoryClass() * ByteConstants.MB, Integer.MAX_VALUE);
        return maxMemory / 4;
    }
}
