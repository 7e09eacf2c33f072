/*
 * Decodes an H.264 stream pushed in as byte packets and renders it to a Surface through
 * MediaCodec, pacing each output frame against an audio player's position. Callers feed packets
 * through addVideoPacket, which filters them by NAL type, pulls out the decoder configuration, and
 * posts CONFIG and DECODE messages. One HandlerThread runs VideoHandler, which creates,
 * configures, feeds, drains and releases the codec in message order, so START must be posted
 * before the first CONFIG. mLock guards the pause, flush, buffer-count and fast-mode state shared
 * by the feeding thread and the worker. The static sDecoderLock and its counter make a new START
 * wait until any earlier codec has been released.
 */
package com.pelvevan.vpai.VrPlayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.zentatia.vpai.websocket.MyWebSocketListener;

import java.nio.ByteBuffer;

public class VideoPlayer {
    /**
     * Code passed to the listener's onVideoError each time DECODE has caught 50
     * IllegalStateExceptions.
     */
    public static final  int VIDEO_DECODE_ERROR = 1;

    private final String mMimeString = "video/avc";
    /**
     * Compared against the low four bits of the header byte that follows a four-byte start code;
     * for example 00 00 00 01 65 gives 0x65 & 0x0f = 5, an IDR packet.
     */
    private final int SLICE_TYPE     = 1;
    private final int IDR_TYPE       = 5;
    private final int SEI_TYPE       = 6;
    private final int SPS_TYPE       = 7;


    /**
     * Bit flags in mVideoFlush, both set by flush(). PACKET_FLUSH makes addVideoPacket drop
     * packets until an IDR, SPS or SEI packet arrives. FRAME_FLUSH makes the next DECODE flush the
     * codec first. While either bit is set, SHOW releases frames without rendering them.
     */
    private final int PACKET_FLUSH   = 0x01;
    private final int FRAME_FLUSH    = 0x02;

    private static final String TAG = "Vpai_VideoPlayer";


    // ***********************************************************************************
    //  Member variable

    private Surface mSurface                = null;
    private MediaCodec mMediaCodec          = null;
    /**
     * Filled from getInputBuffers after the codec starts, and indexed by the values
     * dequeueInputBuffer returns.
     */
    private ByteBuffer[] mCodecInputBuffers = null;
    private HandlerThread mWorkThread       = null;
    private VideoHandler mVideoHandler      = null;
    private AudioPlayer mAudioPlayer        = null;

    /**
     * Size handed to createVideoFormat in CONFIG; nothing in this class changes it.
     */
    private int mWidth  = 1280;
    private int mHeight = 720;

    /**
     * 0 means no configuration seen yet and 1 means a CONFIG message was posted, both set on the
     * feeding thread; the worker sets 2 once CONFIG has run. Packets are queued for decoding only
     * while this is nonzero.
     */
    private int mConfiged  = 0;
    /**
     * CONFIG overwrites this with its own payload before using it as csd-0, so only the message
     * data reaches the codec.
     */
    private byte[] mConfigData   = null;
    private int mInputFrame  = 0;
    private int mOutputFrame = 0;

    /**
     * Wall-clock time in ms of the last rendered frame, paired with that frame's time in ms. A
     * value of -1 means no frame since the last flush, and syncAudio then skips the frame-spacing
     * delay.
     */
    private long mLastDecodeTime     = 0;
    private long mLastPacketVideoTime= -1;
    /**
     * Longest sleep syncAudio allows, in ms; 40 ms is one frame period at 25 fps.
     */
    private final long mDecodeInterval = 40;
    private int mVideoFlush            = 0;

    private Object mLock = new Object();
    private int mPaused = 0;

    // statistics information
    private int mAddFrameNumbers        = 0;
    private int mDisplayFrameNumbers    = 0;
    private int mBufferedFrameNumbers   = 0;
    /**
     * Hysteresis for fast mode: it turns on when 30 or more packets are pending and turns off at
     * 10 or fewer. For example, a count falling from 30 to 11 keeps fast mode on, and it clears at
     * 10.
     */
    private final int mMaxBufferFrameNumber = 30;
    private final int mMinBufferFrameNumber = 10;

