/*
 * Manages one WebSocket control connection to a camera device as a process-wide singleton reached
 * through create, instance and destroy. connectServer replaces any existing VpaiWebSocketClient
 * and registers this object for its callbacks; onOpen then asks for device info, language and
 * clock sync, and the status becomes connected on onSyncTime or after a two-second delay. Commands
 * are JSON objects handed to HttpRequestManager, most with a rising cookie number and a result
 * callback. On close the handler drops cached files and device info and schedules a reconnect ten
 * seconds later, repeating the check while Wi-Fi is absent. URL helpers route media and control
 * addresses through TCPProxy when the server is the USB device marker.
 */
package com.zentatia.vpai.camera;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.zentatia.vpai.VPaiMainView;
import com.zentatia.vpai.VpaiWebSocketClient;
import com.zentatia.vpai.gallery.FileInfo;
import com.zentatia.vpai.update.DeviceInfo;
import com.zentatia.vpai.update.UpdateManager;
import com.zentatia.vpai.util.HttpRequestManager;
import com.zentatia.vpai.util.NetworkListener;
import com.zentatia.vpai.util.Util;
import com.velbevia.TCPProxy;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远程camera 连接控制
 * 
 * connectServer
 *
 */
public class RemoteCameraConnectManager implements VpaiWebSocketClient.VpaiWebSocketClientCallback {
	private static final String TAG = "Vpai_RemoteCameraConnectManager";
	
	/**
	 * Connection state machine: DISCONNECT is the initial state, connectServer sets CONNECTING,
	 * CONNECT is reached only through MSG_CONNECT_SERVER or onSyncTime, and onClose returns to
	 * DISCONNECT.
	 */
	private static final int STATUS_CONNECT = 1;
	private static final int STATUS_DISCONNECT = 2;
	private static final int STATUS_CONNECTING = 3;
	
	private static final int MSG_RESTART_CONNECT = 1;
	private static final int MSG_CONNECT_SERVER = 2;
	private static final int MSG_DISCONNECT_SERVER = 3;
	private static final int MSG_CONNECT_TIMEOUT = 4;
	private static final int GET_DEVICE_INFO_TIME = 20000;

	
	private int mConnectStatus = STATUS_DISCONNECT;
	
	/**
	 * Per-request counter put in the JSON as cookie and passed along with the result callback; it
	 * starts at 0, so the first request after construction uses 1.
	 */
	private int mCookieNumber;
	
	private static RemoteCameraConnectManager sIns;
	
	public static String HTTP_SERVER_IP = "";
	public static String HTTP_SERVER_PORT = "8080";
	public static String WEBSOCK_SERVER_PORT = "8721";
	/**
	 * Nulled by finish; once null, the reconnect loop stops rescheduling and the URL helpers
	 * return null.
	 */
	public CameraControlView mCameraControlView ;
	private HandlerThread mWorkThread;
	private Context mContext;
	
	/**
	 * Cached device details, filled by onDevicesInfo and reset to null on disconnect; null until
	 * the first successful reply.
	 */
	private DeviceInfo mDeviceInfo = null;
	private boolean mUpgrading = false;
	private Object mSyncLock = new Object();
	
	
	private static HashMap<Integer, String> mBuglyCrashReportTagList = new HashMap<Integer, String>();
	
