/*
 * Wraps a native media worker. The constructor passes the process type (CONVERT or THUMBNAIL) to
 * native create, and the other native methods receive settings and input data. Results come back
 * through nativeCallback, which builds a Bitmap for thumbnail events and posts each event to the
 * listener on the main looper. The listener is read and written under the instance lock.
 */
package com.pelvevan.vpai.VrPlayer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.socks.library.KLog;

public final class MediaProcess {
    //work process
    public static final int CONVERT = 1;
    public static final int THUMBNAIL = 2;

    //handler message
    public static final int MSG_CONVERT_PROGRESS = 0x001;
    public static final int MSG_THUMBNAIL = 0x002;

    private static final String TAG = "Vpai_MediaProcess";

    private int mMediaProcess = 0;

    public interface Listener {
        public void MediaProcessCallback(int type, int val, Bitmap bmp);
    }

    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private Listener mListener;

    public MediaProcess(int process) {
        create(process);
    }

    public native void create(int process);

    public native void destroy();

    public void setListener(Listener listener) {
        synchronized (this) {
            mListener = listener;
        }
    }

    //call from native
    private void nativeCallback(int type, int val, int ext, Object obj) {

        // Takes a snapshot of the listener so the rest runs without the lock; with a null listener
        // the event is dropped.
        Listener listener;
        synchronized (this) {
            listener = mListener;
        }

        Bitmap bmp = null;
        if (listener != null) {
            if (type == MSG_THUMBNAIL) {
                int pixels[] = (int[]) obj;
                // For thumbnails, ext packs the height in its upper 16 bits and the width in its
                // lower 16: 0x00F00140 gives 240 high by 320 wide. obj must be an int[] holding at
                // least width times height ARGB pixels.
                int height = ext >> 16;
                int width = ext & 0xFFFF;
                try {
                    bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                    if (bmp == null)
                        return;
                } catch (Exception e) {
                    // A failed createBitmap is only logged, so the listener still receives the
                    // event, with a null Bitmap.
                    KLog.d(TAG, e.toString());
                }
            }
            // Delivered on the main looper, whatever thread the native side calls from.
            mUIHandler.post(new CallbackRunnable(listener, type, val, bmp));
        }
    }

    public native int setInputFile(String file);

    public native int setOutFile(String file);

    public native int setOutResolution(int width, int height);

    public native int setOutAudio(boolean copy, String file, int track, int volume);

    public native int setOutClip(int start, int duration);

    public native int setThumbnailInfo(int type, int pts);

    public native int start();

    public native int stop();

    public native int writeInput(byte[] data, int offset, int size);

    static {
        // A load failure is only logged, so the class still loads but its native methods cannot be
        // linked.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("vpaimedia");
        } catch (Throwable t) {
            KLog.e(TAG, "can't load JNI library:" + t.toString());
        }
    }

    /**
     * Carries one event's values to the main thread for the listener snapshot taken in
     * nativeCallback.
     */
    private static final class CallbackRunnable implements Runnable {
        private Listener listener;
        private int msgType;
        private int value;
        private Bitmap bmp;

        public CallbackRunnable(Listener listener, int msgType, int value, Bitmap bmp) {
            this.listener = listener;
            this.msgType = msgType;
            this.value = value;
            this.bmp = bmp;
        }

        @Override
        public void run() {
            listener.MediaProcessCallback(msgType, value, bmp);
        }

    }

}
