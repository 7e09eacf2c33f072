/*
 * Buffers timestamped compressed audio packets and decodes them with MediaCodec on an
 * audio-priority HandlerThread, writing PCM to a streaming AudioTrack. Call addAudioConfig first,
 * because start and the first packet read the codec id, sample rate and channel count it sets. The
 * first addAudioPacket sets up the decoder, and start creates the track and posts the first decode
 * message. The producer appends packets and notifies; the handler takes the head packet, records
 * its PTS as the playback clock and decodes it. flush, pause, resume and stop steer that loop
 * through the shared flags and the queue.
 */
package com.pelvevan.vpai.VrPlayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.socks.library.KLog;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes compressed audio on its own HandlerThread and plays it through an AudioTrack. Packets
 * queue in mDataList, and every access to that queue, the pause flag and the flush flag is made
 * while holding mLock.
 */
public class AudioPlayer {
	
    /**
     * Largest PTS span the queue may hold, in packet PTS units; addAudioPacket empties the whole
     * queue once the span exceeds it.
     */
    private final  int AUDIO_MAX_BUFFER_TIME = 500;
    private final  int AUDIO_MIN_BUFFER_TIME = 1000;
	private static final String TAG = "Vpai_AudioPlayer";
	private String mMimeString = "audio/mp4a-latm";

	private   MediaCodec mMediaCodec = null;
	private   AudioTrack mAudioTrack = null;

	private HandlerThread mWorkThread = null;

	private AudioHandler mAudioHandler = null;
	private static final int MSG_AUDIO_DECODER_DECODE = 10000;

	private  ByteBuffer[] mCodecInputBuffers = null;
	private  ByteBuffer[] mCodecOutputBuffers = null;

	private int mCurrentPosition = -1;
	private int mCurrentMediaPosition = -1;
	private long mAudioUpdateTime = -1;
	private int mStartPlaybackPosition = -1;
    private Object mLock = new Object();

	/**
	 * Set by addAudioConfig. initDecode uses it to pick the MIME type, and start uses it to
	 * enlarge the track buffer.
	 */
	private int mCodecId = AAC_CODEC_ID;
	private int mSampleRate = 16000;
	private int mChannel = 2;
	private int mBitDepth = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Becomes 1 only after initDecode succeeds; until then each addAudioPacket retries setup with
	 * its own data and queues nothing.
	 */
	private int mCodecInited = 0;
	private List<MediaPacket> mDataList = new ArrayList<MediaPacket>();
    /**
     * Is 1 while the decode thread waits on an empty queue, so addAudioPacket notifies only when
     * such a wait is pending.
     */
    private int mWaitBuffer = 1;
    private int mPaused = 0;

	/**
	 * flush sets it and the decode thread clears it after flushing the codec, so the codec flush
	 * happens on that thread before its next input.
	 */
	private int mAudioFlush = 0;
	static final int MP3_CODEC_ID = 0x15001;
	static final int PCM_S16LE_ID = 0x10000;
	static final int AAC_CODEC_ID = 0x15002;
	
	class AudioHandler extends Handler {

		public AudioHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUDIO_DECODER_DECODE:

			    // Re-posting first keeps the loop alive after every exit from this case, including
			    // the break on an empty queue; stop ends the loop with removeMessages and by
			    // quitting the looper.
			    this.sendEmptyMessage(MSG_AUDIO_DECODER_DECODE);
			    synchronized (mLock) {
	                // While paused the thread polls every 10 ms and takes no packet, until resume
	                // or stop clears mPaused.
	                while(mPaused == 1) {
	                    try {
	                        mLock.wait(10);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                }
			    }
			    MediaPacket m;
                synchronized (mLock) {
                    if (mDataList.isEmpty()) {
                        try {
                            mWaitBuffer = 1;
                            // Waits with no timeout; addAudioPacket, flush, pause, resume and stop
                            // all notify. The case then ends, and the re-posted message checks the
                            // queue again.
                            mLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    m = mDataList.get(0);
                    
                    // The head packet's PTS becomes the base that getCurrentPosition extends with
                    // wall-clock time.
                    mCurrentMediaPosition = m.mPTS;
                    mAudioUpdateTime = System.currentTimeMillis();
                    mDataList.remove(0);
                    mLock.notify();
                }
				// Under the lock, so stop() cannot release the codec and track while a packet is
				// decoded.
				synchronized (mLock) {
					decodeAndOutput(m.mData);
				}

				break;
			default:
				break;
			}
		}

	}