	/**
	 * Live list handed to listeners and returned by getRemoteFileList; onFileList refills it in
	 * place and a disconnect empties it, so every holder sees these changes.
	 */
	private List<FileInfo> mFileList = new ArrayList<FileInfo>();
	private List<OnRemoteFileListChange> mRemoteFileListeners = 
			new ArrayList<RemoteCameraConnectManager.OnRemoteFileListChange>();
	private List<OnRemoteUpdateCallback> mOnRemoteUpdateCallback = 
			new ArrayList<RemoteCameraConnectManager.OnRemoteUpdateCallback>();

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the manager; create must be called on a thread with a Looper, and every
	 * message-driven status change happens there.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESTART_CONNECT:
				// Drops other queued restarts so at most one reconnect check is pending.
				removeMessages(MSG_RESTART_CONNECT);
				if(mCameraControlView != null && mCameraControlView.isWifiNetworkConnected()){
					VPaiMainView mainView = mCameraControlView.getMainView();
					// Without a main view or stored server info there is nothing to connect to,
					// and returning here ends the retry loop until something schedules
					// MSG_RESTART_CONNECT again.
					if(mainView == null || mainView.mConnectedServerInfo == null){
						return;
					}
					connectServer(mainView.mConnectedServerInfo.ipAddr, mainView.mConnectedServerInfo.ctrlPort);
					break;
				}
				// Not on Wi-Fi yet, so check again in 10 seconds; a finished manager stops here.
				if(mCameraControlView != null)
					mHandler.sendEmptyMessageDelayed(MSG_RESTART_CONNECT, 10*1000);
				break;
			case MSG_CONNECT_SERVER:
				mHandler.removeMessages(MSG_CONNECT_SERVER);
				setConnectStatus(STATUS_CONNECT);
				break;
			case MSG_DISCONNECT_SERVER:
				setConnectStatus(STATUS_DISCONNECT);
				mFileList.clear();
				mDeviceInfo = null;
				// Replacing any pending restart keeps a single retry, due ten seconds after the
				// latest disconnect.
				mHandler.removeMessages(MSG_RESTART_CONNECT);
				mHandler.sendEmptyMessageDelayed(MSG_RESTART_CONNECT, 10*1000);
				break;
				
