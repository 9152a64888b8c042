package com.lorvadex.android.ssm.cache;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.SparseArray;

import com.lorvadex.android.ssm.SystemUtils;

/**
 * Retains a cache of space icon bitmaps.
 */
public class SpaceIconLruCache {

    private static final String TAG = SpaceIconLruCache.class.getSimpleName();
    private static final boolean DEBUG = SystemUtils.isDebug();

    /* Holds a cache of Bitmaps, indexed by a String key */
    private LruCache<String, Bitmap> mIconCache = new LruCache<String, Bitmap>(10);
    /* Holds a SparseArray mapping an int to a space hash (String) */
    private SparseArray<String> mSpaceHashes = new SparseArray<String>();
    
    /**
     * Holder class so that we do not load the object until needed. */
    static class SingletonHolder {
        /**
         * Created on first access to SingletonHolder; JVM class initialization makes this lazy and
         * thread-safe without locking.
         */
        static final SpaceIconLruCache INSTANCE = new SpaceIconLruCache();
    }
    
}
