/*
 * Drives a remote camera or recorder over a WebSocket by sending JSON text commands and handing
 * the replies and media frames to a MyWebSocketListener. Each public command method only queues a
 * Message for a private HandlerThread. On that thread, WebSocketHandler stamps the message with an
 * increasing cookie, stores any reply callback under that cookie, builds the JSON and sends it. A
 * text reply is matched back to its callback by cookie, run once on the main thread, and also
 * routed by its "cmd" field to the listener. A binary frame is a JSON header followed by media
 * bytes, which are counted and passed to the listener with the header fields.
 */
package com.zentatia.vpai.websocket;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaWebSocketClient extends WebSocketClient implements
		MyWebSockeController {
	private final static String TAG = "Vpai_MediaWebSocketClient";

	/**
	 * Each command method returns MR_NO_ERROR as soon as its message is queued; the server's own
	 * result arrives later as the reply's "ret" field and is passed to the listener callbacks.
	 */
	public static final int MR_NO_ERROR = 0; // no error
	public static final int MR_STORAGE_ERROR = -1; // no storage space
	public static final int MR_ALREADY_START = -2;
	public static final int MR_NOT_START = -3;

	public static final int MR_VIDEO_SOURCE_ERROR = -10;
	public static final int MR_VIDEO_ENCODER_ERROR = -11;
	public static final int MR_AUDIO_SOURCE_ERROR = -12;
	public static final int MR_AUDIO_ENCODER_ERROR = -13;
	public static final int MR_FFMPEG_ERROR = -20;
	public static final int MR_UNKOWN_ERROR = -100;

	/**
	 * onTakePictureCallback gets TAKEPIC_FLAG_NONE when ret is not MR_NO_ERROR or the reply
	 * carries no "flag".
	 */
	public static final int TAKEPIC_FLAG_NONE = -1;
	public static final int TAKEPIC_FLAG_NO_SDCARD = 1;

	/**
	 * Values of the JSON "cmd" field; the public ones also appear in replies or pushes read by
	 * parseTextMessage.
	 */
	public static final String TAKING_PICTURE = "takingPic";
	public static final String LIVESTREAM_STATUS = "livestreamstatus";
	public static final String START_LIVESTREAM = "startLivestream";
	public static final String STOP_LIVESTREAM = "stopLivestream";
	public static final String GET_LIVESTREAM_STATUS = "getLivestreamStatus";
	public static final int LIVESTREAM_STATUS_READY = 0;
	public static final int LIVESTREAM_STATUS_STARTED = 1;
	public static final int LIVESTREAM_STATUS_STOPED = 2;

	public static final String SET_LOCATION_INFORMATION = "setLocation";

	private static final String START_PREVIEW = "startPrv";
	private static final String STOP_PREVIEW = "stopPrv";
	private static final String START_RECORD = "startRec";
	private static final String STOP_RECORD = "stopRec";
	private static final String TAKE_PICTURE = "takePic";
	private static final String SEEK = "seek";
	private static final String VIDEO_INFO = "videoInfo";
	private final static String AUDIO_ON = "audio";
	private final static String TOGGLE_RECORD = "toggleRec";
	private static final String NULL_CMD = "null";

	private static final String SET_RESOLUTION = "setResolution";

	/**
	 * Message.what codes for the worker handler; handleMessage maps each to one "cmd" string,
	 * except MSG_START_CONNECT, which sends nothing.
	 */
	private final static int MSG_START_PREVIEW_MSG = 0;
	private final static int MSG_STOP_PREVIEW_MSG = 1;
	private final static int MSG_START_RECORD_MSG = 2;
	private final static int MSG_STOP_RECORD_MSG = 3;
	private final static int MSG_TAKE_PICTURE_MSG = 4;
	private final static int MSG_SEEK_MSG = 5;
	private final static int MSG_VIDEO_INFO_MSG = 6;
	private final static int MSG_AUDIO_MSG = 7;
	private final static int MSG_TOGGLE_RECORD_MSG = 8;
	private final static int MSG_START_CONNECT = 10;

	private static final int MSG_SET_RESOLUTION = 11;
	private static final int MSG_START_LIVESTREAM = 12;
	private static final int MSG_STOP_LIVESTREAM = 13;
	private static final int MSG_GET_LIVESTREAM_STATUS = 14;

	private static final int MSG_SET_LOCATION_INFORMATION = 15;

	/**
	 * Bundle key carrying the stream id from stopLiveStream to handleMessage.
	 */
	public static final String KEY_LIVESTREAM_STREAMID = "KEY_LIVESTREAM_STREAMID";
	public static final String KEY_ONWEBSOCKETMESSAGE_CALLBACK = "key_mOnWebsocketMessageCallbackList";

	public static final String KEY_LOCATION_LATITUDE = "latitude";
	public static final String KEY_LOCATION_LONGITUDE = "longitude";

	/**
	 * Binary frame counters, reset to zero in the constructor and incremented in
	 * parseBinaryMessage according to the header's "audio" field.
	 */
	public int mVideoFrames = 0;
	public int mAudioFrames = 0;

	private MyWebSocketListener mWebSocketListener = null;

	/**
	 * Every outgoing command is built and sent on this one thread, in queue order; disconnect
	 * quits it.
	 */
	private HandlerThread mWorkThread = null;
	private WebSocketHandler mWebSocketHandler = null;
	/**
	 * Posts reply callbacks to the main thread.
	 */
	private Handler mUiHandler;

	/**
	 * Read and incremented only on the worker thread through getCookie, so each queued message
	 * gets a distinct value until the int wraps.
	 */
	private int mCookie = 0;

	/**
	 * Filled on the worker thread, read on the socket's receive thread and emptied on the main
	 * thread, hence the synchronized blocks around every access.
	 */
	private HashMap<Integer, OnWebsocketMessageCallback> mOnWebsocketMessageCallbackList = new HashMap<Integer, OnWebsocketMessageCallback>();

	/**
	 * Receives the raw reply text whose "cookie" matches the command that registered it.
	 */
	public static interface OnWebsocketMessageCallback {
		public void onMessageResult(String msg);
	}

	public MediaWebSocketClient(URI serverUri,
			MyWebSocketListener listener) {
		super(serverUri);
		this.mWebSocketListener = listener;
		mWorkThread = new HandlerThread("MediaWebSocketClient");
		mWorkThread.start();

		mWebSocketHandler = new WebSocketHandler(mWorkThread.getLooper(), this);
		mUiHandler = new Handler(Looper.getMainLooper());

		// Connecting is queued rather than done here, so it runs on the worker thread ahead of any
		// command issued after construction.
		Message msg = mWebSocketHandler.obtainMessage(MSG_START_CONNECT);
		mWebSocketHandler.sendMessage(msg);

		mVideoFrames = 0;
		mAudioFrames = 0;
	}

	/**
	 * Connection lifecycle events are forwarded to the listener and ignored when it is null.
	 */
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		if (mWebSocketListener != null)
			mWebSocketListener.onWebSocketConnected();
	}

	@Override
	public void onMessage(String message) {
		parseTextMessage(message);
	}

	@Override
	public void onMessage(ByteBuffer bytes) {
		parseBinaryMessage(bytes);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		if (mWebSocketListener != null)
			mWebSocketListener.onWebSocketDisconnected();
	}

	@Override
	public void onError(Exception ex) {
		if (mWebSocketListener != null)
			mWebSocketListener.onWebSocketError();
	}

	/**
	 * Like every command method below, this only queues a message; send failures surface later on
	 * the worker thread, not in the return value.
	 */
	@Override
	public int toggleRecord() {
		Message msg = mWebSocketHandler.obtainMessage(MSG_TOGGLE_RECORD_MSG);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int startRecord() {
		Message msg = mWebSocketHandler.obtainMessage(MSG_START_RECORD_MSG);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int stopRecord() {
		Message msg = mWebSocketHandler.obtainMessage(MSG_STOP_RECORD_MSG);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int startPreview() {
		Message msg = mWebSocketHandler.obtainMessage(MSG_START_PREVIEW_MSG);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int stopPreview() {
		Message msg = mWebSocketHandler.obtainMessage(MSG_STOP_PREVIEW_MSG);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int takePicture() {
		Message msg = mWebSocketHandler.obtainMessage(MSG_TAKE_PICTURE_MSG);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int seek(int progress, int len) {
		// progress and len travel in arg1 and arg2 and become the "progress" and "len" fields.
		Message msg = mWebSocketHandler.obtainMessage(MSG_SEEK_MSG, progress, len);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int getVideoInfo() {
		Message msg = mWebSocketHandler.obtainMessage(MSG_VIDEO_INFO_MSG);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int setAudioOn(int on) {
		Message msg = mWebSocketHandler.obtainMessage(MSG_AUDIO_MSG, on, 0);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int setResolution(int w, int h) {
		Message msg = mWebSocketHandler
				.obtainMessage(MSG_SET_RESOLUTION, w, h);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	/**
	 * String and long parameters go in a Bundle, and the callback rides in msg.obj so
	 * handleMessage can register it under the message's cookie.
	 */
	@Override
	public int startLiveStream(String streamurl, String streamid, int width,
			int height, String title, long time, OnWebsocketMessageCallback cb) {
		Message msg = mWebSocketHandler.obtainMessage(MSG_START_LIVESTREAM);
		Bundle data = new Bundle();
		data.putString("streamurl", streamurl);
		data.putString("streamid", streamid);
		data.putInt("width", width);
		data.putInt("height", height);
		data.putString("title", title);
		data.putLong("time", time);

		msg.obj = cb;
		msg.setData(data);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int stopLiveStream(String streamid, OnWebsocketMessageCallback cb) {
		// JSONObject.put with a null value removes the key, so substituting the text "null" keeps
		// a "streamid" field in the request.
		if (streamid == null) {
			streamid = "null";
		}
		Message msg = mWebSocketHandler.obtainMessage(MSG_STOP_LIVESTREAM,
				streamid);
		Bundle data = new Bundle();
		data.putString(KEY_LIVESTREAM_STREAMID, streamid);

		msg.obj = cb;
		msg.setData(data);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int getLiveStreamStatus(OnWebsocketMessageCallback cb) {
		Message msg = mWebSocketHandler
				.obtainMessage(MSG_GET_LIVESTREAM_STATUS);
		Bundle data = new Bundle();

		msg.obj = cb;
		msg.setData(data);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	@Override
	public int updateLocation(double latitude, double longitude) {
		Message msg = mWebSocketHandler
				.obtainMessage(MSG_SET_LOCATION_INFORMATION);
		Bundle data = new Bundle();
		data.putDouble(KEY_LOCATION_LATITUDE, latitude);
		data.putDouble(KEY_LOCATION_LONGITUDE, longitude);
		msg.setData(data);
		mWebSocketHandler.sendMessage(msg);
		return MR_NO_ERROR;
	}

	/**
	 * Runs on mWorkThread's looper and turns each queued Message into one JSON text frame.
	 */
	class WebSocketHandler extends Handler {
		private MediaWebSocketClient mClient = null;

		public WebSocketHandler(Looper looper, MediaWebSocketClient client) {
			super(looper);
			this.mClient = client;
		}

		@Override
		public void handleMessage(Message msg) {
			int cookie = 0;
			Bundle arg = msg.getData();
			JSONObject jso = new JSONObject();
			try {
				// A cookie is consumed for every message, including MSG_START_CONNECT, so the
				// connect request takes cookie 0 and the first real command gets 1.
				cookie = mClient.getCookie();
				jso.put("cookie", cookie);

				// The callback is stored before sending, so a reply that arrives immediately still
				// finds it.
				if (msg.obj != null
						&& msg.obj instanceof OnWebsocketMessageCallback) {
					addOnWebsocketMessageCallback(cookie,
							(OnWebsocketMessageCallback) msg.obj);
				}

				switch (msg.what) {
				case MSG_START_CONNECT:
					// Returns without sending; the connect request has no JSON body.
					connect();
					return;
				case MSG_START_PREVIEW_MSG:
					jso.put("cmd", START_PREVIEW);
					break;
				case MSG_STOP_PREVIEW_MSG:
					jso.put("cmd", STOP_PREVIEW);
					break;
				case MSG_START_RECORD_MSG:
					jso.put("cmd", START_RECORD);
					break;
				case MSG_STOP_RECORD_MSG:
					jso.put("cmd", STOP_RECORD);
					break;
				case MSG_TAKE_PICTURE_MSG:
					jso.put("cmd", TAKE_PICTURE);
					break;
				case MSG_SEEK_MSG:
					jso.put("cmd", SEEK);
					jso.put("progress", msg.arg1);
					jso.put("len", msg.arg2);
					break;
				case MSG_VIDEO_INFO_MSG:
					jso.put("cmd", VIDEO_INFO);
					break;
				case MSG_AUDIO_MSG:
					jso.put("cmd", AUDIO_ON);
					jso.put("audio", msg.arg1);
					break;
				case MSG_SET_RESOLUTION:
					jso.put("cmd", SET_RESOLUTION);
					jso.put("width", msg.arg1);
					jso.put("height", msg.arg2);
					break;
				case MSG_TOGGLE_RECORD_MSG:
					jso.put("cmd", TOGGLE_RECORD);
					break;
				case MSG_START_LIVESTREAM:
					if (arg != null) {
						String streamurl = arg.getString("streamurl");
						int width = arg.getInt("width", 0);
						int height = arg.getInt("height", 0);
						String streamid = arg.getString("streamid", null);
						String title = arg.getString("title", null);
						long time = arg.getLong("time", 0);
						jso.put("cmd", START_LIVESTREAM);
						jso.put("streamurl", streamurl);
						jso.put("streamid", streamid);
						jso.put("width", width);
						jso.put("height", height);
						jso.put("title", title);
						// The publish time is sent as a string, so time 1500 becomes "1500".
						jso.put("publishtime", time + "");
					}
					break;
				case MSG_STOP_LIVESTREAM:
					jso.put("cmd", STOP_LIVESTREAM);
					jso.put("streamid",
							arg.getString(KEY_LIVESTREAM_STREAMID));
					break;
				case MSG_GET_LIVESTREAM_STATUS:
					jso.put("cmd", GET_LIVESTREAM_STATUS);
					break;
				case MSG_SET_LOCATION_INFORMATION:
					if (arg != null) {
						jso.put("cmd", SET_LOCATION_INFORMATION);
						jso.put("latitude", arg.getDouble(KEY_LOCATION_LATITUDE));
						jso.put("longitude", arg.getDouble(KEY_LOCATION_LONGITUDE));
					}
					break;
				default:
					// An unknown what still produces a frame, with cmd "null" and the cookie.
					jso.put("cmd", NULL_CMD);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			// If the socket is not connected, the exception is printed and this command is
			// dropped, not retried.
			try {
				send(jso.toString());
			} catch (WebsocketNotConnectedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Post-increment: returns the current value, so successive calls yield 0, 1, 2 and so on.
	 */
	private int getCookie() {
		return mCookie++;
	}

	private void parseTextMessage(final String message) {
		JSONObject jso = null;
		try {
			jso = new JSONObject(message);
		} catch (JSONException e1) {
			return;
		}

		try {
			// A reply without a cookie maps to 0, the cookie consumed by the connect request,
			// which never stores a callback.
			final int cookie = jso.optInt("cookie", 0);
			final String cmd = jso.optString("cmd", null);
			// A reply without "ret" is treated as -1, the same value as MR_STORAGE_ERROR.
			int ret = jso.optInt("ret", -1);

			final OnWebsocketMessageCallback result;
			synchronized (mOnWebsocketMessageCallbackList) {
				result = mOnWebsocketMessageCallbackList.get(cookie);
			}
			if (result != null) {
				// The entry is removed only after the callback has run on the main thread; until
				// then a later reply with the same cookie would find it again.
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						result.onMessageResult(message);
						removeOnWebsocketMessageCallback(cookie);
					}
				});
			}

			// Cookie callbacks are dispatched even when there is no listener or no "cmd".
			if (mWebSocketListener == null || cmd == null) {
				return;
			}

			if (cmd.equals(START_PREVIEW)) {
				mWebSocketListener.onStartPreviewCallback(ret);
			} else if (cmd.equals(STOP_PREVIEW)) {
				mWebSocketListener.onStopPreviewCallback(ret);
			} else if (cmd.equals(START_RECORD)) {
				int recordtime = jso.optInt("recordtime", 0);
				String detail = jso.optString("detail", null);
				mWebSocketListener.onStartRecordCallback(ret, recordtime,
						detail);
			} else if (cmd.equals(STOP_RECORD)) {
				String file = null;
				// On success "filename" is required; if it is absent, getString throws and the
				// listener is not called.
				if (ret == MR_NO_ERROR)
					file = jso.getString("filename");
				mWebSocketListener.onStopRecordCallback(ret, file);
			} else if (cmd.equals(TAKE_PICTURE)) {
				String file = null;
				int flag = TAKEPIC_FLAG_NONE;
				if (ret == MR_NO_ERROR) {
					file = jso.optString("filename", null);
					flag = jso.optInt("flag", TAKEPIC_FLAG_NONE);
				}
				mWebSocketListener.onTakePictureCallback(ret, file, flag);
			} else if (cmd.equals(SEEK)) {
				mWebSocketListener.onSeekCallback(ret);
			} else if (cmd.equals(VIDEO_INFO)) {
				mWebSocketListener.onVideoInfoCallback(ret);
			} else if (cmd.equals(GET_LIVESTREAM_STATUS)) {

			} else if (cmd.equals(LIVESTREAM_STATUS)) {
				// A status push without "status" is reported as LIVESTREAM_STATUS_STOPED.
				int status = jso.optInt("status",
						MediaWebSocketClient.LIVESTREAM_STATUS_STOPED);
				mWebSocketListener.onLiveStreamStatusChanged(status);
			} else if (cmd.equals(START_LIVESTREAM)) {

			} else if (cmd.equals(STOP_LIVESTREAM)) {

			} else if (cmd.equals(TAKING_PICTURE)) {
				// Unlike the other branches, a missing "ret" here is reported as MR_UNKOWN_ERROR
				// instead of -1.
				mWebSocketListener.onTakingPicture(jso.optInt("ret",
						MediaWebSocketClient.MR_UNKOWN_ERROR));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseBinaryMessage(ByteBuffer bytes) {
		// The whole backing array is decoded with the platform default charset so the leading JSON
		// header can be parsed from it.
		String str = new String(bytes.array());

		JSONObject jso = null;
		int time, audio;
		try {
			jso = new JSONObject(str);
		} catch (JSONException e1) {
			return;
		}

		try {
			time = jso.optInt("time");
			audio = jso.optInt("audio");

			// kind is passed to the listener as 0 in every case.
			int kind = 0;
			// Only audio == 1 counts as audio; any other value, including a missing field (0),
			// counts as video.
			if (audio == 1) {
				mAudioFrames++;
			} else {
				mVideoFrames++;
			}

			// Rewinding makes the copy cover the frame from its first byte.
			bytes.position(0);
			byte[] dst = new byte[bytes.remaining()];
			bytes.get(dst);

			int left = 0, right = 0, i = 0;

			// Find the closing brace of the leading JSON header; the media payload follows it
			for (i = 0; i < dst.length; i++) {
				// Counts every '{' and '}' byte, including any inside header string values, and
				// stops at the first point where the counts balance.
				if (dst[i] == '{') {
					left++;
				}
				if (dst[i] == '}') {
					right++;
				}

				if (left != 0 && left == right)
					break;
			}
			// The payload starts two bytes after the header's closing brace. For example, a 7-byte
			// header {"a":1} gives i = 6, so the payload starts at index 8. If no balanced brace
			// was found, i equals the length and the frame is dropped.
			if (i + 2 > dst.length) {
				return;
			}
			// The wrapped buffer shares dst, with its position at the payload start, so a consumer
			// must read from position() and not from the start of array().
			bytes = ByteBuffer.wrap(dst, i + 2, dst.length - i - 2);
			if (mWebSocketListener != null) {
				mWebSocketListener.onVideoDataCallback(bytes, kind, audio, time);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int disconnect() {
		close();
		// A disconnected client is discarded; commands queued before this still run.
		mWorkThread.quitSafely();
		return MR_NO_ERROR;
	}

	/**
	 * Called on the worker thread before the command is sent; an existing entry for the same
	 * cookie is replaced.
	 */
	private void addOnWebsocketMessageCallback(int cookie,
			OnWebsocketMessageCallback cb) {
		synchronized (mOnWebsocketMessageCallbackList) {
			mOnWebsocketMessageCallbackList.put(cookie, cb);
		}
	}

	private void removeOnWebsocketMessageCallback(int cookie) {
		synchronized (mOnWebsocketMessageCallbackList) {
			mOnWebsocketMessageCallbackList.remove(cookie);
		}
	}
}
