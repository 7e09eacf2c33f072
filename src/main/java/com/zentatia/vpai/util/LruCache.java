package com.zentatia.vpai.util;

/**
 * An LRU cache that tells its OnWeakRemoveListener of each entry it drops, so that the entry's
 * resources (a Bitmap, say) can be freed.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {
    public interface OnWeakRemoveListener {
        void onWeakRemove(Object object);
    }

    private final OnWeakRemoveListener mListener;

    public LruCache(int maxSize, OnWeakRemoveListener listener) {
        super(maxSize);
        mListener = listener;
    }

    @Override
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
        if (evicted && mListener != null) {
            mListener.onWeakRemove(oldValue);
        }
    }
}
