package com.zentatia.vpai.camera;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Keeps the system's media library (MediaStore) in step with the pictures and recordings the app
 * writes or deletes: the media scanner adds the row of a file that is there and drops the row of
 * one that is gone. (Since Android 10 an app may not write MediaStore's file paths itself.)
 */
public class SystemMediaUtils {

    public static void insertImage(Context context, String path, String name) {
        scan(context, path, "image/jpeg");
    }

    /** The scanner reads size, duration and dimensions from the file itself. */
    public static void insertVideo(Context context, String path, String name, int width, int height, long duration) {
        scan(context, path, "video/mp4");
    }

    public static void deleteImage(Context context, String path) {
        scan(context, path, "image/jpeg");
    }

    public static void deleteVideo(Context context, String path) {
        scan(context, path, "video/mp4");
    }

    private static void scan(Context context, String path, String mimeType) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {path},
                new String[] {mimeType}, null);
    }
}
