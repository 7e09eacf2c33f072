/*
 * Wraps one WebSocket connection as a process-wide singleton and passes incoming JSON messages on
 * to listeners. A message with an action and a cookie that has a registered VPaiWebSocketResult
 * goes only to that handler, which is then removed. Other messages are dispatched by action to
 * every registered VpaiWebSocketClientCallback, as are open, close and error events. Each listener
 * collection is locked on itself, and callbacks run while that lock is held.
 */
package com.zentatia.vpai;

import com.zentatia.vpai.gallery.FileInfo;
import com.zentatia.vpai.gallery.FileScanner;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared client reached through instance(), which is null before create and after
 * destroy.
 */
@SuppressWarnings("unused")
public class VpaiWebSocketClient extends WebSocketClient {
	private static final String TAG = "Vpai_VpaiWebSocketClient";

	/**
	 * Every dispatched event goes to each entry; an object registered twice is in the list twice
	 * and gets each event twice.
	 */
	private List<VpaiWebSocketClientCallback> mListCallbacks = new ArrayList<VpaiWebSocketClientCallback>();
	/**
	 * One-shot reply handlers keyed by the request cookie; a second put with the same cookie
	 * replaces the earlier handler.
	 */
	private HashMap<Integer, VPaiWebSocketResult> mVPaiWebSocketResultList = new HashMap<Integer, VPaiWebSocketResult>();

	private static VpaiWebSocketClient sIns;
	private VpaiWebSocketClient(URI serverUri) {
		super(serverUri);
	}

	/**
	 * Replacing an existing client first drops its callbacks, so the old connection's close event
	 * reaches no listener. The new client is only constructed here, not connected.
	 */
	public static void create(URI serverUri) {
		if (sIns != null) {
			sIns.clearCallback();
			sIns.close();
		}
		sIns = new VpaiWebSocketClient(serverUri);
	}

	public static void destroy() {
		if (sIns != null) {
			sIns.close();
		}
		sIns = null;
	}

	public static VpaiWebSocketClient instance() {
		return sIns;
	}

	public void registerCallback(VpaiWebSocketClientCallback cb) {
		synchronized (mListCallbacks) {
			mListCallbacks.add(cb);
		}
	}

	public void unregisterCallback(VpaiWebSocketClientCallback cb) {
		synchronized (mListCallbacks) {
			mListCallbacks.remove(cb);
		}
	}

	public void clearCallback() {
		synchronized (mListCallbacks) {
			mListCallbacks.clear();
		}
	}

	public void addVPaiWebSocketResultCallback(int cookie, VPaiWebSocketResult result) {
		synchronized (mVPaiWebSocketResultList) {
			mVPaiWebSocketResultList.put(cookie, result);
		}
	}

	public void removeVPaiWebSocketResultCallback(int cookie) {
		synchronized (mVPaiWebSocketResultList) {
			mVPaiWebSocketResultList.remove(cookie);
		}
	}

	public void clearVPaiWebSocketResultCallback() {
		synchronized (mVPaiWebSocketResultList) {
			mVPaiWebSocketResultList.clear();
		}
	}

	@Override
	public void onOpen(ServerHandshake handshakedata) {
		synchronized (mListCallbacks) {
			for (VpaiWebSocketClientCallback cb : mListCallbacks) {
				cb.onOpen(handshakedata);
			}
		}
	}

	/**
	 * Parses each text message as JSON and ignores it if there is no action. A missing cookie
	 * reads as -1 and skips the handler lookup.
	 */
	@Override
	public void onMessage(String message) {
		try {
			JSONObject jsb = new JSONObject(message);
			String action = jsb.optString("action", null);
			if (action != null) {
				int cookie = jsb.optInt("cookie", -1);
				if (cookie != -1) {
					VPaiWebSocketResult res;
					synchronized (mVPaiWebSocketResultList) {
						res = mVPaiWebSocketResultList.get(cookie);
					}
					if (res != null) {
						res.onMessageResult(message);

						// The handler is removed after it runs, so a second reply with the same
						// cookie falls through to the action dispatch below.
						synchronized (mVPaiWebSocketResultList) {
							removeVPaiWebSocketResultCallback(cookie);
							return;
						}
					}
				}

				if (action.equals("filelist")) {
					// The list is parsed only when ret is 0. For any other ret, including a
					// missing one read as -1, callbacks get a null list.
					int ret = jsb.optInt("ret", -1);
					List<FileInfo> list = null;
					if (ret == 0) {
						JSONArray jsArray = jsb.getJSONArray("list");
						list = FileScanner.readJSONArray(jsArray, false);
					}
					synchronized (mListCallbacks) {
						for (VpaiWebSocketClientCallback cb : mListCallbacks) {
							cb.onFileList(ret, list);
						}
					}
				} else if (action.equals("getdeviceinfo")) {
					int ret = jsb.optInt("ret", -1);
					// Device info with a nonzero ret reaches no callback.
					if (ret == 0) {
						synchronized (mListCallbacks) {
							for (VpaiWebSocketClientCallback cb : mListCallbacks) {
								cb.onDevicesInfo(message);
							}
						}
					}
				} else if (action.equals("updatedevice_response")) {
					synchronized (mListCallbacks) {
						for (VpaiWebSocketClientCallback cb : mListCallbacks) {
							cb.onUpgradeDeviceResponse(message);
						}
					}
				} else if (action.equals("synctime")) {
					synchronized (mListCallbacks) {
						int ret = jsb.optInt("ret", -1);
						String date = jsb.optString("date", null);
						String time = jsb.optString("time", null);
						String timezone = jsb.optString("timezone", null);
						for (VpaiWebSocketClientCallback cb : mListCallbacks) {
							cb.onSyncTime(ret, date, time, timezone);
						}
					}
				} else if (action.equals("deletefiles")) {
					synchronized (mListCallbacks) {
						int ret = jsb.optInt("ret", -1);
						for (VpaiWebSocketClientCallback cb : mListCallbacks) {
							cb.onDeleteFileResponse(ret);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		synchronized (mListCallbacks) {
			for (VpaiWebSocketClientCallback cb : mListCallbacks) {
				cb.onClose(code, reason, remote);
			}
		}
	}

	@Override
	public void onError(Exception ex) {
		synchronized (mListCallbacks) {
			for (VpaiWebSocketClientCallback cb : mListCallbacks) {
				cb.onError(ex);
			}
		}
	}

	public interface VpaiWebSocketClientCallback {
		public void onOpen(ServerHandshake handshakedata);
		public void onFileList(int result, List<FileInfo> list);
		public void onDevicesInfo(String json) throws JSONException;
		public void onUpgradeDeviceResponse(String json);
		public void onSyncTime(int result, String date, String time, String timezone);
		public void onDeleteFileResponse(int ret);
		public void onClose(int code, String reason, boolean remote);
		public void onError(Exception ex);
	}

	/**
	 * One-shot handler that receives the raw reply text for a cookie registered through
	 * addVPaiWebSocketResultCallback.
	 */
	public interface VPaiWebSocketResult {
		public void onMessageResult(String message);
	}
}
