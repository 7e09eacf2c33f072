/*
 * Finds camera servers on the local network through UDP probes and replies, and keeps a list of
 * them that drops entries that go silent. Connectivity and hotspot broadcasts go through
 * checkIntent to a Handler. Once Wi-Fi is connected, a ReceiveRunnable thread listens on the
 * multicast port while snoopServer sends a JSON token probe by multicast, by broadcast and to the
 * fixed device address. Each reply goes through parseServerList into mServerList, and changes are
 * reported through ServerFoundCallBack. A periodic SERVER_CHECK sweep removes servers that stopped
 * answering, and USB attach and detach events add or remove a pseudo-entry; init must run first
 * because it sets the context and callback.
 */
package com.zentatia.vpai.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zentatia.vpai.Config;
import com.zentatia.vpai.update.UpdateManager;
import com.zentatia.vpai.update.UpgradeDeviceActivity;
import com.socks.library.KLog;
import com.velbevia.VELBEVIA;
import com.velbevia.TCPProxy;
import com.velbevia.UsbTransfer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkListener extends BroadcastReceiver implements UsbTransfer.DeviceListener {
	private static final String TAG = "Vpai_NetworkListener";


	/**
	 * Handler codes: NETWORK_CHECK starts listening and SERVER_CHECK runs the periodic expiry
	 * sweep.
	 */
	private static final int NETWORK_CHECK = 100;
	private static final int SERVER_CHECK = 101;
	/**
	 * A reply counts only if its "token" field equals this value; the probe in MSG_CLIENT_SNOOP
	 * carries the same token.
	 */
	private static final String VPAI_TOKEN = "VPAI_TOKEN";
	/**
	 * Unicast probe target and default ServerInfo.ipAddr, resolved once through
	 * Config.cameraAddress.
	 */
	private static final String DEST_ADDR = Config.cameraAddress("192.168.5.1");
	static final int VOICE_TCP_PORT = 8128;
    private static final String MSG_CLIENT_SNOOP = "{\"token\" : \"VPAI_TOKEN\"}";

    private static final String MULTICAST_ADDR = "224.0.1.1";
    private static final int MULTICAST_PORT = 8721;

    private Context mContext;
	private ServerFoundCallBack mServerFoundCallback;
	/**
	 * Static, so only the most recently started receiver thread is current; older ReceiveRunnable loops
	 * compare themselves to it and exit.
	 */
	private static ReceiveRunnable mReceiveRunnable;
	private MulticastSocket mSendSocket;
	private MulticastSocket mReceiveSocket;
	private InetAddress mMulticastAddr;
	private InetAddress mBroadcastAddr;
	private InetAddress mDestAddr;
	/**
	 * Guards creating and stopping mReceiveRunnable so a start and a stop cannot interleave.
	 */
	private Object mLock = new Object();
	/**
	 * Shared by receiver threads, the Handler and USB callbacks; the mutations in this class hold
	 * its monitor, but getServerList returns the live list itself.
	 */
	private ArrayList<ServerInfo> mServerList = new ArrayList<>();
	
	/**
	 * Expiry window in milliseconds; a server that sends no reply during a whole window is removed
	 * at the next sweep.
	 */
	private static int SERVER_CHECK_TIME = 10000;
	
	public ArrayList<ServerInfo> getServerList() {
		return mServerList;
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// listeningReady opens the receive socket and starts the threads; only a false result
			// while Wi-Fi or the hotspot is up would retry after 1000 ms.
			if (msg.what == NETWORK_CHECK) {
				removeMessages(NETWORK_CHECK);

				if (!listeningReady()
						&& (isWifiNetworkConnected() || isWifiApEnabled())) {
					sendEmptyMessageDelayed(NETWORK_CHECK, 1000);
				}
			} else if (msg.what == SERVER_CHECK) {
                // Drop servers that have not announced themselves since the last check
                synchronized (mServerList) {
                    boolean change = false;
                    // A server must announce at least once per SERVER_CHECK_TIME window (10000 ms)
                    // or it is removed; survivors have their count reset for the next window. An
                    // attached USB device never announces itself and stays until it detaches.
                    for (Iterator<ServerInfo> iter = mServerList.iterator();
                            iter.hasNext();) {
                        ServerInfo si = iter.next();
                        if (si.receiveCount == 0 && !si.ipAddr.equals(ServerInfo.USB_DEVICE_ADDRESS)) {
                            iter.remove();
                            change = true;
                        } else
                            si.receiveCount = 0;
                    }
                    
                    mServerFoundCallback.serverNotify(mServerList, change);
                }

				removeMessages(NETWORK_CHECK);
				// The sweep reschedules itself, so once started it repeats every SERVER_CHECK_TIME
				// until deinit removes it.
				sendEmptyMessageDelayed(SERVER_CHECK, SERVER_CHECK_TIME);
			}
		}
	};

	private boolean isDeinit = false;
	private int mPreWifiState = 0;

	/**
	 * Resolves the three probe targets and opens a new send socket; when Util.getBroadcast returns
	 * null the limited broadcast address is used. Resolution or socket errors are swallowed, so
	 * mSendSocket can stay null even though the method returns true.
	 */
	boolean createSocket()

	{
		try {
			Object[] ret = Util.getBroadcast();
			if (ret == null)
				mBroadcastAddr = InetAddress.getByName("255.255.255.255");
			else
				mBroadcastAddr = (InetAddress)ret[0];

			mMulticastAddr = InetAddress.getByName(MULTICAST_ADDR);
			mDestAddr = InetAddress.getByName(DEST_ADDR);
			// With the camera-address setting every probe goes to that address alone.
			if (Config.cameraAddressSet()) mMulticastAddr = mBroadcastAddr = mDestAddr;
			if (mSendSocket != null) {
				closeSocket();
			}
			mSendSocket = new MulticastSocket();
            // A TTL of 4 keeps multicast probes within a few router hops.
            mSendSocket.setTimeToLive(4);
		} catch (UnknownHostException e) {

		} catch (IOException e) {

		}

		return true;

	}

	/**
	 * Synchronized on this so two closes cannot race on the same socket; the field is set to null
	 * so the next createSocket starts over.
	 */
	protected void closeSocket() {
		synchronized (this) {
			if (mSendSocket != null) {
				try {
					if (mSendSocket instanceof MulticastSocket)
						try {
							mSendSocket.leaveGroup(mMulticastAddr);
						} catch(SocketException e) {
                            
                        }
					mSendSocket.close();
				} catch (Exception e) {

				}
				mSendSocket = null;
			}
		}
	}
	
	/**
	 * One-shot unicast probe on its own thread: it sends the token to DEST_ADDR and waits up to
	 * 5000 ms for a single reply, which is parsed like a multicast answer. Every failure or
	 * timeout just ends the thread after the socket is closed.
	 */
	public void requestServerBroadcast() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				byte[] content = MSG_CLIENT_SNOOP.getBytes();
				byte[] buf = new byte[1024];
				DatagramPacket receivePkt = new DatagramPacket(buf, buf.length);

				DatagramSocket socket = null;
				try {
					socket = new DatagramSocket();
					socket.setSoTimeout(5000);
                    InetAddress localAddr = InetAddress.getByName(DEST_ADDR);
					DatagramPacket pkt = new DatagramPacket(content,
                            content.length, localAddr,
                            MULTICAST_PORT);
					socket.send(pkt);
					socket.receive(receivePkt);
					InetAddress address = receivePkt.getAddress();
					String msg = new String(receivePkt.getData(), 0,
							receivePkt.getLength());
					if (address != null) {
						parseServerList(msg, address.getHostAddress());
					}
					
				} catch (InterruptedIOException e) {
                } catch (SocketException e) {
                } catch (UnknownHostException e) {
				} catch (IOException e) {
				} finally {
					if (socket != null) {
						socket.close();
					}
				}
			}
		}).start();
		
	}
	
	// Sends the snoop request via multicast, broadcast and the default device address
	void snoopServer() {
		// The socket is rebuilt on every probe so the broadcast address follows the current
		// network.
		closeSocket();
		createSocket();
		byte[] content = MSG_CLIENT_SNOOP.getBytes();

        DatagramPacket packet = new DatagramPacket(content, content.length,
                mMulticastAddr, MULTICAST_PORT);
		DatagramPacket packet2 = new DatagramPacket(content, content.length,
                mBroadcastAddr, MULTICAST_PORT);
		DatagramPacket packet3 = new DatagramPacket(content, content.length,
                mDestAddr, MULTICAST_PORT);

		try {
			if (mSendSocket != null) {
				mSendSocket.send(packet);
				mSendSocket.send(packet2);
				mSendSocket.send(packet3);
			}
		} catch (IOException e) {
			// Any send failure lands here, and the broadcast and unicast packets are sent once
			// more without the multicast one.
			if (mSendSocket != null) {
				try {
					mSendSocket.send(packet2);
					mSendSocket.send(packet3);
				} catch (IOException e1) {

				}
			}
		}
	}

	/**
	 * Joins the multicast group on MULTICAST_PORT, then starts a receiver thread and a probe
	 * thread under mLock. A join failure is only printed, so the receiver may find a null or
	 * closed socket and exit at once.
	 */
	boolean listeningReady() {
		try {
			mReceiveSocket = new MulticastSocket(MULTICAST_PORT);
			InetAddress multicastAddr = InetAddress.getByName(MULTICAST_ADDR);
            // The 10000 ms timeout makes receive return regularly, so the loop can notice that it
            // was stopped or replaced.
            mReceiveSocket.setSoTimeout(10000);
			mReceiveSocket.joinGroup(multicastAddr);			
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		synchronized (mLock) {
			// Replacing the static field makes any older ReceiveRunnable see that it is stale at
			// its next check and exit.
			mReceiveRunnable = new ReceiveRunnable();
			new Thread(mReceiveRunnable).start();
			
			// Probing runs on a separate thread because Android forbids network I/O on the main
			// thread that runs the Handler.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					snoopServer();
				}
			}).start();
		}

		return true;
	}

	/**
	 * stop2Exit closes the shared receive socket, which makes a blocked receive throw so the loop
	 * ends.
	 */
	void stopReceiving() {
		synchronized (mLock) {
			if (mReceiveRunnable != null) {
				mReceiveRunnable.stop2Exit();
				mReceiveRunnable = null;
			}
		}
	}

	public void init(Context ctx, ServerFoundCallBack cb) {

        mContext = ctx;
		mServerFoundCallback = cb;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		// registerReceiver returns the last sticky broadcast that matches the filter, so the
		// current state is handled at once instead of waiting for the next change.
		Intent intent = mContext.registerReceiver(this, filter);

		if (intent != null) {
			checkIntent(intent);
		}

		mHandler.removeMessages(SERVER_CHECK);
		// The first expiry sweep runs after 1000 ms and then repeats every SERVER_CHECK_TIME.
		mHandler.sendEmptyMessageDelayed(SERVER_CHECK, 1000);

		VELBEVIA.createHostSide(ctx.getApplicationContext(), this);
		startMonitorPort();
	}

	private void startMonitorPort(){
		String fecurl = TCPProxy.instance().getForwardAddress("127.0.0.1", "16888");
		String telneturl = TCPProxy.instance().getForwardAddress("127.0.0.1", "23");
		String ftpurl = TCPProxy.instance().getForwardAddress("127.0.0.1", "21");
		// The text after the first colon of each forwarded address is kept as the port and paired
		// with the Wi-Fi address.
		String port = fecurl.split(":")[1];
		fecurl = getLocalIp() + ":" + port;
		port = telneturl.split(":")[1];
		telneturl = getLocalIp() + ":" + port;
		port = ftpurl.split(":")[1];
		ftpurl = getLocalIp() + ":" + port;
		KLog.i(TAG,"Default Start Port map: fecurl = " +fecurl + " telneturl = "+telneturl+" ftpurl = " +ftpurl );
		// getLocalIp() returns null when Wi-Fi has no address, which yields "null:port" above.
		KLog.i(TAG,"if IP is null, try to connect 192.168.43.1 or 192.168.1.1");
	}

	private String getLocalIp(){
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo      wifiInfo    = wifiManager.getConnectionInfo();
        int           ipAddress   = wifiInfo.getIpAddress();
        String        ip          = (ipAddress == 0) ? null : ((ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF));
		return ip;
	}

	public void deinit() {
		// The flag stops a second unregisterReceiver, which Android rejects with
		// IllegalArgumentException.
		if (!isDeinit) {

			mContext.unregisterReceiver(this);
			mHandler.removeMessages(NETWORK_CHECK);
			mHandler.removeMessages(SERVER_CHECK);
			stopReceiving();
			isDeinit = true;

		}
	}

	boolean isWifiApEnabled() {
		WifiManager wifi = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
		try {
			// Called through reflection because isWifiApEnabled is not public API; any reflection
			// failure gives false.
			Method wmMethod = wifi.getClass().getMethod("isWifiApEnabled");
			return (Boolean) wmMethod.invoke(wifi);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		return false;
	}

	public int getWifiApState() {
		WifiManager wifi = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
		try {
			Method wmMethod = wifi.getClass().getMethod("getWifiApState");
			return (Integer) wmMethod.invoke(wifi);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

        // Fixed value returned when the reflected call fails.
        return 14;
	}

	public void setWifiApEnable(boolean enabled) {
		WifiManager wifi = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifi.getWifiState();
		
		// Wifi has to be off before the access point can be enabled; remember to restore it
		if (enabled && (wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED)) {
			 wifi.setWifiEnabled(false);
             // Records that Wi-Fi was on so disabling the hotspot later can turn Wi-Fi back on.
             mPreWifiState = 1;
		}


		try {
			Method wmMethod = wifi.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
			// A null configuration asks the platform to use the hotspot settings it already has.
			wmMethod.invoke(wifi, null, enabled);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		
		// Wi-Fi is restored only if this object turned it off in an earlier enable call.
		if (!enabled) {
			if (mPreWifiState == 1) {
				wifi.setWifiEnabled(true);
				mPreWifiState = 0;
			}
		}
	}

	/**
	 * Receive loop for multicast replies, one per listeningReady call. It reads mReceiveSocket
	 * anew on each pass, and on exit it clears the server list and notifies.
	 */
	public class ReceiveRunnable implements Runnable {
		boolean mStop = false;
		/**
		 * Identity used to detect that a newer ReceiveRunnable has replaced this one.
		 */
		ReceiveRunnable mSelf = this;

		/**
		 * Closing the socket from another thread interrupts receive, and the loop then exits on
		 * the null or closed check.
		 */
		public void stop2Exit() {
			mStop = true;
			if (mReceiveSocket != null) {
				mReceiveSocket.close();
				mReceiveSocket = null;
			}
		}

		public boolean isRunning() {
			return !mStop;
		}

		@Override
		public void run() {
			mStop = false;
			WifiManager wifi = (WifiManager) mContext
                    .getSystemService(Context.WIFI_SERVICE);

			// A multicast lock is needed because Wi-Fi filters multicast packets without one; here
			// it is held only around each receive.
			WifiManager.MulticastLock lock = wifi
                    .createMulticastLock("ReceiveRunnable");

			while (!mStop) {
				try {
					MulticastSocket receiveSocket = mReceiveSocket;
					if (receiveSocket == null || receiveSocket.isClosed())
						break;
					byte[] buf = new byte[1024];
					DatagramPacket dp;
					if (!lock.isHeld())
						lock.acquire();
					dp = new DatagramPacket(buf, buf.length);
					receiveSocket.receive(dp);
					InetAddress address = dp.getAddress();
					String msg = new String(dp.getData(), 0, dp.getLength());
					// The sender address becomes the server's ipAddr.
					parseServerList(msg, address.getHostAddress());
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
				}
				if (lock.isHeld()) {
					lock.release();
				}
				// Exits if stopReceiving or a newer listeningReady replaced this instance.
				if (mSelf != mReceiveRunnable)
					break;
			}
			// Marks the instance as not running so checkIntent will start a new listener on the
			// next Wi-Fi connect.
			mStop = true;
			synchronized (mServerList) {
				mServerList.clear();
				mServerFoundCallback.serverNotify(mServerList, false);
			}

		}
	}

	public boolean isWifiNetworkConnected() {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {

			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
					&& info.getState() == NetworkInfo.State.CONNECTED) {

				return true;
			}
		}
		return false;
	} 
	
	/**
	 * The Wi-Fi connected check runs for both actions: connected starts listening unless a live
	 * receiver exists; otherwise the listener is stopped.
	 */
	void checkIntent(Intent intent) {
		String action = intent.getAction();

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
				|| action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {

			if (isWifiNetworkConnected()) {
				// Avoids starting a second receiver while the current one still runs.
				if ((mReceiveRunnable == null) || (!mReceiveRunnable.isRunning())) {

					mHandler.removeMessages(NETWORK_CHECK);
					mHandler.sendEmptyMessage(NETWORK_CHECK);
				}
			} else {

				mHandler.removeMessages(NETWORK_CHECK);
				stopReceiving();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		checkIntent(intent);
	}	
	
	public interface ServerFoundCallBack {
		void serverNotify(ArrayList<ServerInfo> list, boolean updated);
	}

	/**
	 * One discovered server; ipAddr is either the sender's address or USB_DEVICE_ADDRESS for an
	 * attached device.
	 */
	public static final class ServerInfo {
		public static final String USB_DEVICE_ADDRESS = "usbdevice";

		public String name = "";
		public String ipAddr = DEST_ADDR;
		public String serialNo = "";
		public String version = "";
		/**
		 * Port defaults match the optInt fallbacks used in parseServerList.
		 */
		public int mediaPort = 8720;
		public int ctrlPort = 8721;
		public int receiveCount = 0;
		public boolean supportWebsocket = false;
		public boolean headless = false;

		@Override
		public String toString() {
			return String.format("ServerInfo name:%s, ipAddr:%s, serialNo:%s, version:%s",
					name, ipAddr, serialNo, version);
		}
		
		/**
		 * With a null address it marks the entry as the USB device and clears serialNo and
		 * version; it returns 0, which callers take as success.
		 */
		public int init(String msg, InetAddress address) {
			if (address == null) {
                ipAddr = USB_DEVICE_ADDRESS;
                serialNo = "";
				version = "";
			}
			return 0;
		}
	}

	/**
	 * Accepts a reply only if it has the expected token and a non-empty deviceid, then updates or
	 * adds the entry keyed by that deviceid.
	 */
	private void parseServerList(String msg, String ipaddr) {

		try {
            JSONObject jso = new JSONObject(msg);
			String token = jso.optString("token", null);
			String deviceid = jso.optString("deviceid", null);
            if ((token != null && token.equals(VPAI_TOKEN))
                    && (deviceid != null) && !deviceid.equals("")) {

                String version = jso.optString("version", null);
                String name = jso.optString("name", null);
				int mediaport = jso.optInt("mediaport", 8720);
				int ctrlport = jso.optInt("ctrlport", 8721);

				ServerInfo si;

				synchronized (mServerList) {
					if (mServerList.size() > 0) {
						boolean found = false;
						for (Iterator<ServerInfo> iter = mServerList
                                .iterator(); iter.hasNext();) {
							si = iter.next();

                            // Only the first entry with this deviceid is looked at, and the loop
                            // stops right after it.
                            if (si.serialNo.equals(deviceid)) {
								if (si.ipAddr.equals(ipaddr)
										&& si.name.equals(name)) {
									// Same device, address and name: this is a repeat reply, and
									// the count keeps it alive through the next sweep. For
									// example, two replies in one window give 2, and the sweep
									// resets it to 0.
									si.receiveCount++;
									found = true;
								} else {
									// Same deviceid but a new address or name: the old entry is
									// removed, found stays false, and a new entry is added below.
									// The break that follows keeps the iterator from being used
									// after the removal.
									mServerList.remove(si);
								}
								break;
							}
						}

						if (found) {
							mServerFoundCallback.serverNotify(mServerList,
                                    false);
						} else {
							// New or changed server: it starts with receiveCount 1 so it survives
							// the next sweep, and the callback is told the list changed.
							si = new ServerInfo();
							si.ipAddr = ipaddr;
							si.name = name;
							si.serialNo = deviceid;
							si.version = version;
							si.mediaPort = mediaport;
							si.ctrlPort = ctrlport;
							si.receiveCount++;
							si.supportWebsocket = true;

							mServerList.add(si);
							mServerFoundCallback.serverNotify(mServerList, true);
						}

					} else {
						si = new ServerInfo();
						si.ipAddr = ipaddr;
						si.version = version;
						si.name = name;
						si.serialNo = deviceid;
						si.mediaPort = mediaport;
						si.ctrlPort = ctrlport;
						si.receiveCount++;
						si.supportWebsocket = true;
						mServerList.add(si);
						mServerFoundCallback.serverNotify(mServerList, true);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onUSBDeviceStatus(String snoopString, int status) {
        // Status_Connected adds an entry whose ipAddr is USB_DEVICE_ADDRESS; Status_Disconnected removes the first
        // such entry.
        if (status == UsbTransfer.Status_Connected) {
			synchronized (mServerList) {
				ServerInfo si = new ServerInfo();

				// The snoop string is passed in, but ServerInfo.init only sets the USB address
				// fields when the address is null.
				if (si.init(snoopString, null) == 0) {
					mServerList.add(si);
					mServerFoundCallback.serverNotify(mServerList, true);
				}
			}
        } else if (status == UsbTransfer.Status_Disconnected) {
			synchronized (mServerList) {
				for (Iterator<ServerInfo> iter = mServerList.iterator(); iter
                        .hasNext();) {
					ServerInfo si = iter.next();

					if (si.ipAddr.equals(ServerInfo.USB_DEVICE_ADDRESS)) {
						// Removing through the list while iterating is possible here only because
						// the loop breaks at once.
						mServerList.remove(si);

						mServerFoundCallback.serverNotify(mServerList, true);
						break;
					}
				}

			}
		}
	}
	
	@Override
	public int checkDeviceMode(UsbDevice usbDevice) {
        if (usbDevice == null)
			return -1;
		
		// This one vendor and product pair gives mode 2, any other device gives 1 and a null
		// device gives -1.
		if (usbDevice.getVendorId() == 0x040D
            && usbDevice.getProductId() == 0x300a) {
				return 2;
		} else {
			return 1;
		}		
	}
	
	@Override
	public UsbTransfer.AccessoryInformation getAccessoryInformation() {
		// No accessory information is supplied.
		return null;
	}
	
	public String getConnectedWifiSsid() {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getSSID();
	}

    @Override
    public void onCustomCommand(byte cmdIndex, byte[] cmd) {
        String str = String.format("onCustomCommand cmd %d, payload[0]= %d",
                cmdIndex, Util.bytes2Int(cmd, 0));
        // The second payload word is read only when at least eight bytes exist, since each word is
        // four bytes.
        if (cmd.length >= 8) {
            str += String.format(", payload[1]=%d", Util.bytes2Int(cmd, 4));

            // Forward upgrade command payloads to the update handler
            Handler handle = UpdateManager.instance().getUpgradeHandler();
            // Only command index 0x50 is forwarded, with the whole payload, and only while an
            // upgrade handler is registered.
            if (handle != null && cmdIndex == 0x50) {
                Message msg = new Message();
                msg.what = UpgradeDeviceActivity.MSG_UPGRADE_USB;
                msg.arg1 = cmdIndex;
                Bundle b = new Bundle();
                b.putByteArray("payload", cmd);
                msg.setData(b);
                handle.sendMessage(msg);
            }
        }
    }
}
