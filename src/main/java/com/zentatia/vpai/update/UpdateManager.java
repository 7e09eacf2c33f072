/*
 * Checks a server for firmware upgrades for connected camera devices, downloads the firmware into
 * Config.VPAI_UPDATA_PATH, offers it to the user and streams it to the device over the websocket.
 * Device JSON from onDevicesInfo becomes the shared mDeviceInfo and is compared with VpaiDatabase
 * on the update thread. Server checks and downloads run on the web thread and record a pending
 * upgrade in the database. The main-thread handler then shows a dialog that opens
 * UpgradeDeviceActivity. That activity's handler, set through setUpgradeHandler, receives start,
 * progress, failure and finish messages while the upload runnable sends the file and
 * onUpgradeDeviceResponse reports device progress. Each step finds the firmware file through
 * getFileName(module, version, newversion), so those three values must agree across them.
 */
package com.zentatia.vpai.update;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.zentatia.vpai.Config;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.VpaiWebSocketClient;
import com.zentatia.vpai.camera.CameraControlView;
import com.zentatia.vpai.camera.RemoteCameraConnectManager;
import com.zentatia.vpai.database.VpaiDatabase;
import com.zentatia.vpai.util.HttpRequestManager;
import com.zentatia.vpai.util.Util;
import com.socks.library.KLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton: create must run before instance(), which otherwise returns null. It
 * registers itself with RemoteCameraConnectManager to receive device upgrade progress.
 */
public class UpdateManager implements RemoteCameraConnectManager.OnRemoteUpdateCallback {
	private static final String TAG="Vpai_UpdateManager";
	/**
	 * Message codes handled by mHandler on the thread that called create.
	 */
	private static final int MSG_SHOW_DOWNLOAD_DIALOG = 10;
	private static final int MSG_START_CHECK_DEVICE_VPAISERVER = 11;
	private static final int MSG_CHECK_CUR_DEVICE_VPAISERVER = 12;
    /**
     * Payload size of each upload chunk for devices newer than OLD_VERSION.
     */
    public static final int WEBSOCKET_SENDBUF_LEN=409600;//400k
	/**
	 * Devices whose version is at or below this value get 61440-byte upload chunks instead of
	 * WEBSOCKET_SENDBUF_LEN.
	 */
	public static final int OLD_VERSION = 1766;
	private Context mContext;
	private static UpdateManager sIns;
	/**
	 * Set after a download completes or its file is already present; cleared when the device
	 * reports 100 percent.
	 */
	private boolean mUpgradeFileHasReadied = false;
	/**
	 * While true, the download loop stops and the partial temp file is deleted instead of renamed.
	 */
	private boolean mCancel = false;
	/**
	 * Changelog from the latest successful server reply; it is the value passed to
	 * UpgradeDeviceActivity.
	 */
	private String mChangelog;
	private Dialog mDownloadFinishDlg=null;
	/**
	 * Lock held while mDownloadFinishDlg is assigned or cleared.
	 */
	private Object mDownloadFinishDlgSyncLock = new Object();
	private static final String UPDATE_FILENAME="/update_";

	/**
	 * mWorkThread runs database comparison, device restart and the firmware upload; mWorkWebThread
	 * runs network checks, downloads and database id and flag updates. An upload in progress holds
	 * mWorkThread, so comparisons posted meanwhile wait until it ends.
	 */
	private HandlerThread mWorkThread;
	private Handler mWorkHandler;
	private HandlerThread mWorkWebThread;
	private Handler mWorkWebHandler;

	private VpaiDatabase mVpaiDb;
	private DeviceInfo mDeviceInfo;
	private int mCookieNumber;

	/**
	 * Worker threads must be started before their handlers are built, because Handler needs the
	 * thread's Looper.
	 */
	private UpdateManager(Context context) {
		mContext = context;

		mWorkThread = new HandlerThread("Update Thread");
		mWorkThread.start();
		mWorkHandler = new Handler(mWorkThread.getLooper());

		mWorkWebThread = new HandlerThread("Web Thread");
		mWorkWebThread.start();
		mWorkWebHandler= new Handler(mWorkWebThread.getLooper());

		mVpaiDb = VpaiDatabase.getInstance(mContext);

		RemoteCameraConnectManager.instance().addOnRemoteUpdateCallback(this);
		// First server check runs 2000 ms after construction, when mDeviceInfo may still be null
		// and the database records are used instead.
		mHandler.sendEmptyMessageDelayed(MSG_START_CHECK_DEVICE_VPAISERVER, 2000);
	}

    public static void create(Context context) {
    	sIns = new UpdateManager(context);
    }

    public static UpdateManager instance() {
        return sIns;
    }
    /**
     * Closes and clears the singleton; instance() returns null afterwards until create is called
     * again.
     */
    public static void destroy() {
		if(sIns != null) {
			sIns.close();
			sIns = null;
		}
    }