    private boolean mFastMode           = false;
    /**
     * In fast mode the sleep cap drops from 40 to 30 ms, so output runs faster than the input rate
     * and works off the backlog.
     */
    private final long mFastModeInterval= 30;

    private static final int MSG_VIDEO_DECODER_START      = 10000;
    private static final int MSG_VIDEO_DECODER_CONFIG     = 10001;
    private static final int MSG_VIDEO_DECODER_DECODE     = 10002;
    private static final int MSG_VIDEO_DECODER_SHOW       = 10003;
    private static final int MSG_VIDEO_DECODER_STOP       = 10004;


    /**
     * Live decoders across all instances, guarded by sDecoderLock. START waits for zero before
     * creating one, so at most one decoder exists at a time.
     */
    private static int sMediaCodecCount = 0;
    private static final Object sDecoderLock = new Object();
    /**
     * Not reset on success, so it counts errors since START or since the last report.
     */
    private int mDecodeErrorCounts       = 0;

    private MyWebSocketListener mWebSocketListener = null;


    // **********************************************************************************
    //  Public method
    public VideoPlayer(Surface surface, AudioPlayer player){
        mSurface     = surface;
        mAudioPlayer = player;
        // The handler is bound to this thread's looper, so every codec call runs on this one
        // thread in message order.
        mWorkThread  = new HandlerThread("VideoPlayer", android.os.Process.THREAD_PRIORITY_AUDIO);
        mWorkThread.start();
        mVideoHandler = new VideoHandler(mWorkThread.getLooper());
    }

    /**
     * Clears a pause so queued DECODE messages can proceed once the codec exists; always returns
     * 0.
     */
    public int start(){
        synchronized (mLock) {
            if (mPaused == 1)
                mPaused = 0;
        }

        mVideoHandler.sendEmptyMessage(MSG_VIDEO_DECODER_START);
        return 0;
    }

    public void flush() {
        synchronized (mLock) {
            mVideoFlush = PACKET_FLUSH | FRAME_FLUSH;
            // Zeroing the buffered count matches the DECODE messages removed below, whose packets
            // are discarded without being counted down.
            mDisplayFrameNumbers = 0;
            mBufferedFrameNumbers = 0;


            // -1 makes the next syncAudio skip the spacing against a frame from before the flush.
            mLastPacketVideoTime = -1;
        }

        mVideoHandler.removeMessages(MSG_VIDEO_DECODER_DECODE);
        // Pending SHOW messages are dropped as well; the next DECODE posts a new one.
        mVideoHandler.removeMessages(MSG_VIDEO_DECODER_SHOW);
    }

    public void pause(){
        synchronized (mLock) {
            if (mPaused == 0) {
                mPaused = 1;
                // Wakes a DECODE message blocked on mLock; it also polls every 10 ms.
                mLock.notify();
            }
        }
    }

    public void resume(){
        synchronized (mLock) {
            if (mPaused == 1) {
                mPaused = 0;
                // notify lets a DECODE waiting in its pause loop continue without waiting out the
                // rest of its 10 ms poll.
                mLock.notify();
            }
        }
    }

    public boolean isPlaying() {
        synchronized (mLock) {
            return mPaused == 0;
        }
    }

