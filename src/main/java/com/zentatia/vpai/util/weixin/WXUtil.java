/*
 * Makes a thumbnail in two decodes: the first reads only the image bounds, and the second decodes
 * a subsampled bitmap, which is then scaled to the box and, when cropping, cut from its middle.
 * Each bitmap is recycled once a newer one replaces it.
 */
package com.zentatia.vpai.util.weixin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Thumbnails for WeChat messages. */
public class WXUtil {
    /**
     * The picture at path scaled to width x height: cropped to that shape from its centre when
     * crop, else fitted inside it. Null when the file can't be read.
     */
    public static Bitmap extractThumbNail(String path, int height, int width, boolean crop) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        double scaleX = options.outWidth / (double) width;
        double scaleY = options.outHeight / (double) height;
        // Crop picks the smaller ratio so the picture covers the box, and fit picks the larger so
        // it stays inside; 500x400 into 200x200 gives 2.5 and 2, so crop takes 2 and decodes at
        // 250x200.
        double scale = crop ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        options.inSampleSize = Math.max(1, (int) scale);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int w = (int) Math.round(bitmap.getWidth() / (scale / options.inSampleSize));
        int h = (int) Math.round(bitmap.getHeight() / (scale / options.inSampleSize));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, w), Math.max(1, h), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        if (!crop) {
            return scaled;
        }
        // For that 250x200 bitmap the offsets are 25 and 0, which gives the middle 200x200.
        int x = Math.max(0, (scaled.getWidth() - width) / 2);
        int y = Math.max(0, (scaled.getHeight() - height) / 2);
        Bitmap cropped = Bitmap.createBitmap(scaled, x, y, Math.min(width, scaled.getWidth()), Math.min(height, scaled.getHeight()));
        if (cropped != scaled) {
            scaled.recycle();
        }
        return cropped;
    }
}
