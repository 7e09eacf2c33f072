package com.zentatia.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails made in the background and kept in memory. getThumbnail answers null until the
 * thumbnail is made; then each listener hears onThumbnailCacheDone on the main thread.
 * Type 3 is a video file on the phone; any other type a picture (path or URL).
 */
public class ThumbnailCacheManager {
    public static final int TYPE_LOCAL_VIDEO = 3;

    private static ThumbnailCacheManager sInstance;

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final Set<String> mPending = new HashSet<>();
    private final List<ThumbnailCacheListener> mListeners = new ArrayList<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface ThumbnailCacheListener {
        void onThumbnailCacheDone(String url, String key, int type, Bitmap image);
    }

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new ThumbnailCacheManager();
        }
    }

    public static ThumbnailCacheManager instance() {
        return sInstance;
    }

    public void addThumbnailCacheListener(ThumbnailCacheListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeThumbnailCacheListener(ThumbnailCacheListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public Bitmap getThumbnail(final String url, final String key, final int type) {
        Bitmap cached = mCache.get(key);
        if (cached != null) {
            return cached;
        }
        synchronized (mPending) {
            if (!mPending.add(key)) {
                return null;
            }
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap image = type == TYPE_LOCAL_VIDEO
                        ? ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MINI_KIND)
                        : com.zentatia.vpai.gallery.Util.makeBitmap(-1, 320 * 320, url);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mPending) {
                            mPending.remove(key);
                        }
                        if (image == null) {
                            return;
                        }
                        mCache.put(key, image);
                        List<ThumbnailCacheListener> listeners;
                        synchronized (mListeners) {
                            listeners = new ArrayList<>(mListeners);
                        }
                        for (ThumbnailCacheListener l : listeners) {
                            l.onThumbnailCacheDone(url, key, type, image);
                        }
                    }
                });
            }
        });
        return null;
    }
}