	public AudioPlayer() {
		mWorkThread = new HandlerThread("AudioPlayer", android.os.Process.THREAD_PRIORITY_AUDIO);
		mWorkThread.start();
		mAudioHandler = new AudioHandler(mWorkThread.getLooper());
	}

	/**
	 * Builds the track from the current mSampleRate, mChannel and mBitDepth, so a later change to
	 * those fields does not affect it. A channel count of 1 gives mono and any other value gives
	 * stereo.
	 */
	public int start() {
	    int channelconfig;
	    if (mChannel == 1) {
	        channelconfig = AudioFormat.CHANNEL_OUT_MONO;
	    }
	    else {
	        channelconfig = AudioFormat.CHANNEL_OUT_STEREO;
	    }
	    // Twice the platform minimum, and ten times for MP3. mBitDepth is the AudioFormat
	    // encoding.
	    int buffersize = AudioTrack.getMinBufferSize(mSampleRate, channelconfig, mBitDepth) * 2;
	    
	    if (mCodecId == MP3_CODEC_ID) {
	        buffersize = buffersize * 5;
	    }
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelconfig, mBitDepth,
				buffersize , AudioTrack.MODE_STREAM);
		
		
		mAudioTrack.play();
		KLog.d(TAG,"mSampleRate = " + mSampleRate + " mChannel =" + mChannel + " mbitdepht=" + mBitDepth);
		mAudioHandler.sendEmptyMessage(MSG_AUDIO_DECODER_DECODE);

		return 0;
	}
	
	public void flush()
	{
	    // Positions are reset to -1 so that the next queued PTS becomes the new start; the codec
	    // itself is flushed on the decode thread before its next input.
	    synchronized(mLock) {
            mDataList.clear();
            mLock.notify();
            mAudioFlush = 1;
            mCurrentMediaPosition = -1;
            mStartPlaybackPosition = -1;
        }
	}
    
    public void pause() {
        synchronized(mLock) {
            if (mPaused == 0) {
                mPaused = 1;
                mLock.notify();
            }
        }
    }

    public void resume() {
        synchronized(mLock) {
            if (mPaused == 1) {
                mPaused = 0;
                mLock.notify();
            }
        }
    }
    
    public boolean isPlaying() {
        synchronized(mLock) {
            return mPaused == 0;
        } 
    }

	/**
	 * Adds the milliseconds elapsed since the last packet was taken to that packet's PTS: PTS 2000
	 * taken 120 ms ago gives 2120, so PTS are treated as milliseconds. While paused it returns the
	 * last estimate, and it returns -1 before any packet is taken or after flush.
	 */
	int getCurrentPosition() {
        if (mCurrentMediaPosition != -1) {
            if (mPaused == 1) {
                return mCurrentPosition;
            }
            else {
                mCurrentPosition = (int) (mCurrentMediaPosition + (System.currentTimeMillis() - mAudioUpdateTime));
                return mCurrentPosition;
            }
        }
        return -1;
	}

	/**
	 * Gives the span from the first PTS queued since construction or the last flush to the packet
	 * now decoding: 5000 minus 3000 gives 2000. Right after flush both values are -1, so it gives
	 * 0.
	 */
	int getPastDurationFromLastPlayback() {
	    KLog.d(TAG,"mStartPlaybackPosition = " + mStartPlaybackPosition + " mCurrentMediaPosition = " + mCurrentMediaPosition);
        return mCurrentMediaPosition - mStartPlaybackPosition;
	}