    public int stop(){
        synchronized (mLock) {
            // Clears a pause first, because a DECODE waiting in its pause loop would otherwise
            // keep the worker from ever reaching the STOP message.
            mPaused = 0;
        }

        flush();
        mVideoHandler.sendEmptyMessage(MSG_VIDEO_DECODER_STOP);


        // Blocks the caller until every live codec, in this or any other instance, is released by
        // a STOP; an interrupt is swallowed and the wait continues.
        synchronized (sDecoderLock) {
            while(sMediaCodecCount>0){
                try {
                    sDecoderLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }

        return 0;
    }

    public int addVideoPacket(byte[] vdata, int timestamp) {

        // At least five bytes are needed, because the type is read at index 4, just after a
        // four-byte start code.
        if (vdata == null || vdata.length < 5)
            return 0;

        if(vdata[0] ==0 || vdata[1] == 0 || vdata[2] == 0) {
            int naltype = vdata[4] & 0x0f;

            // Counted before the flush filter, so dropped packets are included.
            mAddFrameNumbers++;

            synchronized (mLock) {
                // After a flush, packets are dropped until one that can start decoding arrives.
                // That packet clears the bit and goes on through the rest of this method.
                if ((mVideoFlush & PACKET_FLUSH) != 0) {
                    if (naltype == IDR_TYPE || naltype == SPS_TYPE || naltype == SEI_TYPE)
                        mVideoFlush &= ~PACKET_FLUSH;
                    else
                        return 0;
                }
            }

            // The first SPS becomes csd-0 through CONFIG. SPS packets themselves are never queued
            // for decoding, even once configured.
            if(naltype == SPS_TYPE){
                if(mConfiged ==0){
                    Message msg =  mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_CONFIG,vdata);
                    mVideoHandler.sendMessage(msg);
                    mConfiged = 1;
                }
                return 0;
            }else if(naltype == SEI_TYPE &&  mConfiged == 0) {
                // locate the SPS/PPS part between the start codes preceding the first slice
                int tempv = 0;
                int idx_start = -1;
                int idx_end   = -1;
                // tempv holds the last four bytes read, so it equals 1 at the final byte of a 00
                // 00 00 01 start code. i - 3 is then that start code's offset, and vdata[i+1] is
                // the header byte being typed.
                for(int i = 0; i < vdata.length; i++){
                    tempv <<= 8;
                    tempv |= vdata[i];
                    if(tempv == 0x01 && i >= 3 && i + 1 < vdata.length){
                        int tempt = vdata[i+1] & 0x0f;
                        if(tempt==SPS_TYPE)
                            idx_start = i-3;

                        // The scan stops at the first IDR or slice. For example, with an SPS start
                        // code at offset 20, a PPS at 40 and an IDR at 48, the configuration is
                        // bytes 20 to 47, 28 bytes including the PPS.
                        if(tempt==IDR_TYPE || tempt==SLICE_TYPE) {
                            idx_end = i-3;
                            break;
                        }
                    }
                }

                // With no SPS before the first slice, nothing is configured, mConfiged stays 0,
                // and this packet is dropped by the check below. When configuration succeeds, the
                // same SEI packet, slice data included, is then queued for decoding.
                if(idx_start != -1 && idx_end > idx_start) {
                    byte[] config = new byte[idx_end-idx_start];
                    System.arraycopy(vdata, idx_start,  config, 0, config.length);
                    Message msg = mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_CONFIG, config);
                    mVideoHandler.sendMessage(msg);
                    mConfiged = 1;
                }
            }

            if(mConfiged!=0){

                synchronized (mLock){
                    // Counts packets posted but not yet fed to the codec; DECODE decrements it
                    // once the packet is queued to the codec or fails.
                    mBufferedFrameNumbers++;
                    if(mBufferedFrameNumbers >= mMaxBufferFrameNumber)
                        mFastMode = true;
                    else if(mBufferedFrameNumbers<=mMinBufferFrameNumber)
                        mFastMode = false;
                }

                MediaPacket packet = new MediaPacket(vdata, timestamp, false);
                Message msg =  mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_DECODE,packet);
                mVideoHandler.sendMessage(msg);
            }
        }