			default:
				break;
			}
		};
	};
	
	/**
	 * Builds a new singleton, replacing any previous one, which is not finished here; the tag map
	 * is static, so repeated calls put the same four keys again with the same values.
	 */
	public static void create(Context ctx, CameraControlView view){
		sIns = new RemoteCameraConnectManager(ctx, view);
		mBuglyCrashReportTagList.put(35881, "VTS8641");
		mBuglyCrashReportTagList.put(35882, "VTS8641C");
		mBuglyCrashReportTagList.put(35883, "smalleye");
		mBuglyCrashReportTagList.put(40654, "V760");
	}
	
	public static RemoteCameraConnectManager instance(){
		return sIns;
	}
	
	
	/**
	 * Tears down the shared socket client, then finishes and drops the singleton; afterwards
	 * instance() returns null.
	 */
	public static void destroy(){
		VpaiWebSocketClient.destroy();
		if(sIns != null){
			sIns.finish();
		}
		sIns = null;
	}
	
	
	private RemoteCameraConnectManager(Context ctx, CameraControlView view){
		mContext = ctx;
		mCameraControlView = view;
		mCookieNumber = 0;
		
		
		mWorkThread = new HandlerThread("Control Thread");
		mWorkThread.start();
		
	}
	public void finish(){
		mCameraControlView = null;
		mWorkThread.quit();
	}
	
	public void setUpgrading(boolean upgrading){
		mUpgrading = upgrading;
	}
	
	
    public void connectServer(String ipaddr) {
    	setConnectStatus(STATUS_CONNECTING);
        String uri = "ws://" + ipaddr + "/req";
        try {
        	if (VpaiWebSocketClient.instance() != null) {
				VpaiWebSocketClient.instance().unregisterCallback(this);
				VpaiWebSocketClient.destroy();
			}
        	VpaiWebSocketClient.create(new URI(uri));
        	VpaiWebSocketClient.instance().registerCallback(this);
			VpaiWebSocketClient.instance().connect();
		} catch (Exception e) {
		}
    }
    
    public void connectServer(String ip, int port) {
    	// CONNECTING is set before the attempt, so the gated requests stay blocked until the
    	// status is promoted to CONNECT.
    	setConnectStatus(STATUS_CONNECTING);
        String uri = "ws://" + ip + ":" + port + "/req";
        // Exceptions from URI parsing, client creation or connect are caught with no action,
        // leaving the status at CONNECTING.
        try {
        	
        	// The previous client is unregistered and destroyed first, so only one client at a
        	// time delivers callbacks to this manager.
        	if (VpaiWebSocketClient.instance() != null) {
				VpaiWebSocketClient.instance().unregisterCallback(this);
				VpaiWebSocketClient.destroy();
			}
        	VpaiWebSocketClient.create(new URI(uri));
        	VpaiWebSocketClient.instance().registerCallback(this);
			VpaiWebSocketClient.instance().connect();
		} catch (Exception e) {
		}
    }
    
   
    /**
     * True only in CONNECT; CONNECTING counts as not connected, which blocks the Wi-Fi, upgrade
     * and generic request methods.
     */
    public boolean isConnectWebServer(){
    	return mConnectStatus == STATUS_CONNECT;
    }
    
    private void setConnectStatus(int status){
    	mConnectStatus = status;
    }
    
    public interface OnRemoteFileListChange{
    	public void onRemoteFileListChange(int ret, List<FileInfo> fileList);
    	public void onDeleteFileResponse(int ret);
    }
    
    /**
     * Duplicates are ignored, so a listener registered twice is notified once.
     */
    public void addOnRemoteFileListChange(OnRemoteFileListChange l){
    	synchronized (mRemoteFileListeners) {
			if(!mRemoteFileListeners.contains(l)){
				mRemoteFileListeners.add(l);
			}
		}
    }
    
    public void removeOnRemoteFileListChange(OnRemoteFileListChange l){
		synchronized (mRemoteFileListeners) {
			mRemoteFileListeners.remove(l);
		}
    }
    
    public void sendGetFileListCommand(){
		
		try {
			JSONObject jso = new JSONObject();
			jso.put("action", "filelist");
			String cmd = jso.toString();
			HttpRequestManager.instance().requestWebSocket(cmd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Sends {"action":"deletefiles","list":[{"filename":name}]} with a single entry; nothing is
     * sent if HttpRequestManager has no instance.
     */
    public void requestDeleteRemoteFile(String filename){
    	
    	try {
			JSONObject jso = new JSONObject();
			
			jso.put("action", "deletefiles");
			
			JSONArray items = new JSONArray();
			
			JSONObject filejso = new JSONObject();
			filejso.put("filename", filename);
			items.put(filejso);
			
			jso.put("list", items);

			if(HttpRequestManager.instance() != null)
			HttpRequestManager.instance().requestWebSocket(jso.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Calendar.MONTH is zero-based, hence the +1, and fields are not zero-padded: month index 2
     * becomes 3, and 9 h 7 min 3 s becomes 9:7:3. The zone is the short standard-time name.
     */
    private void requestSyncDeviceTime(){
    	Calendar c = Calendar.getInstance();
    	int year = c.get(Calendar.YEAR);
    	int month = c.get(Calendar.MONTH) + 1;
    	int day = c.get(Calendar.DAY_OF_MONTH);
    	
    	int hour = c.get(Calendar.HOUR_OF_DAY);
    	int min = c.get(Calendar.MINUTE);
    	int sec = c.get(Calendar.SECOND);
    	
    	TimeZone tz = TimeZone.getDefault();
    	
    	String date = String.format("%d/%d/%d", year, month, day);
    	String time = String.format("%d:%d:%d", hour, min, sec);
    	String timezone = tz.getDisplayName(false, TimeZone.SHORT);
    	
    	try {
			JSONObject jso = new JSONObject();
			jso.put("action", "synctime");
			jso.put("date", date);
			jso.put("time", time);
			jso.put("timezone", timezone);
			HttpRequestManager.instance().requestWebSocket(jso.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Not gated on connect status, unlike setWifiApInfo and the other Wi-Fi commands, so it is
     * handed over even while CONNECTING.
     */
    public void setWiFiStationInfo(String ssid, String password, String security, VpaiWebSocketClient.VPaiWebSocketResult result){
    	
    	try {
    		int cookie = mCookieNumber+=1;
    		JSONObject jso = new JSONObject();
    		jso.put("cookie", cookie);
			jso.put("action", "setwifistationinfo");
			jso.put("ssid", ssid);
			jso.put("password", password);
			jso.put("security", security);
			
      		HttpRequestManager.instance().requestWebSocket(cookie, result, jso.toString());
		} catch (JSONException e) {
		}
    	
    }
    public DeviceInfo getRecDeviceInfo(){
    	return mDeviceInfo;
    }
    /**
     * Returns the counter value after this request, read under this object's lock, or -1 when the
     * JSON cannot be built; the result callback is passed with the cookie.
     */
    public int getDeviceInfo(VpaiWebSocketClient.VPaiWebSocketResult result){
		
    	synchronized (this) {
    		try {
        		int cookie = mCookieNumber+=1;
    			JSONObject jso = new JSONObject();
    			jso.put("cookie", cookie);
    			jso.put("action", "getdeviceinfo");
    			String random = Util.getRandom(14);
    			jso.put("random", random);
    			HttpRequestManager.instance().requestWebSocket(cookie, result, jso.toString());
    			return mCookieNumber;
			} catch (JSONException e) {
				return -1;
			}
		}
    }
    
    /**
     * Sends the UI locale's language code, falling back to "en" when it is empty; the JSON carries
     * a cookie but no result callback is registered.
     */
    public void setLanguage(){
    	Locale locale = mContext.getResources().getConfiguration().locale;
    	String language = locale.getLanguage();
    	if(language.isEmpty()){
    		language = "en";
    	}
    	try {
    		mCookieNumber++;
    		JSONObject jso = new JSONObject();
    		jso.put("cookie", mCookieNumber);
			jso.put("action", "setlanguage");
			
			jso.put("language", language);
			
      		HttpRequestManager.instance().requestWebSocket(jso.toString());
		} catch (JSONException e) {
		}
    }
    
    /**
     * Does nothing unless the status is CONNECT; in that case, as with the gated methods below,
     * this class never invokes the caller's result callback.
     */
    public void setWifiApInfo(String passwd, VpaiWebSocketClient.VPaiWebSocketResult result){
		if(isConnectWebServer()){
			
			try {
	    		int cookie = mCookieNumber+=1;
				JSONObject jso = new JSONObject();
				jso.put("cookie", cookie);
				jso.put("action", "setwifiapinfo");
				jso.put("password", passwd);
				
	      		HttpRequestManager.instance().requestWebSocket(cookie, result, jso.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
    
    public void forgetWifiApInfo(String ssid, VpaiWebSocketClient.VPaiWebSocketResult result){
		if(isConnectWebServer()){
			
			try {
	    		int cookie = mCookieNumber+=1;
				JSONObject jso = new JSONObject();
				jso.put("cookie", cookie);
				jso.put("action", "forgetnetwork");
				jso.put("ssid", ssid);
				
	      		HttpRequestManager.instance().requestWebSocket(cookie, result, jso.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	
    }
	 
	 public void getWifiList(VpaiWebSocketClient.VPaiWebSocketResult result){
			if(isConnectWebServer()){
				
				try {
		    		int cookie = mCookieNumber+=1;
					JSONObject jso = new JSONObject();
					jso.put("cookie", cookie);
					jso.put("action", "getwifilist");
					
		      		HttpRequestManager.instance().requestWebSocket(cookie, result, jso.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    	
	    }
	 
	 public void enableInternet(boolean enable, VpaiWebSocketClient.VPaiWebSocketResult result){
			if(isConnectWebServer()){
				int status = 0;
				if(enable){
					status = 1;
				}
				try {
		    		int cookie = mCookieNumber+=1;
					JSONObject jso = new JSONObject();
					jso.put("cookie", cookie);
					jso.put("action", "enableinternet");
					jso.put("status", status);
					
		      		HttpRequestManager.instance().requestWebSocket(cookie, result, jso.toString());
				} catch (JSONException e) {
				}
			}
	    	
	    }
	 
	/**
	 * The length goes out as a decimal string in filesize, not as a JSON number.
	 */
	public void upgradeDevice(int length, VpaiWebSocketClient.VPaiWebSocketResult result){
			if(isConnectWebServer()){
				try {
		    		int cookie = mCookieNumber+=1;
					JSONObject jso = new JSONObject();
					jso.put("cookie", cookie);
					jso.put("action", "updatedevice");
					jso.put("filesize", String.valueOf(length));
					
		      		HttpRequestManager.instance().requestWebSocket(cookie, result, jso.toString());
				} catch (JSONException e) {
				}
			}
	    	
	}
	
	public void setWifiScanInterval(int second, VpaiWebSocketClient.VPaiWebSocketResult result){
		if(isConnectWebServer()){
			
			try {
	    		int cookie = mCookieNumber+=1;
				JSONObject jso = new JSONObject();
				jso.put("cookie", cookie);
				jso.put("action", "setwifiscaninterval");
				
				jso.put("interval", second);
				
	      		HttpRequestManager.instance().requestWebSocket(cookie, result, jso.toString());
			} catch (JSONException e) {
			}
		}
		
		
	}
	
	/**
	 * Adds a cookie to the caller's JSONObject in place, overwriting any existing cookie key;
	 * returns true only when connected and the JSON accepted it, and false means nothing was
	 * handed over.
	 */
	public boolean requestWebSocket(final JSONObject jso, final VpaiWebSocketClient.VPaiWebSocketResult result){
		
		boolean ret = false;
		if(isConnectWebServer()){
			try {
	    		int cookie = mCookieNumber+=1;
	    		jso.put("cookie", cookie);
	      		HttpRequestManager.instance().requestWebSocket(cookie, result, jso.toString());
	      		
	      		ret = true;
			} catch (JSONException e) {
			}
		}
		return ret;
	}
	
	 
	 

    @Override
	public void onOpen(ServerHandshake handshakedata) {
    	// Runs while the status is still STATUS_CONNECTING, so only ungated requests are used
    	// here. The device info reply feeds both this manager and UpdateManager.
    	getDeviceInfo(new VpaiWebSocketClient.VPaiWebSocketResult() {
			
			@Override
			public void onMessageResult(String result) {
				RemoteCameraConnectManager.this.onDevicesInfo(result);
				UpdateManager.instance().onDevicesInfo(result);
			}
		});
    	
    	// Language is set only for network cameras; the USB device path skips it.
    	if(!isUsbCamera()){
    		setLanguage();
    	}
    	
    	requestSyncDeviceTime();
    	
    	
		// Promotes the status to CONNECT after two seconds unless onSyncTime did so earlier or
		// onClose removes this message first.
		mHandler.sendEmptyMessageDelayed(MSG_CONNECT_SERVER, 2*1000);
		
		
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// Posting keeps these state changes on mHandler's looper in order with its other messages;
		// removing the pending promotion stops a late MSG_CONNECT_SERVER from marking a closed
		// socket as connected.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				
				mHandler.removeMessages(MSG_CONNECT_SERVER);
				setConnectStatus(STATUS_DISCONNECT);
		        mHandler.sendEmptyMessage(MSG_DISCONNECT_SERVER);

			}
		});
		
		// UpdateManager is told on the calling thread, not through mHandler.
		UpdateManager update = UpdateManager.instance();
		if(update != null){
			update.onSocketClose();
		}
		
	}

	@Override
	public void onError(Exception ex) {
	}

	@Override
	public void onFileList(int ret, List<FileInfo> list) {
		// The list is cleared even on failure, so a nonzero ret or null list leaves it empty;
		// listeners always receive mFileList itself, not list.
		mFileList.clear();
		if(ret == 0 && list != null){
			mFileList.addAll(list);
		}
		for (OnRemoteFileListChange l : mRemoteFileListeners) {
			l.onRemoteFileListChange(ret, mFileList);
		}
		
	}
	
	public List<FileInfo> getRemoteFileList(){
		return mFileList;
	}
	
	public static interface OnRemoteUpdateCallback{

		public void onUpgradeDeviceResponse(String str);

	}
	
	/**
	 * No duplicate check, so registering the same callback twice delivers each response twice.
	 */
	public void addOnRemoteUpdateCallback(OnRemoteUpdateCallback l){
		synchronized (mOnRemoteUpdateCallback) {
			mOnRemoteUpdateCallback.add(l);
		}
	}
	
	public void removeOnUpdateCallback(OnRemoteUpdateCallback l){
		synchronized (mOnRemoteUpdateCallback) {
			mOnRemoteUpdateCallback.remove(l);
		}
	}

	/**
	 * The server counts as USB only when its ipAddr is the literal "usbdevice"; with no view or no
	 * server info the answer is false.
	 */
	public boolean isUsbCamera(){
		synchronized (mSyncLock) {
			boolean usb = false;
			if(mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null &&
					mCameraControlView.getMainView().mConnectedServerInfo.ipAddr.equals("usbdevice")){
				usb = true;
			}
			return usb;
		}
	}
	
	public String getMediaServerUrl(){
		String streamUrl = null;
		if(mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null){
			NetworkListener.ServerInfo serverInfo = mCameraControlView.getMainView().mConnectedServerInfo;
			if(isUsbCamera()){
				streamUrl = String.format("http://%s/Vpaimedia", 
						TCPProxy.instance().getForwardAddress(serverInfo.ipAddr, "" + serverInfo.mediaPort));
			}else{
				streamUrl = String.format("http://%s:%d/Vpaimedia", serverInfo.ipAddr, serverInfo.mediaPort);
			}
		}
		return streamUrl;
	}
	
	public String getMediaServerUrlWithForward(){
		String streamUrl = null;
		if(mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null){
			NetworkListener.ServerInfo serverInfo = mCameraControlView.getMainView().mConnectedServerInfo;
			if(isUsbCamera()){
				streamUrl = TCPProxy.instance().getForwardAddress(serverInfo.ipAddr, "" + serverInfo.mediaPort);
			}
		}
		return streamUrl;
	}
	
	/**
	 * Same construction as getMediaServerUrl but with ctrlPort; the path is still /Vpaimedia.
	 */
	public String getCtrlServerUrl(){
		String streamUrl = null;
		if(mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null){
			NetworkListener.ServerInfo serverInfo = mCameraControlView.getMainView().mConnectedServerInfo;
			if(isUsbCamera()){
				streamUrl = String.format("http://%s/Vpaimedia", TCPProxy.instance().getForwardAddress(serverInfo.ipAddr, "" + serverInfo.ctrlPort));
			}else{
				streamUrl = String.format("http://%s:%d/Vpaimedia", serverInfo.ipAddr, serverInfo.ctrlPort);
			}
		}
		return streamUrl;
	}
	
	public View getCameraControlView(){
		return mCameraControlView;
	}
	
	public String getServerDownloadUrl(String remoteUrl){
		String url = remoteUrl;
		if(url != null && isUsbCamera()){
			String regex="(//)(.*?)(/)" ;
			url = url.replaceFirst(regex, "//"+getCtrlServerUrlWithForward()+"/");
		}
		return url;
	}
	
	public String getCtrlServerUrlWithForward(){
		String streamUrl = null;
		if(mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null){
			NetworkListener.ServerInfo serverInfo = mCameraControlView.getMainView().mConnectedServerInfo;
			if(isUsbCamera()){
				streamUrl = TCPProxy.instance().getForwardAddress(serverInfo.ipAddr, "" + serverInfo.ctrlPort);
			}
		}
		return streamUrl;
	}

	/**
	 * Only a reply with ret 0 updates the cache; a missing ret defaults to -1 and unparsable JSON
	 * is ignored. The existing DeviceInfo object is reused, so holders from getRecDeviceInfo see
	 * new values, and absent fields become 0 or empty strings.
	 */
	@Override
	public void onDevicesInfo(String result) {
		try {
			JSONObject jsb = new JSONObject(result);
			final int ret = jsb.optInt("ret", -1);
			if(ret == 0){
				if(mDeviceInfo == null){
					mDeviceInfo = new DeviceInfo();
				}
				mDeviceInfo.version = jsb.optInt("version");
				mDeviceInfo.product = jsb.optString("product");
				mDeviceInfo.manufactory = jsb.optString("manufactory");
				mDeviceInfo.module = jsb.optString("module");
				mDeviceInfo.sdsize = jsb.optLong("sdsize");
				mDeviceInfo.remainbattery = jsb.optInt("remainbattery");
				mDeviceInfo.sdused = jsb.optLong("sdused");
				mDeviceInfo.devicestatus = jsb.optInt("devicestatus");
				mDeviceInfo.externalpower = jsb.optInt("externalpower");
				mDeviceInfo.deviceid = jsb.optString("deviceid");
				mDeviceInfo.mac = jsb.optString("mac");
				mDeviceInfo.stationenabled = jsb.optInt("stationenabled");
				mDeviceInfo.devcheck = jsb.optString("devcheck");
				if(mCameraControlView != null && !isUsbCamera()){
					mCameraControlView.refreshBattery();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void onUpgradeDeviceResponse(String result) {
		for (OnRemoteUpdateCallback l : mOnRemoteUpdateCallback) {
			l.onUpgradeDeviceResponse(result);
		}
	}
	

	/**
	 * Marks the connection usable as soon as this callback arrives, whatever ret holds, which can
	 * be before the two-second promotion from onOpen.
	 */
	@Override
	public void onSyncTime(int ret, String date, String time, String timezone) {
		setConnectStatus(STATUS_CONNECT);
	}

	@Override
	public void onDeleteFileResponse(int ret) {
		for (OnRemoteFileListChange l : mRemoteFileListeners) {
			l.onDeleteFileResponse(ret);
		}
	}
	
}
