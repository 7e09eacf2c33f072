/*
 * A MediaPlayer subclass that plays a stream through its own AudioPlayer and VideoPlayer, which
 * are fed raw frames, rather than through the base player's playback. setDataSource builds a fresh
 * pair of players bound to the stored surface and listener, and it creates a MediaWebSocketClient
 * for the URL. Frames passed to writeRawData go to the matching player by frame type. start,
 * pause, resume, flush and stop act on whichever players exist, and stop drops both players until
 * setDataSource or resetPlayer builds new ones.
 */
package com.pelvevan.vpai.VrPlayer;

import android.media.MediaPlayer;
import android.view.Surface;

import com.zentatia.vpai.websocket.MediaWebSocketClient;
import com.zentatia.vpai.websocket.MyWebSockeController;
import com.zentatia.vpai.websocket.MyWebSocketListener;
import com.socks.library.KLog;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketMediaPlayer extends MediaPlayer
{
    private static final String TAG = "Vpai_WebSocketMediaPlayer";
    private Surface                     mSurface = null;
    private AudioPlayer                 mAudioPlayer = null;
    private VideoPlayer                 mVideoPlayer = null;
    private MediaWebSocketClient        mDataSource=null;
    private MyWebSocketListener         mWebSocketListener = null;
    private MediaPlayer.OnPreparedListener                 mOnPreparedListener = null;
    /**
     * Held while mDataSource is created in setDataSource and while it is read in
     * getWebSocketController.
     */
    private Object                      mPlayerSyncLock = new Object();

    public WebSocketMediaPlayer()
    {
        KLog.d(TAG,"WebSocketMediaPlayer Created");
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) { mOnPreparedListener = listener; }

    @Override
    public void prepareAsync() { }

    @Override
    public void setDataSource(String url)
    {
        KLog.d(TAG,"setDataSource: " + url);
        // Both players are rebuilt on every call, so setSurface and setWebSocketListener must come
        // first: the video player keeps the surface and listener it is given here. The players of
        // an earlier call are stopped first.
        stop();
        mAudioPlayer = new AudioPlayer();
        mVideoPlayer = new VideoPlayer(mSurface, mAudioPlayer);
        mVideoPlayer.setWebSocketListener(mWebSocketListener);
        KLog.d(TAG,"WebSocketMediaPlayer connect to : " + url);
        try
        {
            synchronized(mPlayerSyncLock) {
                // The client is built only once; later calls keep the existing connection until
                // releaseDataSource clears it. If the URL fails to parse, the players still exist
                // but getWebSocketController returns null.
                if (mDataSource == null)
                    mDataSource = new MediaWebSocketClient (new URI(url), mWebSocketListener);
            }
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the player pair the same way setDataSource does, but leaves the web socket client
     * as it is and ignores the stop results.
     */
    public void resetPlayer()
    {
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
            mAudioPlayer = null;
        }
        if (mVideoPlayer != null) {
            mVideoPlayer.stop();
            mVideoPlayer = null;
        }
        mAudioPlayer = new AudioPlayer();
        mVideoPlayer = new VideoPlayer(mSurface, mAudioPlayer);
        mVideoPlayer.setWebSocketListener(mWebSocketListener);
    }

    public void releaseDataSource()
    {
        // Only clears the reference, so the next setDataSource builds a new client for its URL.
        mDataSource = null;
    }

    public void setWebSocketListener(MyWebSocketListener listener)
    {
        mWebSocketListener = listener;
    }

    /**
     * Returns null before setDataSource, after releaseDataSource, or after a URL that failed to
     * parse.
     */
    public MyWebSockeController getWebSocketController() {
        synchronized(mPlayerSyncLock) {
            return mDataSource;
        }
    }

    @Override
    public void setSurface(Surface surface)
    {
        // Read only when the players are built, so a new surface reaches the video player only
        // after the next setDataSource or resetPlayer.
        mSurface = surface;
    }

    @Override
    public boolean isPlaying()
    {
        boolean ret = false;
        // While an audio player exists its state decides the result, and video is checked only
        // when there is no audio player; after stop both are null, so the result is false.
        if (mAudioPlayer  != null)
            ret = mAudioPlayer.isPlaying();
        else if (mVideoPlayer != null)
            ret = mVideoPlayer.isPlaying();
        return ret;
    }

    @Override
    public void start()
    {
        // The video player is not started when the audio player fails to start
        if (mAudioPlayer  != null && mAudioPlayer.start() != 0) {
            KLog.e(TAG, "AudioPlayer Start Failed");
        }
        else if (mVideoPlayer != null && mVideoPlayer.start() != 0) {
            KLog.e(TAG,"VideoPlayer Start Failed");
        }
    }

    @Override
    public void pause()
    {
        if (mAudioPlayer  != null) {
            mAudioPlayer.pause();
        }
        if (mVideoPlayer != null) {
            mVideoPlayer.pause();
        }
    }

    @Override
    public void stop()
    {
        if (mAudioPlayer  != null) {
            // Each player is dropped even when its stop fails, and the failure is only logged.
            if (mAudioPlayer.stop() != 0) {
                KLog.e(TAG,"AudioPlayer stop Failed");
            }
            mAudioPlayer = null;
        }
        if (mVideoPlayer != null) {
            if (mVideoPlayer.stop() != 0) {
                KLog.e(TAG,"VideoPlayer stop Failed");
            }
            mVideoPlayer = null;
        }
    }

    @Override
    public void release() { stop(); super.release(); }

    public void flush()
    {
        if (mVideoPlayer != null) {
            mVideoPlayer.flush();
        }
        if (mAudioPlayer != null) {
            mAudioPlayer.flush();
        }
    }

    public void resume()
    {
        if (mAudioPlayer != null) {
            mAudioPlayer.resume();
        }
        if (mVideoPlayer != null) {
            mVideoPlayer.resume();
        }
    }

    public int writeRawData(byte[] data, int offset, int frameType, int time)
    {
        // Any non-null data returns 0, even when nothing is queued: a frameType of 2, or a missing
        // player, drops the frame.
        if (data  ==  null) {
            return -1;
        }
        else {
            // frameType 0 is video, 1 is audio
            if (mVideoPlayer != null) {
                if (frameType == 0)
                    mVideoPlayer.addVideoPacket(data, time);
            }
            if (mAudioPlayer != null) {
                if (frameType == 1)
                    mAudioPlayer.addAudioPacket(data, time);
            }
        }
        return 0;
    }
}