    /**
     * Drops a download not yet started, unregisters the callback, dismisses the dialog and quits
     * both worker threads. After quit, posts to mWorkHandler or mWorkWebHandler no longer run.
     */
    private void close() {
        KLog.d(TAG,"close()");
		if (mDownFirmwareThreadRunnable != null) {
			mWorkHandler.removeCallbacks(mDownFirmwareThreadRunnable);
		}
		mDownFirmwareThreadRunnable = null;

		if (RemoteCameraConnectManager.instance() != null){
			RemoteCameraConnectManager.instance().removeOnUpdateCallback(this);
		}
		if(mDownloadFinishDlg != null) {
			if(mDownloadFinishDlg.isShowing()) {
				mDownloadFinishDlg.dismiss();
			}
			synchronized(mDownloadFinishDlgSyncLock) { mDownloadFinishDlg = null; }
		}
		mWorkThread.quit();
		mWorkWebThread.quit();
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the instance; the dialog shown from here needs that to be the UI thread.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
	        switch (msg.what) {
				case MSG_CHECK_CUR_DEVICE_VPAISERVER:
					// Sent only by compareDeviceAndDataBase after inserting a new device; it does
					// nothing until onDevicesInfo has set mDeviceInfo.
					if (mDeviceInfo != null) {
						mHandler.removeMessages(MSG_CHECK_CUR_DEVICE_VPAISERVER);
						upgradeCheckDeviceFromVpaiServer(mDeviceInfo);
					}
					break;
				case MSG_START_CHECK_DEVICE_VPAISERVER:
					mHandler.removeMessages(MSG_START_CHECK_DEVICE_VPAISERVER);
					startUpgradeCheckDeviceFromVpaiServer();
					break;
                case MSG_SHOW_DOWNLOAD_DIALOG:
					mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);

                    // Without a web-server connection or with MainActivity not in front, the
                    // prompt is dropped and not retried.
                    if(!RemoteCameraConnectManager.instance().isConnectWebServer() || !isTopActivity(mContext)) {
                        return;
                    }
					// For a USB camera the phone's battery decides. While its level is still being
					// read, a copy of the message is re-sent every 1000 ms. The copy is needed
					// because the original message is recycled once handleMessage returns.
					if(RemoteCameraConnectManager.instance().isUsbCamera()) {
						CameraControlView cameraControlView = (CameraControlView)RemoteCameraConnectManager.instance().getCameraControlView();
						if(cameraControlView != null) {
							if (cameraControlView.isGetBatteryLevel()){
								KLog.d(TAG,"Waiting to get battery level");
								Message message = new Message();
								message.copyFrom(msg);
								mHandler.sendMessageDelayed(message, 1000);
								return;
							} else if (cameraControlView.isBatteryLow()) {
								KLog.d(TAG,"Phone battery  is too low, so stop upgrade!!!");//PRIVACY
								return;
							}
						}
					} else {
						// Otherwise the device's own report decides: with externalpower 0 and
						// remainbattery below 60 nothing is shown. For example, 45 percent on
						// battery returns here, while 45 percent with externalpower 1 continues.
						DeviceInfo devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
						if (devinfo == null){
							return;
						}
						//without external power and with low battery, does not push upgrade
						int battery = devinfo.remainbattery;
						if(devinfo.externalpower == 0 && battery < 60) {
							KLog.d(TAG,"Phone battery is not externalpower and too low , so stop upgrade!!!");
							return;
						}
					}
					// Keeps a second prompt from stacking on one already visible.
					if(mDownloadFinishDlg != null &&  mDownloadFinishDlg.isShowing()) {
						return;
					}
					String changelog = (String)msg.obj;
					// A null or empty changelog becomes a single space, so the message keeps its
					// line layout.
					if (changelog == null) {
						changelog = " ";
					} else if(changelog.isEmpty()) {
						changelog = " ";
					}
					// Both senders put the new firmware version in arg1 and the device's current
					// version in arg2.
					final int version = msg.arg1;
					final int curVersion = msg.arg2;
					KLog.d(TAG,"to show download dialog,newversion=" + version + ", changelog=" + changelog);//PRIVACY
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_DARK);
					builder.setTitle(R.string.msg_update_dlg_title);
					builder.setMessage(mContext.getString(R.string.msg_update_dlg_firmware) +"\n\nv"
							+ version + mContext.getString(R.string.msg_upgrade_loginfo)+ "\n"
							+ changelog + "\n");
					builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int whichButton) {
								// The activity receives the mChangelog field and the current
								// version; the new version is not passed in the intent.
								Intent intent=new Intent(mContext,UpgradeDeviceActivity.class);
								intent.putExtra("upgrade_change_log",mChangelog);
								intent.putExtra("curent_version",curVersion);
								mContext.startActivity(intent);
							}
						});
					builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int whichButton) {
								//Update Later
						  }
  					});

					synchronized(mDownloadFinishDlgSyncLock) {
				    	mDownloadFinishDlg = builder.create();
						mDownloadFinishDlg.setCanceledOnTouchOutside(false);
				    	mDownloadFinishDlg.show();
					}
                    break;
                default:
                    break;
            }
        }
    };

	/**
	 * Runs on the web thread, and only when the active network is Wi-Fi in CONNECTED state;
	 * otherwise it returns without scheduling a retry. If the current device is known, only that
	 * device is checked.
	 */
	private void startUpgradeCheckDeviceFromVpaiServer() {
		mWorkWebHandler.post(new Runnable() {
			@Override
			public void run() {
				//checking network
				ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(manager == null) {
					KLog.d(TAG, "Error:  connectivity==null");
					return;
				}
				NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
				if(activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					if(activeNetwork.getState()==NetworkInfo.State.CONNECTED) {
						if (mDeviceInfo != null){
							upgradeCheckDeviceFromVpaiServer(mDeviceInfo);
						} else {
							// Without a current device, every database record with a non-null
							// deviceid is checked. A record is skipped only when its id equals the
							// id checked just before it: ids A, A, B, A check A, B, A.
							List<DeviceInfo> list =  mVpaiDb.getAllDeviceinfo();
							if (!list.isEmpty()){
								String deviceid = null;
								for( int i=0; i<list.size(); i++) {
									DeviceInfo deviceInfo = list.get(i);
									if (deviceInfo.deviceid != null){
										if (deviceInfo.deviceid != null && deviceid != null ){
											if (deviceInfo.deviceid.equals(deviceid)){
												continue;
											}
										}
										deviceid = deviceInfo.deviceid;
										KLog.d(TAG, "get Database i=" +  i  //PRIVACY
												+", mac="+  deviceInfo.mac
												+",deviceid=" +  deviceInfo.deviceid + ", newdeviceid=" +  deviceInfo.newdeviceid
												+   ",isupdate="+  deviceInfo.isupdate
												+   ",module="+  deviceInfo.module
												+   ",version="+  deviceInfo.version
												+   ",newversion="+  deviceInfo.newversion
										);
										upgradeCheckDeviceFromVpaiServer(deviceInfo);
									}
								}
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Builds the query from the device's product, manufactory, module, version, mac and deviceid
	 * plus the UI language, falling back to "en" when the locale has none. The reply arrives
	 * asynchronously through HttpRequestManager.
	 */
	private void upgradeCheckDeviceFromVpaiServer(final DeviceInfo deviceInfo) {
		Locale locale =  mContext.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.isEmpty()){
			language = "en";
		}
		String server_url = "https://api.firmware-check.example/upgrade/devicecheck?product="
				+ deviceInfo.product + "&manufactory=" + deviceInfo.manufactory
				+ "&module=" + deviceInfo.module + "&version=" + deviceInfo.version
				+ "&language=" + language
				+"&mac=" + deviceInfo.mac+ "&deviceid=" + deviceInfo.deviceid;//PRIVACY
		KLog.d(TAG, "Vpai check device upgrade server_url=" + server_url);
		HttpRequestManager.instance().requestHttps(Config.serverUrl(server_url), new HttpRequestManager.OnHttpResponseListener() {

			@Override
			public void onHttpResponse(String result) {
				if(result!=null){
					KLog.d(TAG, "Vpai check device return =" + result);//PRIVACY
					try{
						JSONObject jsb = new JSONObject(result);
						// getString throws when a key is missing. A reply without ret, url,
						// changelog or deviceid is therefore logged and ignored.
						String ret = jsb.getString("ret");
						if("0".equals(ret)){
							String url = jsb.getString("url");
							mChangelog = jsb.getString("changelog");
							String deviceid = jsb.getString("deviceid");

							// A non-empty url means new firmware: the changelog is stored on the
							// record and the download runs on the web thread.
							if (!url.isEmpty()) {
								KLog.d(TAG, "start down firmware thread...");
								deviceInfo.changelog = mChangelog;
								// Each reply with a url replaces this field, so close can cancel
								// only the most recently queued download.
								mDownFirmwareThreadRunnable = new DownFirmwareThreadRunnable(url, deviceInfo);
								mWorkWebHandler.post(mDownFirmwareThreadRunnable);
							} else if(!deviceid.isEmpty() && !"0".equals(deviceid)) {
								KLog.d(TAG, "save deviceid="+ deviceid);//PRIVACY
								if (!deviceid.equals(deviceInfo.deviceid) ){
									deviceInfo.newdeviceid = deviceid;
									updateDeviceIdToDB(deviceInfo);
								} else {
									KLog.d(TAG, "Error ?  "+ deviceInfo.deviceid +" equals "+ deviceid);
								}
							}
						}
					}catch(JSONException e){
						KLog.e(TAG, e.getMessage());
					}catch(Exception e){
						KLog.e(TAG, e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Runs on the update thread. An unknown deviceid is inserted with newdeviceid equal to
	 * deviceid, and a server check follows 1000 ms later. A known device without external power
	 * that is not a USB camera stops here, with no version sync.
	 */
	private void compareDeviceAndDataBase(final DeviceInfo deviceInfo) {
		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				DeviceInfo dbDevinfo = mVpaiDb.getDeviceinfoFromDeviceid(deviceInfo.deviceid);
				if (dbDevinfo == null) {
					deviceInfo.newdeviceid = deviceInfo.deviceid;
					mVpaiDb.insertDeviceinfo(deviceInfo);
					mHandler.sendEmptyMessageDelayed(MSG_CHECK_CUR_DEVICE_VPAISERVER, 1000);
					KLog.d(TAG, "DB insert new deviceid " + deviceInfo.deviceid);//PRIVACY
					return;
				}
				if(deviceInfo.externalpower == 0 && !RemoteCameraConnectManager.instance().isUsbCamera()) {
					KLog.d(TAG, "There is not externalpower, does not push to device");
					return;
				}
				// A pending upgrade is isupdate 1 with newversion above version. For example, if
				// the database holds version 1800 and newversion 1900 and the device reports 1800,
				// the file looked up is module-1800-1900.zip, and the dialog gets arg1 1900 and
				// arg2 1800.
				if(dbDevinfo.isupdate == 1 && dbDevinfo.newversion > dbDevinfo.version) {
					// A mismatch is only logged; the lookup still uses the device's reported
					// version.
					if (deviceInfo.version != dbDevinfo.version || deviceInfo.version > dbDevinfo.newversion ) {
						KLog.d(TAG, "DB has happen same error!!");
					}
					String filename = getFileName(deviceInfo.module, deviceInfo.version,
							dbDevinfo.newversion);
					KLog.d(TAG, "compareDeviceAndDataBase() filename=" + filename);//PRIVACY
					File file = new File(filename);
					if (file.exists()) {
						KLog.d(TAG, "Show download dialog,newversion=" + dbDevinfo.newversion
								+", changelog="+ dbDevinfo.changelog);
						// Sets mDeviceInfo.newversion so sendUpgradeDevice, startUpgradeDevice and
						// the upload runnable resolve the same file name.
						mDeviceInfo.newversion = dbDevinfo.newversion;
						Message msg = new Message();
						msg.what = MSG_SHOW_DOWNLOAD_DIALOG;
						msg.obj = dbDevinfo.changelog;
						msg.arg1 = dbDevinfo.newversion;
						msg.arg2 = deviceInfo.version;
						mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);
						// Delayed 5000 ms. Any earlier pending prompt is removed first, so only
						// the latest one fires.
						mHandler.sendMessageDelayed(msg, 5000);
						return;
					} else {
						KLog.d(TAG, "file is not exists or version is not equals ");
						// When the file is gone, the pending flag is cleared and newversion reset
						// to version, so the next check does not look for it again. Execution then
						// falls through to the version sync.
						deviceInfo.isupdate = 0;
						deviceInfo.newversion = deviceInfo.version;
						mVpaiDb.updateDBIsUpdate(deviceInfo);
					}
				}
				// Saves a version change reported by the device, for example after an upgrade
				// completed.
				if (deviceInfo.version != dbDevinfo.version) {
					KLog.d(TAG, "compareDeviceAndDataBase()-updateDBVersion() deviceid="+ deviceInfo.deviceid//PRIVACY
							+",newversion="+deviceInfo.newversion+",version="+deviceInfo.version+",isupdate="+deviceInfo.isupdate);
					mVpaiDb.updateDBVersion(deviceInfo);
				}
			}
		});
	}

	/**
	 * Called when the socket closes; cancels a visible prompt so it cannot start an upgrade
	 * without a connection.
	 */
	public void onSocketClose() {
		if(mDownloadFinishDlg != null &&  mDownloadFinishDlg.isShowing()) {
			mDownloadFinishDlg.cancel();
		}
	}

	/**
	 * Only ret 0 is handled; a missing ret defaults to -1 and is ignored. Missing numeric fields
	 * read as 0 and missing strings as empty.
	 */
	public void onDevicesInfo(String info) {
		try {
			final JSONObject jsb = new JSONObject(info);
			int ret = jsb.optInt("ret", -1);
			if (ret == 0) {
				KLog.d(TAG, "onDevicesInfo() info = " + info);
				// Each report replaces mDeviceInfo, discarding any newversion set on the earlier
				// object until the comparison or a download sets it again.
				mDeviceInfo = new DeviceInfo();
				mDeviceInfo.version = jsb.optInt("version");
				mDeviceInfo.product = jsb.optString("product");
				mDeviceInfo.manufactory = jsb.optString("manufactory");
				mDeviceInfo.module = jsb.optString("module");
				mDeviceInfo.sdsize = jsb.optInt("sdsize");
				mDeviceInfo.remainbattery = jsb.optInt("remainbattery");
				mDeviceInfo.sdused = jsb.optInt("sdused");
				mDeviceInfo.devicestatus = jsb.optInt("devicestatus");
				mDeviceInfo.externalpower = jsb.optInt("externalpower");
				mDeviceInfo.deviceid = jsb.optString("deviceid");
				mDeviceInfo.mac = jsb.optString("mac").trim();
				// newdeviceid starts equal to deviceid; a server reply may later store a different
				// one.
				mDeviceInfo.newdeviceid = mDeviceInfo.deviceid;
				compareDeviceAndDataBase(mDeviceInfo);
			}
		} catch (JSONException e) {
			KLog.e(TAG, e.getMessage());
		} catch (Exception e) {
			KLog.e(TAG, e.getMessage());
		}
	}

	/**
	 * Posts a restartdevice action over the websocket from the update thread; it is used only
	 * after a completed upgrade of a non-USB device at version 1684 or below.
	 */
	private void reStartDevice() {
		mWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jso = new JSONObject();
					jso.put("action", "restartdevice");
					KLog.i(TAG, "reStartDevice() = " + jso.toString());
					HttpRequestManager.instance().requestWebSocket(jso.toString());
				} catch(JSONException e) {
					KLog.e(TAG, e.getMessage());
				}
			}
		});
	}

	/**
	 * The handler belongs to UpgradeDeviceActivity and receives the MSG_SEND_* messages. While it
	 * is null, start, progress and finish are not reported.
	 */
	public void setUpgradeHandler(Handler handler) {
		mUpgradeHandler = handler;
	}

	public Handler getUpgradeHandler() {
		return mUpgradeHandler;
	}

    /**
     * Needs mDeviceInfo with newversion already set. It returns -1 when the file is missing, -2 on
     * an IOException, and otherwise the byte count from available() on a freshly opened stream.
     */
    public int sendUpgradeDevice() {
    	int result = -1;
        try {
			KLog.d(TAG, "sendUpgradeDevice() run");
			String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
			final File srcFile = new File(filename);
			if (!srcFile.exists()) {
				KLog.d(TAG, "the update file is not exists. filename=" + filename);//PRIVACY
				return result;
			}
            InputStream in = new FileInputStream(srcFile);
            int fileLength = in.available();
            in.close();

			//tell the device the size of the upgrade firmware
			RemoteCameraConnectManager.instance().upgradeDevice(fileLength, new VpaiWebSocketClient.VPaiWebSocketResult(){
				@Override
				public void onMessageResult(String message) {
					 try {
						 JSONObject jo = new JSONObject(message);
		                    int ret = jo.getInt("ret");
							if(ret == 0) {
								onUpgradeDeviceReady(message);
							}
        				}catch(JSONException e){
        					KLog.e(TAG, e.getMessage());
        				}catch(Exception e){
        					KLog.e(TAG, e.getMessage());
        				}
				}
			});
			// The size is returned at once, before the device has answered.
			result = fileLength;
        } catch (FileNotFoundException e) {
    		KLog.d(TAG, e.getMessage());
        } catch (IOException e) {
        	result = -2;
    		KLog.d(TAG, e.getMessage());
        }

		return result;
    }

	/**
	 * The stop flag ends a running upload before its next chunk, and removeCallbacks drops one
	 * still queued. Clearing both handlers stops further progress messages.
	 */
	public void stopUpgradeDevice() {
		if(mUpgradeDeviceThreadRunnable != null) {
			mUpgradeDeviceThreadRunnable.setStop();
			mWorkHandler.removeCallbacks(mUpgradeDeviceThreadRunnable);
		}
		mUpgradeDeviceThreadRunnable = null;
		mUpgradeHandler = null;
	}

	/**
	 * Returns false without posting when the firmware file is missing. The runnable captures the
	 * current mUpgradeHandler, so setUpgradeHandler must be called first.
	 */
	public boolean startUpgradeDevice() {
		boolean result = false;
		String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
		File srcFile = new File(filename);
		if (!srcFile.exists()) {
			KLog.d(TAG, "the update fine is not exists.");
		} else {
			KLog.d(TAG, "startUpgradeDevice()!");
			mUpgradeDeviceThreadRunnable = new UpgradeDeviceThreadRunnable(mUpgradeHandler);
			mWorkHandler.post(mUpgradeDeviceThreadRunnable);
			result = true;
		}
		return result;
	}

	private Handler mUpgradeHandler = null;
	private UpgradeDeviceThreadRunnable mUpgradeDeviceThreadRunnable = null;
	/**
	 * Reads the firmware file in chunks and sends each chunk as one binary websocket frame.
	 */
	private final class UpgradeDeviceThreadRunnable implements Runnable {
		/**
		 * Set by setStop from another thread and read by the send loop before each chunk.
		 */
		public boolean mIsSendStop = false;
		public Handler mHandler;
		public UpgradeDeviceThreadRunnable(Handler handler) {
			mHandler = handler;
		}

		public void setStop() {
			mIsSendStop = true;
			mHandler = null;
		}

		public void run() {
			KLog.d(TAG, "UpgradeDeviceThreadRunnable() runing....");
			// Marks the connection as upgrading before any data is sent.
			RemoteCameraConnectManager.instance().setUpgrading(true);
			InputStream in = null;
			try {
				int n = 0;
				int copiedSize = 0;

				String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
				final File srcFile = new File(filename);
				in = new FileInputStream(srcFile);

				int sentSize = 0;
				int sentPercent = 0;
				int onePercentSize = in.available()/97;
				if (mHandler != null) {
					if (!RemoteCameraConnectManager.instance().isUsbCamera()) {
						// For non-USB devices the starting interval hint is the file size divided
						// by 14000: a 7,000,000-byte file gives 500. USB cameras keep the current
						// mUploadInterval.
						mUploadInterval = in.available() / 14000;
					}
					mHandler.removeMessages(UpgradeDeviceActivity.MSG_SEND_PERCENT);
					// The first progress message carries 0 percent in arg1 and the interval in
					// arg2. It goes out after 80 ms for devices at version 1684 or below,
					// otherwise after 500 ms.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(UpgradeDeviceActivity.MSG_SEND_PERCENT, 0, mUploadInterval, null), (mDeviceInfo.version <= 1684) ? 80 : 500);
				}

				int bufLen;
				// Older devices (version at or below OLD_VERSION) get 61440-byte chunks; others
				// get 409600.
				if (mDeviceInfo.version <= OLD_VERSION) {
					bufLen = 61440;//60*1024
				} else {
					bufLen = WEBSOCKET_SENDBUF_LEN;
				}

				// packet: 4 bytes type, 4 bytes index, 4 bytes length, 4 reserved, then data
				byte[] sendBuf = new byte[bufLen + 16];
				// The same type value heads every packet; only the first four bytes of each
				// converted int are copied.
				byte[] typebuf = Util.intToByte(0xAA01);
				byte[] buf = new byte[bufLen];
				while (true) {
					int len = in.read(buf);
					// Stops at end of file or when setStop was called; a stop takes effect before
					// the next chunk is sent.
					if (len <= 0 || mIsSendStop) {
						break;
					}
					// Packet indexes start at 1 and rise by one per chunk.
					n++;
					byte[] indexbuf = Util.intToByte(n);
					byte[] lenbuf = Util.intToByte(len);
					System.arraycopy(typebuf, 0, sendBuf, 0, 4);
					System.arraycopy(indexbuf, 0, sendBuf, 4, 4);
					System.arraycopy(lenbuf, 0, sendBuf, 8, 4);

					System.arraycopy(buf, 0, sendBuf, 16, len);

					if (VpaiWebSocketClient.instance() != null) {
						VpaiWebSocketClient.instance().send(sendBuf);
					}
					KLog.d(TAG, "UpgradeDeviceThreadRunnable() id=" + n);
					try{
						// Pauses 10 ms between frames.
						Thread.sleep(10);
					}catch(InterruptedException e){
						e.printStackTrace();
					}

					copiedSize += len;
					sentSize += len;
					if( sentSize > onePercentSize*sentPercent ) {
						sentPercent++;
					}
				}
				in.close();

				KLog.d(TAG, "UpgradeDeviceThreadRunnable() send data finish..");
			} catch(Exception e) {
				// The handler is read into a local variable because setStop may null the field
				// from another thread. Any failure reports MSG_SEND_FAIL and closes the file.
				Handler handler = mHandler;
				if (handler != null) {
					handler.sendEmptyMessage(UpgradeDeviceActivity.MSG_SEND_FAIL);
				}
				e.printStackTrace();
				try {
					if (in != null) in.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Called when the device accepts the announced size. It tells the activity to start, with any
	 * duplicate start message removed first.
	 */
	public void onUpgradeDeviceReady(String str) {
		KLog.d(TAG, "onUpgradeDeviceReady()");
		if (mUpgradeHandler != null) {
			mUpgradeHandler.removeMessages(UpgradeDeviceActivity.MSG_SEND_START);
			mUpgradeHandler.sendEmptyMessage(UpgradeDeviceActivity.MSG_SEND_START);
		}
	}

	/**
	 * mPercent and mUploadStartTime hold the last progress value and the device time reported with
	 * it; they are used to estimate the milliseconds per percent.
	 */
	private int mPercent = 0;
	private long mUploadStartTime = 0;
	/**
	 * Interval hint passed to the activity as arg2; 100 until an upload or a progress report
	 * changes it.
	 */
	private int mUploadInterval = 100;
	@Override
	public void onUpgradeDeviceResponse(String message) {
		KLog.d(TAG, "onUpgradeDeviceResponse() message=" + message);
		try{
	        JSONObject jsb = new JSONObject(message);
			String action = jsb.getString("action");
			if("updatedevice_response".equals(action)) {
				String finished = jsb.getString("finished");
				if("0".equals(finished)) {
					KLog.d(TAG, "UpgradeD Device fail ..");
					if (mUpgradeHandler != null) {
						mUpgradeHandler.removeMessages(UpgradeDeviceActivity.MSG_SEND_FAIL);
						mUpgradeHandler.sendEmptyMessage(UpgradeDeviceActivity.MSG_SEND_FAIL);
					}
					stopUpgradeDevice();
				} else {
					int percent = Integer.parseInt(finished);
					KLog.d(TAG, "UpgradeD Device percent=" + percent);
					if(percent < 100 && mUpgradeHandler != null) {
						String timeStr = jsb.optString("time", "0");
						long time = Long.parseLong(timeStr);

						if (percent != mPercent && mUploadStartTime !=  0) {
							// Milliseconds per percent minus 10. For example, 20 at time 10000
							// then 25 at time 12500 gives 2500 / 5 - 10 = 490. The first report,
							// while mUploadStartTime is still 0, keeps the previous interval.
							mUploadInterval = (int)((time - mUploadStartTime)/(percent - mPercent) - 10);
						}
						KLog.d(TAG, mPercent + "@" + mUploadStartTime + " >> " + percent + "@" + time + " >> mUploadInterval adjust to " + mUploadInterval);
						mPercent = percent;
						mUploadStartTime = time;

						if (mUpgradeHandler != null) {
							mUpgradeHandler.removeMessages(UpgradeDeviceActivity.MSG_SEND_PERCENT);
							mUpgradeHandler.sendMessage(mHandler.obtainMessage(UpgradeDeviceActivity.MSG_SEND_PERCENT, mPercent, mUploadInterval, null));
						}
					} else if(percent == 100) {
						KLog.d(TAG, "UpgradeD Device successful ..");
						mUpgradeFileHasReadied = false;
						if (mUpgradeHandler != null) {
							// On success the activity gets 100 with arg2 -1, then MSG_SEND_FINISH
							// after 1000 ms.
							mUpgradeHandler.sendMessage(mHandler.obtainMessage(UpgradeDeviceActivity.MSG_SEND_PERCENT, 100, -1, null));

							mUpgradeHandler.removeMessages(UpgradeDeviceActivity.MSG_SEND_FINISH);
							mUpgradeHandler.sendEmptyMessageDelayed(UpgradeDeviceActivity.MSG_SEND_FINISH, 1000);
						}
						if(mDeviceInfo.version <= 1684 && !RemoteCameraConnectManager.instance().isUsbCamera()) {
							KLog.d(TAG, "UpgradeD Device to restart decie as version = " + mDeviceInfo.version);
							reStartDevice();
						}
						// Clears the pending-upgrade flag in the database from the web thread, so
						// the next comparison does not prompt again.
						mDeviceInfo.isupdate = 0;
						updateDBIsUpdate(mDeviceInfo);
					}
				}
			}
		}catch(JSONException e){
    		KLog.e(TAG, e.getMessage());
		}
	}

	/**
	 * Runs the database update on the web thread, off the caller's thread.
	 */
	private void updateDeviceIdToDB(final DeviceInfo deviceInfo) {
		mWorkWebHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean bret = mVpaiDb.updateDeviceId(deviceInfo);
				KLog.d(TAG, "update new deviceid return " + bret);
			}
		});
	}

	/**
	 * Runs on the web thread like updateDeviceIdToDB.
	 */
	private void updateDBIsUpdate(final DeviceInfo deviceInfo) {
		mWorkWebHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean bret = mVpaiDb.updateDBIsUpdate(deviceInfo);
				KLog.d(TAG, "update new deviceid return " + bret);
			}
		});
	}

	private DownFirmwareThreadRunnable mDownFirmwareThreadRunnable = null;
	/**
	 * Saves the file under Config.VPAI_UPDATA_PATH with the last path segment of the URL as its
	 * name. The new version is read from between the name's last '-' and last '.':
	 * ".../m1-1800-1900.zip" gives 1900. A non-numeric value throws, and the error is logged
	 * without any database update.
	 */
	private final class DownFirmwareThreadRunnable implements Runnable {
		private String mUrl;
		private DeviceInfo mDevInfo;

		public DownFirmwareThreadRunnable(String url, DeviceInfo devinfo) {
			mUrl = url;
			mDevInfo = devinfo;
			KLog.d(TAG, "DownFirmwareThreadRunnable() mUrl=" + mUrl);//PRIVACY
		}

		@Override
		public void run() {
			long availableSpace = Util.getAvailableSpace(Config.VPAI_UPDATA_PATH);
			// Needs at least 300,000,000 bytes free; otherwise it returns with only a log line.
			if (availableSpace < 300000000) {
				KLog.d(TAG,"update firmware error reason: low storage");
				return;
			}

			HttpURLConnection urlConnection = null;
			InputStream input = null;
			OutputStream output = null;
		    try {
		    	// GET 请求下载文件 begin
		    	urlConnection = (HttpURLConnection)new URL(mUrl).openConnection();

				String pathName = Config.VPAI_UPDATA_PATH + "/"
						+ mUrl.substring(mUrl.lastIndexOf("/")+1);
				String newversion = pathName.substring(pathName.lastIndexOf("-")+1, pathName.lastIndexOf("."));
				KLog.d(TAG,"DownFirmwareThreadRunnable runing pathName="+ pathName+", newversion="+newversion);//PRIVACY

		    	// The download goes to a .tmp file and is renamed only when the loop was not
		    	// cancelled. The final name therefore exists only for a completed file, and
		    	// leftover temp files are deleted.
		    	String tmpName = pathName + ".tmp";

		    	File file = new File(pathName);
		    	File tmpFile = new File(tmpName);
		    	if (file.exists()) {
		    		// already downloaded: skip the download, still mark the upgrade as ready
		    		KLog.i(TAG,"file exists, download return");
				} else {
			    	// Before downloading, earlier files for the same module and current version
			    	// with a lower new version are removed.
			    	deleteOldFiles(mDevInfo.module, mDevInfo.version, Integer.parseInt(newversion));

			    	if (tmpFile.exists()) {
				    	tmpFile.delete();
					}

				    input= urlConnection.getInputStream();
			    	tmpFile.createNewFile();
					output = new FileOutputStream(tmpFile);
					byte[] buffer = new byte[1024];
					// getContentLength is -1 when the server sends no length; the percent then
					// stays 0. The percent is used only for logging.
					int total = urlConnection.getContentLength();
					int current = 0;
					int len = input.read(buffer);
					int percent = 0;
					while ( len!=-1 && !mCancel) {
						output.write(buffer, 0, len);
						current += len;
						int p = (int) ((current * 1.0f / total) * 100);
						if (p > percent) {
							percent = p;
							KLog.d(TAG, "upgrade donwloading percent=" + percent);
						}
						len = input.read(buffer);
					}
					output.flush();
					output.close();
					input.close();
					if (!mCancel) {
						tmpFile.renameTo(file);
					}
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}

				// Reached after the download loop or when the file already existed. It records the
				// pending upgrade in both database tables.
				mUpgradeFileHasReadied = true;

				//保存此升级为true
				mDevInfo.isupdate = 1;
				mDevInfo.newversion = Integer.parseInt(newversion);
				KLog.d(TAG,"updateDeviceDB isupdate = 1, deviceid=" + mDevInfo.deviceid
						+",newdeviceid=" + mDevInfo.newdeviceid+",newversion=" + newversion);
				mVpaiDb.updateDeviceDB(mDevInfo);
				mVpaiDb.updateDeviceUpgrade(mDevInfo.module, mDevInfo.changelog,
					mDevInfo.version, mDevInfo.newversion, 1);

				// The prompt is shown only when the downloaded record matches the currently
				// connected device's id and version. Checks started from stored records for other
				// devices only update the database.
				if (mDeviceInfo != null &&  mDeviceInfo.deviceid!= null
						&&  !mDeviceInfo.deviceid.isEmpty() &&  mDeviceInfo.deviceid.equals(mDevInfo.deviceid)
					&& mDevInfo.version==mDeviceInfo.version) {
					//通知用户有更新
					Message msg = new Message();
					msg.what = MSG_SHOW_DOWNLOAD_DIALOG;
					msg.obj = mDevInfo.changelog;
					msg.arg1 = mDevInfo.newversion;
					msg.arg2 = mDeviceInfo.version;
					KLog.d(TAG, "upgrade donwloading finish to show dialog,newversion=" + newversion
							+ ", log=" + mDevInfo.changelog);
					mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);
					mHandler.sendMessageDelayed(msg, 1000);
					}
		    	return;
		    } catch (MalformedURLException e) {
				KLog.e(TAG, e.getMessage());
		    } catch (IOException e) {
				KLog.e(TAG, e.getMessage());
		    } catch (Exception e) {
				KLog.e(TAG, e.getMessage());
			} finally {
				// Closes the streams and disconnects even after an exception, so the connection is
				// not left open.
				try {
					if (output != null) output.close();
					if (input != null) input.close();
				} catch (IOException e) {
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
		    }
        }
    }


    /**
     * Returns true only when the top activity of the first running task is MainActivity.
     */
    public static boolean isTopActivity(Context ctx){
		boolean result = false; //false=back,true=top
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(2);
        ComponentName cn = runningTaskInfos.get(0).topActivity;
        if(cn != null) {
			if (MainActivity.class.getName().equals(cn.getClassName())) {
				result = true;
			}
		}
        return result;
    }

	/**
	 * For example, module "m1", version 1800 and newversion 1900 give
	 * "<VPAI_UPDATA_PATH>/m1-1800-1900.zip". This is the name every upload and comparison step
	 * looks for.
	 */
	public  String getFileName(String module, int version, int newversion) {
		return Config.VPAI_UPDATA_PATH + "/" + module + "-" + version + "-" + newversion +".zip";
	}

	/**
	 * Considers only regular, non-hidden files named "module-version-...". It deletes those whose
	 * number between the last '-' and the last '.' is below newversion. For newversion 1900 it
	 * removes m1-1800-1850.zip but keeps m1-1800-1900.zip and m1-1700-1850.zip. A name whose
	 * number does not parse throws and ends the whole scan.
	 */
	private void deleteOldFiles(String module, int version, int newversion) {
        File fDest = new File(Config.VPAI_UPDATA_PATH);
        if (fDest.isDirectory() && fDest.exists()) {
        	File[] files=fDest.listFiles();
			if (files == null) {
				return;
			}
			try{
				for(int i=0;i < files.length; i++) {
					File f=files[i];
					if(!f.isDirectory()){
						String name = f.getName();
						if (name.length() > 0) {
							if (name.startsWith(".")) {
								continue;
							}
							if (name.startsWith(module + "-" + version + "-")) {
								String strnewversion = name.substring(name.lastIndexOf("-") + 1, name.lastIndexOf("."));
								int fversion = Integer.parseInt(strnewversion);
								if (fversion < newversion){
									KLog.d(TAG, "deleteOldFiles() delete :" + name);
									f.delete();
								}
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
        }
    }

    /**
     * Asks UpgradeDeviceActivity to close its dialog; nothing happens when no handler is set.
     */
    public void closeUpgradeDeviceActivity() {
    	KLog.d(TAG, "closeUpgradeDeviceActivity()");
    	if (mUpgradeHandler != null) {
			mUpgradeHandler.removeMessages(UpgradeDeviceActivity.MSG_CLOSE_DLG);
			mUpgradeHandler.sendEmptyMessage(UpgradeDeviceActivity.MSG_CLOSE_DLG);
    	}
    }

	/**
	 * Logs every stored device record with its ids, versions, module and mac.
	 */
	public void dump() {
		KLog.d(TAG, "dump:");//PRIVACY
		List<DeviceInfo> list =  mVpaiDb.getAllDeviceinfo();
		if (!list.isEmpty()){
			for( int i=0; i<list.size(); i++) {
				DeviceInfo deviceInfo = list.get(i);
				KLog.d(TAG, "   deviceInfo"
						+   " deviceid="+ deviceInfo.deviceid+", newdeviceid="+ deviceInfo.newdeviceid
						+   ",isupdate="+ deviceInfo.isupdate
						+   ",version="+ deviceInfo.version
						+   ",newversion="+ deviceInfo.newversion
						+   ",module="+ deviceInfo.module
						+   ",mac="+ deviceInfo.mac
				);
			}
		}
	}
}