	/**
	 * Clearing mPaused lets the decode thread leave its poll loop. The method then empties the
	 * queue, stops the message loop and releases the codec and track; any exception is printed and
	 * 0 is still returned.
	 */
	public int stop() {
		try {
		    synchronized(mLock) {
		        mPaused = 0;
		        mDataList.clear();
		        mLock.notify();
		        mAudioHandler.removeMessages(MSG_AUDIO_DECODER_DECODE);
		        mWorkThread.quit();
		        // Stays null if no packet ever set up a decoder.
		        if (mMediaCodec != null) {
		            try {
		                mMediaCodec.stop();
		            } catch (IllegalStateException e) {
		                e.printStackTrace();
		            }
		            mMediaCodec.release();
		        }
		    	if (mAudioTrack != null) {
		    		mAudioTrack.stop();
		    		mAudioTrack.release();
		    		mAudioTrack = null;
		    	}
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Feeds one packet to the codec and drains the ready output into the track. A packet is lost
	 * if the codec is in the wrong state, if the packet is shorter than two bytes, or if it is
	 * larger than the input buffer; those exceptions are caught here.
	 */
	public void decodeAndOutput(byte[] data) {
        
		try {
            synchronized(mLock) {
                if (mAudioFlush == 1) {
                    mMediaCodec.flush();
                    mAudioFlush = 0;
                }	
            }
            
			// Waits up to 5 ms for a free input buffer; without one the packet is dropped.
			int inputBufIndex = mMediaCodec.dequeueInputBuffer(5000);
			if (inputBufIndex >= 0) {
				int dataoffset = 0;
				// if ADTS AAC
				if ((data[0] == (byte) 0xFF) && (data[1] == (byte) 0xF1)) { 
				    //Skip ADTS header
				    dataoffset = 7;
				}

				// rewind sets the position to 0 so that put writes from the start of the reused
				// buffer.
				mCodecInputBuffers[inputBufIndex].rewind();
				mCodecInputBuffers[inputBufIndex].put(data, dataoffset, data.length - dataoffset);
				// Presentation time is passed as 0; the player's clock comes from packet PTS in
				// the handler, not from the codec.
				mMediaCodec.queueInputBuffer(inputBufIndex, 0, data.length - dataoffset, 0, 0);

				final int kTimeOutUs = 5000; // 5ms timeout
				BufferInfo bufferInfo = new BufferInfo();

				// Every output buffer that is ready is drained, so the codec keeps taking input. One
				// not ready within 5 ms is picked up on a later call.
				int outputBufIndex;
				while ((outputBufIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, kTimeOutUs))
						!= MediaCodec.INFO_TRY_AGAIN_LATER) {
					if (outputBufIndex >= 0) {
						// Copies bufferInfo.size bytes from the buffer's position; clear resets
						// the buffer before it goes back to the codec.
						byte[] outData = new byte[bufferInfo.size];
						mCodecOutputBuffers[outputBufIndex].get(outData);
						mCodecOutputBuffers[outputBufIndex].clear();
						if (outData.length > 0) {
							mAudioTrack.write(outData, 0, outData.length);
						}
						mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						mCodecOutputBuffers = mMediaCodec.getOutputBuffers();
					} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						// Subsequent data will conform to new format.
						MediaFormat oformat = mMediaCodec.getOutputFormat();
						KLog.d(TAG, "Output format has changed to " + oformat);
						// Brings the track in line with the decoded sample rate if it differs from
						// the rate the track was built with.
						mAudioTrack.setPlaybackRate(oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
					}
				}
			} else {
				KLog.d(TAG, "failed to dequeueInputBuffer buffer");
			}
		} catch (IllegalStateException e) {
		    e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (BufferOverflowException e) {
            e.printStackTrace();
		}

	}

	/**
	 * Parses comma-separated key:value pairs, matches keys by substring and reads values as
	 * decimal. For example, "codec_id:86018,samplerate:44100,channel:2" selects AAC_CODEC_ID
	 * (0x15002), 44100 Hz and stereo. A pair without a colon, or a value that is not a number,
	 * throws to the caller. The bytes are decoded with the platform default charset.
	 */
	public void addAudioConfig(byte[] d) {
		String str = new String(d);
		String[] config = str.split(",");
		for (int i = 0; i < config.length; i++) {
			String[] valuepair = config[i].split(":");
			if (valuepair[0].indexOf("codec_id") != -1) {
				mCodecId = Integer.parseInt(valuepair[1]);
			}
			if (valuepair[0].indexOf("samplerate") != -1) {
				mSampleRate = Integer.parseInt(valuepair[1]);
			}
			if (valuepair[0].indexOf("channel") != -1) {
				mChannel = Integer.parseInt(valuepair[1]);
			}
		}
		KLog.d(TAG, "Create Audio Track mSampleRate = " + mSampleRate + " mChannel = " + mChannel + " bit = " + mBitDepth);
	}
	
	
	/**
	 * PTS span from the oldest to the newest queued packet, read under the lock: 0 for an empty or
	 * single-packet queue, 600 for PTS 1000 and 1600.
	 */
	public int getBufferDuration()
	{
	    int durationtime =0;
        MediaPacket first,last;
	    synchronized(mLock) {
            if (mDataList.size() != 0) {
                first = mDataList.get(0);
                last = mDataList.get(mDataList.size() - 1);
                durationtime = last.mPTS - first.mPTS;
            }
        }
	    return durationtime;
	}

	public void addAudioPacket(byte[] data,int pts) {
	    if (mCodecInited == 0) {
	  		if (initDecode(data) == -1) {
				return;
			}
			mCodecInited = 1;
		}
	    
	    /* Update packet to list */
        synchronized(mLock) {
            MediaPacket packet = new MediaPacket(data, pts);
            if (mStartPlaybackPosition == -1)
                mStartPlaybackPosition = pts;
            mDataList.add(packet);
        }
        
        // Once the span exceeds the limit (600 against 500, for example), every queued packet, the
        // new one included, is dropped and no notify is sent.
        if ((getBufferDuration() > AUDIO_MAX_BUFFER_TIME )) {
            KLog.d(TAG,"Drop Audio Packet");
            synchronized(mLock) {
                 mDataList.clear();
            }
            return;
        }
        
        synchronized(mLock) {
            if (mWaitBuffer == 1) {
                mWaitBuffer = 0;
                mLock.notify();
            }
        }
	   
	}

	/**
	 * Picks a MIME type from mCodecId and starts a decoder, returning 0 on success and -1 on any
	 * rejection. For AAC the first packet must begin with an ADTS header. Its bytes 2 and 3 give
	 * the profile, sample-rate index and channel configuration, which overwrite mSampleRate and
	 * mChannel and are packed into the two-byte csd-0 config.
	 */
	private int initDecode(byte[] data) {
		int ret = 0;
		byte[] csdspecificdata = null;
		if (mCodecId == AAC_CODEC_ID) {
		    if (data.length < 4) {
		        KLog.e(TAG, "Audio packet too short for ADTS header, length = " + data.length);
		        return -1;
		    }
		    if ((data[0] != (byte) 0xFF) || (data[1] != (byte) 0xF1)) {
		        KLog.e(TAG, "Only Support ADTS AAC now " + data[0] + " " + data[1]);
		        return -1;
		    }

			mMimeString = "audio/mp4a-latm";
			csdspecificdata = new byte[2];
			byte b1 = data[2];
			byte b2 = data[3];

			// The mask after each shift removes sign extension from the signed bytes. Example: b1
			// 0x50 and b2 0x80 give profile 1, index 4 and channels 2, so csd-0 becomes 0x12 0x10
			// and the table gives 44100 Hz.
			int samplerateidx = (b1 >> 2) & 0x0F;
			int profile = (b1 >> 6) & 0x03;
			int channeluse = ((b1 & 0x01) << 2) | ((b2 >> 6) & 0x03);

			csdspecificdata[0] = (byte) (((profile + 1) & 0x1F) << 3 | (samplerateidx >> 1) & 0x7);
			csdspecificdata[1] = (byte) (((samplerateidx & 0x1) << 7) | ((channeluse & 0xF) << 3));

			int[] sampleratetable = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025,
					8000, 7350 };
			if (samplerateidx >= sampleratetable.length) {
				KLog.e(TAG, "Unsupported ADTS sample rate index = " + samplerateidx);
				return -1;
			}
			mSampleRate = sampleratetable[samplerateidx];
			// Channel configurations 0 to 2 are accepted; a higher one returns -1.
			int[] channeltable = { 0, 1, 2 };

			if (channeluse >= channeltable.length) {
				KLog.e(TAG, "Unsupported ADTS channel configuration = " + channeluse);
				return -1;
			}
			mChannel = channeltable[channeluse];
		}
        else if (mCodecId == MP3_CODEC_ID) {
            mMimeString = "audio/mpeg";
        }
		else if (mCodecId == PCM_S16LE_ID) {
		    mMimeString = "audio/raw";
		}
		else {
			KLog.e(TAG, "Audio Codec ID Error = " + mCodecId);
			return -1;
		}
		try {
			mMediaCodec = MediaCodec.createDecoderByType(mMimeString);

		} catch (Exception e) {
		    KLog.e(TAG, "createDecoderByType:" +mMimeString + " Failed" , e);
			return -1;
		}
		KLog.d(TAG, "mSampleRate = " + mSampleRate + " mChanel = " + mChannel);
		MediaFormat format = MediaFormat.createAudioFormat(mMimeString, mSampleRate, mChannel);
		if (csdspecificdata != null) {
			format.setByteBuffer("csd-0", ByteBuffer.wrap(csdspecificdata));
		}
		try {
			mMediaCodec.configure(format, null, null, 0);
			mMediaCodec.start();

			mCodecInputBuffers = mMediaCodec.getInputBuffers();
			mCodecOutputBuffers = mMediaCodec.getOutputBuffers();
			ret = 0;
		} catch (Exception e) {
			e.printStackTrace();
			// The next packet sets up a new codec, so this one is given back.
			mMediaCodec.release();
			mMediaCodec = null;
			ret = -1;
		}

		return ret;
	}

}