        return 0;
    }

    public void addVideoConfig(byte[] config){
        // CONFIG replaces this with its message payload, so a value set here is not what reaches
        // the codec.
        mConfigData = config;
    }

    /**
     * Receives the output frame's presentationTimeUs. Delay = this frame's ms minus the previous
     * frame's ms, minus the time since the previous render; it is lowered to the audio lead when
     * that is positive and smaller, then capped. Example: previous 1000, now 1040, 15 ms elapsed
     * gives 25; audio at 1030 gives a lead of 10, so the worker sleeps 10 ms. The first frame
     * after a flush starts at 0, so it is never delayed.
     */
    public void syncAudio(long audiotime) throws InterruptedException {
        long delay = 0;
        if (mLastDecodeTime != 0  && mLastPacketVideoTime != -1) {
            delay = audiotime /1000 - mLastPacketVideoTime;
            delay -= (System.currentTimeMillis() - mLastDecodeTime);
        }

        if (mAudioPlayer.isPlaying()) {
            long currenttime = mAudioPlayer.getCurrentPosition();
            if(currenttime != -1){
                long avgap = audiotime / 1000 - currenttime;
                if(avgap > 0 && avgap <= delay)
                    delay = avgap;
            }
        }
        // This cap also bounds how long the worker thread is blocked for each frame.
        delay = Math.min(delay, mDecodeInterval);

        synchronized (mLock){
            if(mFastMode)
                delay = Math.min(delay, mFastModeInterval);
        }

        if(delay > 0)
            Thread.sleep(delay);

        // Runs even when no sleep happened, so the next frame's spacing is measured from this
        // render.
        mLastDecodeTime = System.currentTimeMillis();
        mLastPacketVideoTime = audiotime /1000;
    }

    public long getCurrentPosition(){
        // Last rendered frame time in ms, or -1 after a flush until a frame is shown.
        return mLastPacketVideoTime;
    }

    public int getDisplayFrameNumber(){
    	  synchronized(mLock){
	        return mDisplayFrameNumbers;
    	  }
    }

    private  int addDisplayFrameNumber(){
    	 synchronized(mLock){
        	mDisplayFrameNumbers++;
    	 }
        return 0;
    }

    public void setWebSocketListener(MyWebSocketListener listener){
        mWebSocketListener = listener;
    }

    /**
     * Runs on mWorkThread. A blocking wait in any case below, such as for another decoder or while
     * paused, holds up every later message.
     */
    class VideoHandler extends Handler {
        public VideoHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIDEO_DECODER_START: {
                    // wait() releases sDecoderLock while blocked, so the STOP of another instance
                    // can decrement the count and call notifyAll.
                    synchronized (sDecoderLock) {
                        while (sMediaCodecCount > 0) {
                            try {
                                sDecoderLock.wait();
                            } catch (InterruptedException e) {
                            }
                        }

                        try {
                            mMediaCodec = MediaCodec.createDecoderByType(mMimeString);
                            mDecodeErrorCounts = 0;
                        } catch (Exception e) {
                        }

                        // If creation threw, mMediaCodec stays null, the count is unchanged, and
                        // later codec cases do nothing or throw.
                        if (mMediaCodec != null)
                            sMediaCodecCount++;
                    }
                }
                break;
                case MSG_VIDEO_DECODER_CONFIG:
                    // mConfiged becomes 2 even when configure throws, so only the first CONFIG
                    // message ever reaches the codec.
                    if (mConfiged != 2) {
                        MediaFormat format = MediaFormat.createVideoFormat(mMimeString, mWidth, mHeight);
                        mConfigData = (byte[]) msg.obj;
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(mConfigData));
                        try {
                            mMediaCodec.configure(format, mSurface, null, 0);
                            mMediaCodec.start();
                            mCodecInputBuffers = mMediaCodec.getInputBuffers();
                        } catch (Exception e) {
                        }
                        mConfiged = 2;
                    }
                    break;
                case MSG_VIDEO_DECODER_DECODE:
                    synchronized (mLock) {
                        // Waits in 10 ms slices so a missed notify only delays it briefly; pause,
                        // resume, stop and STOP all change mPaused under this lock.
                        while (mPaused == 1) {
                            try {
                                mLock.wait(10);
                            } catch (InterruptedException e) {
                            }
                        }
                    }

                    boolean requeued = false;
                    try {
                        MediaPacket packet = (MediaPacket) msg.obj;
                        // The first DECODE after a flush clears this bit and flushes the codec,
                        // dropping frames still inside it.
                        if ((mVideoFlush & FRAME_FLUSH) != 0) {
                            mVideoFlush = mVideoFlush & ~FRAME_FLUSH;
                            if (mMediaCodec != null)
                                mMediaCodec.flush();
                            packet.mPTS = 0;
                        }
                        if (mMediaCodec != null) {
                            // The timeout is in microseconds, so 5000 is 5 ms.
                            int inputBufIndex = mMediaCodec.dequeueInputBuffer(5000); //5ms
                            if (inputBufIndex < 0) {
                                // No free input buffer within 5 ms: the same packet goes back to
                                // the front, keeping packet order; it stays counted as buffered.
                                requeued = true;
                                sendMessageAtFrontOfQueue(mVideoHandler.obtainMessage(MSG_VIDEO_DECODER_DECODE, packet));
                            } else {
                                // rewind puts the position back to 0 so the packet is written from
                                // the start of the buffer; the PTS is sent in microseconds, so
                                // mPTS is taken as ms.
                                mCodecInputBuffers[inputBufIndex].rewind();
                                mCodecInputBuffers[inputBufIndex].put(packet.mData);
                                mMediaCodec.queueInputBuffer(inputBufIndex, 0, packet.mData.length, packet.mPTS * 1000L, 0);
                                mInputFrame++;
                            }

                            Message showmsg = obtainMessage(MSG_VIDEO_DECODER_SHOW);
                            // Posted at the front so output is drained right after each input,
                            // ahead of further DECODE messages.
                            sendMessageAtFrontOfQueue(showmsg);
                        }
                        if (!requeued) {
                            synchronized (mLock){
                                mBufferedFrameNumbers--;
                                mLock.notify();
                            }
                        }
                    }catch (IllegalStateException e) {
                        mDecodeErrorCounts++;
                        // Reports once per 50 errors and then restarts the count.
                        if(mDecodeErrorCounts >=50  && mWebSocketListener!=null){
                            mWebSocketListener.onVideoError(VIDEO_DECODE_ERROR);
                            mDecodeErrorCounts = 0;
                        }
                    }catch (ArrayIndexOutOfBoundsException e) {
                        //nothing to do
                    }
                    break;
                case MSG_VIDEO_DECODER_SHOW:
                    try{
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        // Waits at most 1 ms for a decoded frame; when none is ready, nothing is
                        // re-posted and the next DECODE posts another SHOW.
                        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(info, 1000);
                        if (outputBufferIndex >= 0) {
                            mOutputFrame++;

                            syncAudio(info.presentationTimeUs);
                            // mVideoFlush reaches 0 only after a keyframe-capable packet has
                            // passed addVideoPacket and DECODE has flushed the codec, so frames
                            // from before the flush are released without being drawn.
                            mMediaCodec.releaseOutputBuffer(outputBufferIndex, mVideoFlush == 0);
                            addDisplayFrameNumber();

                            // Replaces any pending SHOW with one 30 ms later, so output keeps
                            // being polled even when no new input arrives.
                            removeMessages(MSG_VIDEO_DECODER_SHOW);
                            sendEmptyMessageDelayed(MSG_VIDEO_DECODER_SHOW, 30);
                        }
                    }catch (IllegalStateException e) {
                        //nothing to do
                    }catch (ArrayIndexOutOfBoundsException e) {
                        //nothing to do
                    } catch (InterruptedException e) {
                        //nothing to do
                    }
                    break;
                case MSG_VIDEO_DECODER_STOP:
                    // Clears a pause left set after stop(), keeping mPaused consistent for the
                    // next start().
                    synchronized (mLock) {
                        if (mPaused == 1) {
                            mPaused = 0;
                            mLock.notify();
                        }
                    }

                    if (mMediaCodec != null) {
                        try {
                            mMediaCodec.stop();
                        }catch (IllegalStateException e) {
                        } finally {
                            // A codec in its error state still gives its resources back.
                            mMediaCodec.release();
                            mMediaCodec = null;
                        }

                        synchronized (sDecoderLock) {
                            sMediaCodecCount--;
                            // notifyAll wakes both stop() callers and START handlers waiting in
                            // any instance.
                            sDecoderLock.notifyAll();
                        }
                    }

                    // After quitting, messages posted to this handler, including a later start(),
                    // are not delivered.
                    mWorkThread.quit();
                    break;
            }
        }
    }
}
