package com.pelvevan.vpai.VrPlayer;

import android.media.MediaPlayer;
import android.view.Surface;

import com.zentatia.vpai.websocket.MyWebSockeController;
import com.zentatia.vpai.websocket.MyWebSocketListener;
import com.socks.library.KLog;

import java.io.IOException;

public class VrMediaPlayer implements MediaPlayer.OnPreparedListener {

    private static final String TAG = "Vpai_VrMediaPlayer";

    private static final int STATUS_IDLE      = 0;
    private static final int STATUS_PREPARING = 1;
    private static final int STATUS_PREPARED  = 2;
    private static final int STATUS_STARTED   = 3;
    private static final int STATUS_PAUSED    = 4;
    private static final int STATUS_STOPPED   = 5;


    protected MediaPlayer mPlayer = null;
    /**
     * Only prepare reads this value; the other transitions just record what the last successful
     * call did.
     */
    private int mStatus = VrMediaPlayer.STATUS_IDLE;
    private Surface mSurface;

    /**
     * 1 exactly when mPlayer was built as a WebSocketMediaPlayer; the casts below rely on it.
     */
    private int mWebSocketPlayer = 0;
    private String mURL = null;

    private MediaPlayer.OnPreparedListener mPreparedListener;

    public void init() {
        mStatus = VrMediaPlayer.STATUS_IDLE;
    }

    public void openRemoteFile(String url, MyWebSocketListener listener) {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        // mStatus keeps its previous value here, so prepare on the new player proceeds only if
        // init(), stop() or the starting state left it IDLE or STOPPED.
        mURL = url;
        if(mURL.startsWith("http://") && mURL.endsWith("/Vpaimedia")) {
            mPlayer = new WebSocketMediaPlayer();
            ((WebSocketMediaPlayer)mPlayer).setWebSocketListener(listener);
            mWebSocketPlayer = 1;
        }else{
            mPlayer = new MediaPlayer();
            mWebSocketPlayer = 0;
            try {
                // A failed setDataSource is only logged; the later prepareAsync then throws
                // IllegalStateException, which prepare also logs.
                mPlayer.setDataSource(mURL);
            } catch (IOException e) {
                KLog.e(TAG, " :" + e.getMessage());
            }
        }

        // Registered on both kinds of player, so onPrepared drives start for either.
        mPlayer.setOnPreparedListener(this);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
    }

    public void setSurface(Surface surface) {
        // Stored even when no player exists yet, and each call sends it to the current player.
        mSurface = surface;
        if (mPlayer != null) {
            mPlayer.setSurface(mSurface);
            try {
                if(mWebSocketPlayer==1) {
                    // For the websocket player the data source is set here rather than in
                    // openRemoteFile, so playback begins only once a surface is supplied.
                    mPlayer.setDataSource(mURL);
                    prepare();
                    start();
                }
            } catch (IOException e) {
                KLog.e(TAG, "setSurface :" + e.getMessage());
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marked PREPARED, then start moves it to STARTED before the outside listener is called.
        mStatus = VrMediaPlayer.STATUS_PREPARED;
        start();
        if(mPreparedListener!=null)
            mPreparedListener.onPrepared(mp);
    }

    public MediaPlayer getPlayer() {
        return mPlayer;
    }

    public MyWebSockeController getController(){
        // Returns null for a plain MediaPlayer.
        return mWebSocketPlayer ==1?((WebSocketMediaPlayer)mPlayer).getWebSocketController():null;
    }

    public void releaseController(){
        if(mWebSocketPlayer==1 && mPlayer!=null)
            ((WebSocketMediaPlayer)mPlayer).releaseDataSource();
    }



    public void prepare() {
        if (mPlayer != null && (mStatus == VrMediaPlayer.STATUS_IDLE || mStatus == VrMediaPlayer.STATUS_STOPPED)) {
            try {
                mPlayer.prepareAsync();
                // The status becomes PREPARING only if prepareAsync did not throw; after a failure
                // a later prepare can try again.
                mStatus = VrMediaPlayer.STATUS_PREPARING;
            } catch (IllegalStateException e) {
                KLog.e(TAG, "prepare() :" + e.getMessage());
            }
        }
    }


    public void stop() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
                mStatus = VrMediaPlayer.STATUS_STOPPED;
            } catch (IllegalStateException e) {
                KLog.e(TAG, "stop() :" + e.getMessage());
            }
        }
    }

    private void pause() {
        if (mPlayer != null) {
            try {
                mPlayer.pause();
                mStatus = VrMediaPlayer.STATUS_PAUSED;
            } catch (IllegalStateException e) {
                KLog.e(TAG, "pause() :" + e.getMessage());
            }
        }
    }

    private void start() {
        if (mPlayer != null) {
            try {
                mPlayer.start();
                mStatus = VrMediaPlayer.STATUS_STARTED;
            } catch (IllegalStateException e) {
                KLog.e(TAG, "start() :" + e.getMessage());
            }
        }
    }

    public void setPreparedListener(MediaPlayer.OnPreparedListener preparedListener){
        mPreparedListener = preparedListener;
    }

    public void onPause() {
        pause();
    }

    public void onResume() {
        if (mPlayer != null) {
            try {
                if(mWebSocketPlayer==1) {
                    ((WebSocketMediaPlayer)mPlayer).resume();
                }else {
                    // Unlike start(), this path runs without checking that the player was
                    // prepared; an IllegalStateException is logged, and the status is then left
                    // unchanged.
                    mPlayer.start();
                }
                mStatus = VrMediaPlayer.STATUS_STARTED;
            } catch (IllegalStateException e) {
                KLog.e(TAG, "onResume() :" + e.getMessage());
            }
        }
    }

    public void onDestroy() {
        // stop leaves the status STOPPED when it succeeds, so a later openRemoteFile followed by
        // prepare can proceed.
        stop();
        if (mPlayer  != null) {
            mPlayer.setSurface(null);
            mPlayer.release();
        }
        // Cleared so later calls on this wrapper skip the released player.
        mPlayer = null;
    }

}
