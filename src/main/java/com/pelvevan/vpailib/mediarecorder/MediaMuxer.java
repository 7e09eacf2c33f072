/*
 * Wraps one native muxer handle that writes encoded audio and video frames into an output file.
 * The constructor gets the handle from a format code, and each method passes that same handle to
 * its JNI call. A caller sets the output path, configures the tracks, starts, writes frames by
 * track index, and then stops and releases.
 */
package com.pelvevan.vpailib.mediarecorder;

import android.util.Log;

/*
 * Combines encoded audio and video frames into an output media file
 * through the native muxer.
 */
public class MediaMuxer
{
    private static final String TAG = "MediaMuxer";

    /**
     * stopAndRelease does not clear this handle, so any later call still passes the released
     * value.
     */
    private final long nativeHandle;

    public MediaMuxer(int format)
    {
        nativeHandle = MuxerInit(format);
    }

    public void setOutput(String outputPath)
    {
        MuxerSetOutput(nativeHandle, outputPath);
    }

    public void configVideo(int codecId, int width, int height, int bitRate, int frameRate)
    {
        MuxerConfigVideo(nativeHandle, codecId, width, height, bitRate, frameRate);
    }

    public void configAudio(int codecId, int sampleRate, int channelCount)
    {
        MuxerConfigAudio(nativeHandle, codecId, sampleRate, channelCount);
    }

    /**
     * Returns the native status code unchanged.
     */
    public int start()
    {
        return MuxerStart(nativeHandle);
    }

    public void stopAndRelease()
    {
        MuxerStop(nativeHandle);
        MuxerRelease(nativeHandle);
    }

    public void writeEncodedData(
            int trackIdx, long pts, byte[] buffer, int length, int frameType
    )
    {
        // A null buffer throws NullPointerException here, before native code runs. The log
        // shows the array's length, not the length argument.
        Log.d(TAG,"WriteEncodedData length:"+buffer.length + ", pts:"+ pts + ", flag:"+frameType);
        MuxerWriteEncodedData(nativeHandle, trackIdx, pts, buffer, length, frameType);
    }

    static {
        try {
            // If loading ffmpeg throws, the catch also skips vpaimedia.
            System.loadLibrary("ffmpeg");
            System.loadLibrary("vpaimedia");
        }catch (Throwable error){
            // Catching Throwable lets the class still initialize after a load failure, but a later
            // native call then throws UnsatisfiedLinkError.
            Log.e(TAG, "can't load JNI library:"+error.toString());
        }
    }

    ////////////// JNI interface ///////////////
    private native long MuxerInit(int format);
    private native void MuxerSetOutput(
            long nativeHandle, String outputPath
    );
    private native void MuxerConfigVideo(
            long nativeHandle, int codecId, int width, int height, int bitRate, int frameRate
    );
    private native void MuxerConfigAudio(
            long nativeHandle, int codecId, int sampleRate, int channelCount
    );
    private native int MuxerStart(long nativeHandle);
    private native void MuxerStop(long nativeHandle);
    private native void MuxerRelease(long nativeHandle);
    private native void MuxerWriteEncodedData(
            long nativeHandle, int trackIdx, long pts, byte[] buffer, int length, int frameType
    );
}
