/*
 * Stand-in for the project's spherical player, a GL renderer that can't run here. It keeps the
 * projection, interactive and display modes, hands out a Surface that a decoder can write into,
 * shows a photo flat, reports taps to its IGestureListener and, once attached, plays the part of
 * the renderer's surface: it tells the SurfaceTextureListener that its surface is available and
 * then asks IOnPrepareMediaCallback for the media. It is a FrameLayout, not a TextureView: a
 * TextureView gets no surface, and draws nothing, where rendering is done in software.
 */
package com.pelvevan.vpailib.vpaiinterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class SphericalMediaPlayer extends FrameLayout {
    private final ImageView mPhotoView;
    private final GestureDetector mGestureDetector;
    private TextureView.SurfaceTextureListener mSurfaceTextureListener;
    private IOnPrepareMediaCallback mPrepareMediaCallback;
    private IGestureListener mGestureListener;
    private SurfaceTexture mSurfaceTexture;
    private SurfaceTexture mDecodeTexture;
    private Surface mDecodeSurface;
    private int mProjectionMode;
    private int mInteractiveMode;
    private int mDisplayMode = 101;

    public SphericalMediaPlayer(Context context) {
        this(context, null);
    }

    public SphericalMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        mPhotoView = new ImageView(context);
        mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mPhotoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mGestureListener != null) {
                    mGestureListener.onClick(e);
                }
                return true;
            }
        });
    }

    public void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener) {
        mSurfaceTextureListener = listener;
    }

    public void setOnPrepareMediaCallback(IOnPrepareMediaCallback callback) {
        mPrepareMediaCallback = callback;
    }

    public void setOnGestureListener(IGestureListener listener) {
        mGestureListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSurfaceTexture = new SurfaceTexture(false);
        if (mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureAvailable(mSurfaceTexture, getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSurfaceTexture != null && mSurfaceTextureListener != null) {
            mSurfaceTextureListener.onSurfaceTextureSizeChanged(mSurfaceTexture, w, h);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mSurfaceTexture != null && mSurfaceTextureListener != null
                && mSurfaceTextureListener.onSurfaceTextureDestroyed(mSurfaceTexture)) {
            mSurfaceTexture.release();
        }
        mSurfaceTexture = null;
        super.onDetachedFromWindow();
    }

    /** The renderer's surface is there: type 0 plays a video, 1 shows a photo. */
    public void surfaceAvailable(SurfaceTexture surface, int width, int height, int type) {
        if (mPrepareMediaCallback != null) {
            mPrepareMediaCallback.onPrepareMedia();
        }
    }

    public void updatePending(int width, int height) {
        requestLayout();
    }

    /** Where a decoder writes the video frames. */
    public Surface getVideoDecodeSurface() {
        if (mDecodeSurface == null) {
            mDecodeTexture = new SurfaceTexture(false);
            mDecodeSurface = new Surface(mDecodeTexture);
        }
        return mDecodeSurface;
    }

    /** Shows the picture flat, as it is. */
    public void asPhoto(Bitmap bitmap) {
        mPhotoView.setImageBitmap(bitmap);
    }

    public void setProjectionMode(int mode) {
        mProjectionMode = mode;
    }

    public void setInteractiveMode(int mode) {
        mInteractiveMode = mode;
    }

    public void setDisplayMode(int mode) {
        mDisplayMode = mode;
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** Lets go of what the surface showed; the modes stay. */
    public void releaseResources() {
        mPhotoView.setImageBitmap(null);
    }

    public void onDestroy() {
        releaseResources();
        if (mDecodeSurface != null) {
            mDecodeSurface.release();
            mDecodeTexture.release();
            mDecodeSurface = null;
        }
    }
}
