/*
 * A RelativeLayout that inflates a progress bar and a SphericalMediaPlayer view, then connects the
 * sphere's decode surface to a VrMediaPlayer. The sphere's surface-texture callbacks forward
 * texture availability, size changes and destruction to the sphere. startVideo opens a URI through
 * the VrMediaPlayer, starts async preparation and re-applies the decode surface. Lifecycle calls
 * and the display, interactive and projection mode setters are passed on to the two players.
 */
package com.pelvevan.vpai.VrPlayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zentatia.vpai.Config;
import com.zentatia.vpai.R;
import com.zentatia.vpai.websocket.MyWebSocketListener;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;

public class VideoView extends RelativeLayout {

    private static final String TAG = "Vpai_VideoView";

    private Context mContext;

    public ProgressBar mProgressBar = null;

    private SphericalMediaPlayer mSphericalMediaPlayer;
    /**
     * Created by the field initializer, which runs before the constructor calls initView, so the
     * surface can be set on it there.
     */
    private VrMediaPlayer mVrMediaPlayer = new VrMediaPlayer();
    private MediaPlayer.OnPreparedListener mPreparedListener;

    private Surface mSurface = null;
    /**
     * Passed to the player only inside startVideo, so it must be set before that call to reach the
     * player that call opens.
     */
    private MyWebSocketListener mWebSocketListener = null;

    public VideoView(Context context) {
        super(context);
        initView(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context){
        mContext = context;
        LayoutInflater inflater =(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated layout must provide R.id.progress and R.id.spherical_media_player, which
        // are looked up and cast just below.
        inflater.inflate(R.layout.videoview, this);
        mProgressBar = (ProgressBar)findViewById(R.id.progress);
        mProgressBar.setVisibility(View.INVISIBLE);
        initSphericalMediaPlayer();
    }

    private void initSphericalMediaPlayer() {
        mSphericalMediaPlayer = (SphericalMediaPlayer) findViewById(R.id.spherical_media_player);
        mSphericalMediaPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                mSphericalMediaPlayer.surfaceAvailable(st, width, height, 0);
                // The interactive mode is applied only once the texture exists, using the value
                // from the shared Config instance.
                mSphericalMediaPlayer.setInteractiveMode(Config.instance().getPlayerInteractiveMode());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
                mSphericalMediaPlayer.updatePending(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                mSphericalMediaPlayer.releaseResources();
                // Returning false tells the TextureView not to release the SurfaceTexture itself,
                // leaving that to the application.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture st) {

            }
        });

        mSphericalMediaPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {
            @Override
            public void onPrepareMedia() {

            }
        });

        // Fetched once during construction. VrMediaPlayer keeps it even before any player exists
        // and applies it again in startVideo.
        mSurface = mSphericalMediaPlayer.getVideoDecodeSurface();
        mVrMediaPlayer.setSurface(mSurface);
    }

    public void setOnGestureListener(IGestureListener listener) {
        if (mSphericalMediaPlayer != null)
            mSphericalMediaPlayer.setOnGestureListener(listener);
    }

    public int setWebSocketListener(MyWebSocketListener listener){
        mWebSocketListener = listener;
        return 0;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener){
        mPreparedListener = preparedListener;
    }

    public void startVideo(Uri videoURI){
        if (videoURI != null){
            // Replaces any player opened earlier; the websocket listener is handed over at this
            // point.
            mVrMediaPlayer.openRemoteFile(videoURI.toString(), mWebSocketListener);

            // setSurface below attaches the decode surface. For the websocket player it also sets
            // the data source and calls prepare and start, and that prepare does nothing if this
            // call already moved the status to PREPARING.
            mVrMediaPlayer.prepare();

            mVrMediaPlayer.getPlayer().setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                }
            });
            if (mSurface != null) {
                mVrMediaPlayer.setSurface(mSurface);
            }
        }
    }

    public VrMediaPlayer getPlayer() {
        return mVrMediaPlayer;
    }

    public void onResume(Activity activity) {
        mVrMediaPlayer.onResume();
    }

    public void onPause(Activity activity) {
        mVrMediaPlayer.onPause();
    }

    public void onDestroy() {
        // The media player is stopped and released before the sphere is torn down.
        mVrMediaPlayer.onDestroy();
        mSphericalMediaPlayer.onDestroy();
    }

    public int getDisplayMode(){
        return mSphericalMediaPlayer.getDisplayMode();
    }

    public void setDisplayMode(int displayMode) {
        if (mSphericalMediaPlayer != null)
            mSphericalMediaPlayer.setDisplayMode(displayMode);
    }

    public void setInteractiveMode(int interactiveMode) {
        if (mSphericalMediaPlayer != null)
            mSphericalMediaPlayer.setInteractiveMode(interactiveMode);
    }

    public void setProjectionMode(int projectionMode) {
        if (mSphericalMediaPlayer != null)
            mSphericalMediaPlayer.setProjectionMode(projectionMode);
    }
}
