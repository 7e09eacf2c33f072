/*
 * Runs a device firmware upgrade screen: it asks UpdateManager to send the upgrade file, shows
 * sending and install progress, waits for the camera to reboot, and finishes itself after success
 * or failure. Messages handled by mHandler on the main thread move mUpgradeStatus through the
 * STATUS_* values. Much of the bar's motion comes from self-re-posting timers paced from the file
 * length, while reports the device sends arrive as MSG_UPGRADE_USB. For a camera that is not a USB
 * camera, a background thread listens on a TCP port, cuts the stream into 20-byte frames and
 * forwards matching ones as MSG_UPGRADE_USB. For a USB camera, attach and detach broadcasts of
 * devices matching the XML filter decide the outcome, and a 100-second MSG_TIMEOUT, re-armed on
 * progress, fails a stalled upgrade.
 */
package com.zentatia.vpai.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentatia.vpai.R;
import com.zentatia.vpai.app.BaseActivity;
import com.zentatia.vpai.camera.RemoteCameraConnectManager;
import com.zentatia.vpai.util.Util;
import com.socks.library.KLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParserException;

public class UpgradeDeviceActivity extends BaseActivity {
	private static final String TAG = "Vpai_UpgradeDeviceActivity";
	/**
	 * Statuses are compared only for equality; STATUS_FAILED and STATUS_SUCCESS are the end states
	 * that stop the TCP server loop, and STATUS_UPGRADED means the install finished but the camera
	 * has not yet been seen coming back.
	 */
	public static final int STATUS_START = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_UPGRADING = 3;
	public static final int STATUS_UPGRADED = 4;
	public static final int STATUS_SUCCESS = 5;
	public static final int STATUS_FAILED = 6;
	
	/**
	 * MSG_SEND_START, MSG_SEND_FINISH and MSG_SEND_FAIL are not posted by this class; they reach
	 * mHandler only through whoever holds it after setUpgradeHandler.
	 */
	public static final int MSG_START_SHOW_DLG 	= 1000;
	public static final int MSG_SEND_START 		= 1001;
	public static final int MSG_SEND_FINISH 	= 1002;
	public static final int MSG_SEND_FAIL 		= 1003;
	public static final int MSG_SEND_PERCENT 	= 1004;
	public static final int MSG_UPGRADE_PERCENT = 1005;
	public static final int MSG_UPGRADE_USB 	= 1006;
	public static final int MSG_TIMEOUT 		= 1007;
	public static final int MSG_REBOOT_TIMEOUT 	= 1008;
	public static final int MSG_CLOSE_DLG 		= 1009;
	/**
	 * In milliseconds; the same span bounds silence while sending and installing and, for a USB
	 * camera, the wait for it to reattach after detaching.
	 */
	public static final int UPGRADE_TIMEOUT		= 100000; //100s
	
    /**
     * Intent extra key for the camera's current firmware version; a value at or below
     * UpdateManager.OLD_VERSION selects the older progress pacing throughout.
     */
    public static final String ACTION_VERSION 	= "curent_version";
    public static final String ACTION_CHANGELOG = "upgrade_change_log";
    
    private TextView mChangeLogView;
    private TextView mNoteView;
    private TextView mPercentView;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressWait;
    private ProgressDialog mWaitRebootDialog;
    // Read and written by the upgrade server thread as well as the main thread, like the socket.
    private volatile int mUpgradeStatus = STATUS_START;
    private volatile ServerSocket mServerSocket;
    private Context mContext;
    /**
     * Percent shown while sending, and the reference used in MSG_UPGRADE_USB case 2 to skip
     * repeated reports.
     */
    private int mPercent = 0;
    private int mCurVersion = 0;
    private int mFileLength = 0;
    /**
     * Delay in milliseconds between simulated install ticks; recomputed from the file length in
     * MSG_START_SHOW_DLG and stretched after 85 percent.
     */
    private int mProgressInterval = 400;
    private boolean mIsUSBCamera = false;
    /**
     * True while simulated ticks may draw on the bar; while false the ticks still run but the bar
     * stays where it is.
     */
    private boolean mIsVisProgress = false;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Each entry is {vendor-id, product-id} from R.xml.device_filter; an attribute absent from a
     * tag leaves 0 in its slot.
     */
    private ArrayList<int[]> mDeviceFilter = new ArrayList<int[]>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrad_devices);
		mContext = this;
		// Defaults to 0 when the extra is missing.
		mCurVersion = this.getIntent().getIntExtra(ACTION_VERSION, 0);
		mIsUSBCamera = RemoteCameraConnectManager.instance().isUsbCamera();
		
		mChangeLogView = (TextView)findViewById(R.id.id_msg_changed);
		mNoteView = (TextView)findViewById(R.id.idnote);
		mPercentView = (TextView)findViewById(R.id.id_pent);
		mProgressBar = (ProgressBar)findViewById(R.id.upgrade_progressbar);	
		mProgressWait = (ProgressBar)findViewById(R.id.upgrade_waitprogress);	
		
		try {
			mChangeLogView.setText(mIsUSBCamera ? R.string.msg_update_usbcamera_log : R.string.msg_update_log);
			mChangeLogView.setTextColor(Color.RED);
			mProgressBar.setMax(100);
			mProgressWait.setVisibility(View.GONE);	
			// Non-cancelable, so only code closes it, once the camera returns or the reboot
			// timeout fires.
			mWaitRebootDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
			mWaitRebootDialog.setMessage(getString(R.string.msg_update_reboot));
			mWaitRebootDialog.setCancelable(false);
			
			int[] device;
			// Walks every parser event; only START_TAG events of usb-device elements produce an
			// entry, since getName also names END_TAG events.
			XmlResourceParser xml = getResources().getXml(R.xml.device_filter);
			for (int eventType = xml.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType = xml.next()) {
                String tagName = xml.getName();               
                if ("usb-device".equals(tagName)) {
                    if (xml.getEventType() == XmlResourceParser.START_TAG) {
                        device = new int[2];
                        int count = xml.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String name = xml.getAttributeName(i);
                            // Attribute values are parsed as decimal ints.
                            int value = Integer.parseInt(xml.getAttributeValue(i));
                            if ("vendor-id".equals(name)) {
                                device[0] = value;
                            } else if ("product-id".equals(name)) {
                                device[1] = value;
                            }
                        }
                        // Duplicate tags give duplicate entries, which only add a comparison in
                        // the receiver.
                        mDeviceFilter.add(device);
                    }
                }
            }

            if (mDeviceFilter.size() > 0) {
            	for (int[] filter : mDeviceFilter) {
            	}
            }
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Registered for every camera type, but onReceive ignores the broadcasts unless
		// mIsUSBCamera.
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(mReceiver, filter);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the screen on while held, here between onResume and onPause.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, this
				.getClass().getCanonicalName());
		
		// The 50 ms delay lets onCreate return and the layout appear before the file send begins.
		mHandler.sendEmptyMessageDelayed(MSG_START_SHOW_DLG, 50);
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored in every status except STATUS_FAILED, so the user cannot leave
		// mid-upgrade this way.
		if (mUpgradeStatus == STATUS_FAILED) {		
			closeUpgrade();
			finish();
		}
	}
	
	@Override
    protected void onDestroy() {
		// Detaches the handler and stops the upgrade before the activity's views go away.
		closeUpgrade();
		// Ends the upgrade server's wait for a connection, so the port is free for a later upgrade.
		try {
			if (mServerSocket != null) mServerSocket.close();
		} catch (IOException e) {
		}
		super.onDestroy();
        unregisterReceiver(mReceiver);
    }
	
    @Override
    protected void onResume() {
        super.onResume();
        // Wake locks are reference-counted by default, so each resume's acquire is paired with the
        // release in onPause.
        mWakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The check avoids releasing a lock that is not held, which throws.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
    
    /**
     * Undoes the registration made in MSG_START_SHOW_DLG and clears the upgrading flag;
     * onBackPressed and onDestroy both call it, so it can run twice on one exit.
     */
    public void closeUpgrade() {
   		UpdateManager.instance().setUpgradeHandler(null);
		UpdateManager.instance().stopUpgradeDevice();
		RemoteCameraConnectManager.instance().setUpgrading(false);
    }
    
    /**
     * For a USB camera the broadcast is the completion signal: a matching detach after
     * STATUS_UPGRADED means the camera is rebooting, an attach after that means success, and
     * either event in any other status means failure.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if (mIsUSBCamera && (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()) || 
					UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))) {
            	UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            	if (device != null) {
            		int vid = device.getVendorId();
            		int pid = device.getProductId();
            		boolean found = false;
            		
            		// Both ids must match the same entry: vendor 10 with product 20 matches only
            		// an entry {10, 20}.
            		for (int[] filter : mDeviceFilter) {
            			if (vid == filter[0] && pid == filter[1]) {
            				found = true;
            				break;
            			}
            		}
            		
                	if (found) {
                		// Clears every pending timer, tick and close, so only what this event
                		// schedules below stays in effect.
                		mHandler.removeCallbacksAndMessages(null);
                		if (mUpgradeStatus == STATUS_UPGRADED) { //升级成功
                			mPercent = 100;
                    		mProgressBar.setProgress(mPercent);
                    		mPercentView.setText(String.format("%d", mPercent)+"%");
                		}
                		
                		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                        	if (mUpgradeStatus == STATUS_UPGRADED) {
                        		mNoteView.setText(R.string.msg_update_reboot);
                        		if (!mWaitRebootDialog.isShowing()) {
                        			mWaitRebootDialog.show();
                        		}
                        		// A camera that never comes back still ends the wait.
                        		mHandler.sendEmptyMessageDelayed(MSG_REBOOT_TIMEOUT, UPGRADE_TIMEOUT);
                        	} else {
                        		// A detach before the install finished means the upgrade was cut
                        		// off.
                        		mUpgradeStatus = STATUS_FAILED;
                        		mNoteView.setText(R.string.msg_update_fail);
                        		mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
                        	}
                			mIsVisProgress = false;
                    	} else {
                    		// Reached on attach.
                    		if (mUpgradeStatus == STATUS_UPGRADED) {
                    			mUpgradeStatus = STATUS_SUCCESS;
                            	mNoteView.setText(R.string.msg_update_finished);
                            	if (mWaitRebootDialog.isShowing()) 
                        			mWaitRebootDialog.dismiss();
                    		} else {
                    			mNoteView.setText(R.string.msg_update_fail);
                    			mUpgradeStatus = STATUS_FAILED;
                    		}
                			mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
                    	}
                	}
            	}
            }
        }
    };
	
	/**
	 * Created on the main thread during construction, so every case here runs there; the TCP
	 * thread reaches it by posting messages.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_SHOW_DLG: //发送升级文件
				mHandler.removeMessages(MSG_START_SHOW_DLG);
				// Registered before the send so UpdateManager's progress and result messages can
				// reach this handler.
				UpdateManager.instance().setUpgradeHandler(mHandler);
				// A returned length of 0 or less is treated as a failed send.
				mFileLength = UpdateManager.instance().sendUpgradeDevice();		
				if (mFileLength <= 0) {
            		mUpgradeStatus = STATUS_FAILED;
            		mNoteView.setText(R.string.msg_update_fail);
            		mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
            		break;
            	}
				
				if (mCurVersion <= UpdateManager.OLD_VERSION) {
                    // Worked: 42,000,000 bytes on a network camera gives 42,000,000 / 4200 =
                    // 10,000 ms per percent; on a USB camera the divisor 11000 gives 3,818 ms.
                    mProgressInterval = mFileLength / (mIsUSBCamera ? (11000) : 4200);
				} else {
					// Worked: 11,000,000 bytes gives (100,000 + 15,000) / 100 = 1,150 ms per
					// percent.
					mProgressInterval =  (mFileLength / 110 + 15000) / 100;
				}

				if(!mIsUSBCamera) {
					// Only a network camera reports install progress over TCP; a USB camera is
					// followed through the USB receiver.
					createUpgradeTCPServer();
				}
						
				break;
			case MSG_SEND_START: //开始升级
				mHandler.removeMessages(MSG_SEND_START);
				mPercent = 0;
				boolean bRet = UpdateManager.instance().startUpgradeDevice();				
		        if (bRet) {
		        	mUpgradeStatus = STATUS_SENDING;
	            	mHandler.removeMessages(MSG_TIMEOUT);
	            	// Later progress messages re-arm this, so it fires only after 100 s without
	            	// any.
	            	mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT);
	            } else {
	            	mUpgradeStatus = STATUS_FAILED;
	            	mNoteView.setText(R.string.msg_update_fail);
	            	mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
	            }
				break;
			case MSG_SEND_FINISH: //发送完成				
				mHandler.removeMessages(MSG_TIMEOUT);
				mHandler.removeMessages(MSG_SEND_PERCENT);

				mUpgradeStatus = STATUS_SENT;
				mPercent = 0;
				mProgressBar.setProgress(0);
				mPercentView.setText("");
				// The tip text is set while the note is hidden so it is ready when the note
				// reappears; the bar gives way to the indeterminate spinner until the first
				// install tick.
				mNoteView.setText(R.string.msg_push_usb_camera_tip);	
				mNoteView.setVisibility(View.INVISIBLE);		
				mPercentView.setVisibility(View.INVISIBLE);	
				mProgressBar.setVisibility(View.GONE);		
				mProgressWait.setVisibility(View.VISIBLE);		
				// arg1 0 and arg2 -1 mark the first install tick; the newer pacing path reveals
				// the bar only for a message carrying exactly these, and self-posted empty
				// messages carry 0 and 0.
				Message m = mHandler.obtainMessage(MSG_UPGRADE_PERCENT, 0, -1);
				mHandler.sendMessageDelayed(m, 1000);			
				break;
			case MSG_SEND_FAIL: //发送失败	
				// Same handler, so this cancels the pending send tick.
				removeMessages(MSG_SEND_PERCENT);
		    	mUpgradeStatus = STATUS_FAILED;
		    	mNoteView.setText(R.string.msg_update_fail);
		    	mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
		    	break;
			case MSG_SEND_PERCENT:  //发送进度 
				mHandler.removeMessages(MSG_SEND_PERCENT);
				// Incremented before the bounds check, so mPercent can run one past what the bar
				// shows.
				mPercent++;

	            mNoteView.setVisibility(View.VISIBLE);
	            mPercentView.setVisibility(View.VISIBLE);
	            mProgressBar.setVisibility(View.VISIBLE);
				
                {
                	// While sending, the bar stops at 99; 100 is drawn only when a message with
                	// negative arg2 arrives after mPercent reaches 100.
                	if (mPercent <= 99 && mProgressBar.getProgress() < 99) {
                		mProgressBar.setProgress(mPercent);
    					mPercentView.setText(String.format("%d", mPercent)+"%");  			
    					
    					if (mCurVersion <= UpdateManager.OLD_VERSION) {
    						// Older pacing: 90 ms per step up to 90 percent, then slower; 91 gives
    						// (91 - 78) * 90 / 10 = 117 ms and 99 gives 189 ms.
    						mHandler.sendEmptyMessageDelayed(MSG_SEND_PERCENT, mPercent > 90 ? ((mPercent - 78) * 90 / 10) : 90);
    					} else {
    						int interval;
    						// arg1 acts as a pivot percent and arg2 as a base delay: below the
    						// pivot steps run at under 100 ms, past it slower. With arg1 50 and
    						// arg2 200, percent 30 waits min(100, 2000 / 30) = 66 ms and percent
    						// 60 waits max(100, 200 * 20 / 10) = 400 ms.
    						if (mPercent <= msg.arg1) {
    							interval = Math.min(100, msg.arg2*10/((msg.arg1 - mPercent) + 10));
    						} else {
    							interval = Math.max(100, msg.arg2*((mPercent - msg.arg1) + 10)/10);
    						}

    						// Above 90 percent each delay grows by a fifth, e.g. 400 becomes 480
    						// ms.
    						if (mPercent > 90) {
    							interval = interval*12/10;
    						}

							// Carries arg1 and arg2 forward so every tick uses the same pivot and
							// base.
							m = mHandler.obtainMessage(MSG_SEND_PERCENT, msg.arg1, msg.arg2, null);
                            mHandler.sendMessageDelayed(m, interval);					
    					}
    				} else if (mPercent >= 100 && msg.arg2 < 0) {
    					mPercent = 100;
                		mUpgradeStatus = STATUS_SENT;	
    					mProgressBar.setProgress(mPercent);							
    					mPercentView.setText(String.format("%d", mPercent)+"%");
                	}
                   
                }			
				break;
			case MSG_UPGRADE_PERCENT: {
				mHandler.removeMessages(MSG_UPGRADE_PERCENT);
				mHandler.removeMessages(MSG_TIMEOUT);
				// Each install tick pushes the inactivity timeout back another 100 s.
				mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT);
				
				// The bar itself counts install ticks; mPercent is not used for them.
				int progress = mProgressBar.getProgress();
				if (mCurVersion <= UpdateManager.OLD_VERSION) {							
					if (progress < 99) {
						{
		                	mUpgradeStatus = STATUS_UPGRADING;
		                	// First tick on the older path swaps the spinner for the bar.
		                	if (progress == 0) {
								mNoteView.setVisibility(View.VISIBLE);
								mPercentView.setVisibility(View.VISIBLE);	
								mProgressBar.setVisibility(View.VISIBLE);	
								mProgressWait.setVisibility(View.GONE);					
								mChangeLogView.setTextColor(Color.RED);
								mPercent = 0;
								mIsVisProgress = true;
							}
							progress++;			
							if (mIsVisProgress) {
	            				mProgressBar.setProgress(progress);							
	    						mPercentView.setText(String.format("%d", progress)+"%");				
	            			}
							// progress / 45 is 1 from 85 to 89 and 2 from 90, so the interval
							// compounds: 1,000 ms becomes 1,100 at 85 and 1,210 at 86, then grows
							// by a fifth per tick from 90.
							if (progress >= 85) {
								mProgressInterval = mProgressInterval * (10+progress/45) / 10;
							}
	       					mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT, mProgressInterval); 			
		                }			
					} else if (progress == 99) {						
						// At 99 the install is taken as done; a USB camera stops ticking here and
						// waits for the broadcasts.
						mUpgradeStatus = STATUS_UPGRADED;
	            		
	                	if (!mIsUSBCamera) {
	                		if (mIsVisProgress) {
	                			// Draws 100 and re-checks in 5 s, when the tick reads 100 and
	                			// declares success; if the bar is not being drawn it stays at 99
	                			// and this branch repeats every 5 s.
	                			progress ++;

	                			mChangeLogView.setText(R.string.msg_update_successed);
								mNoteView.setText(R.string.msg_update_reboot);
								mChangeLogView.invalidate();
                            	mNoteView.invalidate();
                            	mIsVisProgress = false;
                            		
	                			mProgressBar.setProgress(progress);							
	            				mPercentView.setText(String.format("%d", progress)+"%");				            			
	                		}		  
	                		mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT, 5000);         		
	            		} 
					} else if (progress >= 100 && !mIsUSBCamera) {
                    	mUpgradeStatus = STATUS_SUCCESS;
                    	mHandler.removeMessages(MSG_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
                    }
				} else {
					// Drops any duplicate tick before deciding whether to post one.
					mHandler.removeMessages(MSG_UPGRADE_PERCENT);
					if (progress < 99) {						
						mUpgradeStatus = STATUS_UPGRADING;
	                	// Matches only the message posted by MSG_SEND_FINISH, so the spinner gives
	                	// way to the bar once.
	                	if (progress == 0 && msg.arg1 == 0 && msg.arg2 == -1) {
	                		mIsVisProgress = true;
							mNoteView.setVisibility(View.VISIBLE);
							mPercentView.setVisibility(View.VISIBLE);	
							mProgressBar.setVisibility(View.VISIBLE);	
							mProgressWait.setVisibility(View.GONE);					
							mChangeLogView.setTextColor(Color.RED);
						}
						progress++;			
						if (mIsVisProgress) {
            				mProgressBar.setProgress(progress);							
    						mPercentView.setText(String.format("%d", progress)+"%");				
            			}
						if (progress >= 85) {
							mProgressInterval = mProgressInterval * (10+progress/45) / 10;
						}
       					// Nothing is posted at 99, so this path waits for a device report or the
       					// timeout to end.
       					mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT, mProgressInterval);
					}
				}  
				
				break;
			}
			case MSG_UPGRADE_USB: {
				// Not used below.
				int result = msg.arg1;
	        	Bundle data = msg.getData();
	        	byte []ret = data.getByteArray("payload");
	        	// A payload under two bytes carries no command and is dropped.
	        	if (ret.length < 2) {
	        		return;
	        	}
	        	// The TCP thread fills the first 8 of 10 payload bytes, so the command comes from
	        	// frame bytes 12 onward and the progress at offset 4 from bytes 16 onward.
	        	int command = Util.bytes2Int(ret, 0);
	        	switch(command) {
				case 1: //开始升级
				    // Stops simulated ticks while the device reports for itself.
				    mHandler.removeMessages(MSG_UPGRADE_PERCENT);
				    mNoteView.setVisibility(View.VISIBLE);
                    mPercentView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressWait.setVisibility(View.GONE);
                    mChangeLogView.setTextColor(Color.RED);
                    mPercent = 0;
                    mUpgradeStatus = STATUS_UPGRADING;
				    break;
				case 2: { //升级进度
					mUpgradeStatus = STATUS_UPGRADING;				
					int progress = Util.bytes2Int(ret, 4);					
					// Once the bar shows with nonzero mPercent, every report but 100 is skipped
					// and local ticks move the bar. E.g. a first report of 40 draws max(bar, 1), a
					// later 60 is skipped, and 100 draws max(100, bar) = 100.
					boolean reupgrade = mProgressBar.getVisibility() == View.VISIBLE && mPercent != 0 && progress != 100;
					
					if (reupgrade) {
						break;
					}

					mNoteView.setVisibility(View.VISIBLE);
                    mPercentView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressWait.setVisibility(View.GONE);	
                                    
					if (mPercent == 0) {
						mPercent = Math.max(mProgressBar.getProgress(), 1);
					} else {
						mPercent = Math.max(progress, mProgressBar.getProgress());
					}
					
					mProgressBar.setProgress(mPercent);							
					mPercentView.setText(String.format("%d", mPercent)+"%");		
					
					mChangeLogView.invalidate();
					mPercentView.invalidate();
					
					mHandler.removeMessages(MSG_UPGRADE_PERCENT);
					// Restarts the simulated tick from the drawn value so the bar keeps creeping
					// between reports.
					mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT, mProgressInterval);
					mIsVisProgress = true;
					
					if (progress == 100) {	
						mUpgradeStatus = STATUS_UPGRADED;
	                	mHandler.removeMessages(MSG_TIMEOUT);
	                	mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT);
	                	mChangeLogView.setText(R.string.msg_update_successed);
						mNoteView.setText(R.string.msg_update_reboot);
						
	                	if (!mWaitRebootDialog.isShowing()) {
	            			mWaitRebootDialog.show();
	            		}
	                	
	                	if(!mIsUSBCamera) {
	                		mHandler.removeMessages(MSG_REBOOT_TIMEOUT);
	                        // A network camera sends no reboot signal here, so after 15 s
	                        // MSG_REBOOT_TIMEOUT declares success.
	                        mHandler.sendEmptyMessageDelayed(MSG_REBOOT_TIMEOUT, 15000);
	                	}                	
	                }
				}
					break;
				case 3: //升级成功
					mUpgradeStatus = STATUS_UPGRADED;
					mHandler.removeMessages(MSG_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT);
					mChangeLogView.setText(R.string.msg_update_successed);
					mChangeLogView.invalidate();
					mNoteView.setText(R.string.msg_update_reboot);
					mNoteView.invalidate();
					
					if (!mIsUSBCamera) {
						mHandler.removeMessages(MSG_REBOOT_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_REBOOT_TIMEOUT, 15000);
					}
					
					if (!mWaitRebootDialog.isShowing()) {
						mWaitRebootDialog.show();
					}
					mIsVisProgress = false;
					break;
				case 4: //升级失败
					mUpgradeStatus = STATUS_FAILED;
					mHandler.removeMessages(MSG_TIMEOUT);
					
					mProgressWait.setVisibility(View.GONE);	
					mIsVisProgress = false;					
					mNoteView.setText(R.string.msg_update_fail);
					mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
					break;
				}								
			}
				break;
			case MSG_TIMEOUT:
				// Reached after 100 s with no progress re-arming it; the close follows 1.2 s later
				// so the failure text can be read.
				mUpgradeStatus = STATUS_FAILED;
				mNoteView.setText(R.string.msg_update_fail);
				mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
				break;
			case MSG_REBOOT_TIMEOUT:
				if (mWaitRebootDialog.isShowing()) {
					mWaitRebootDialog.dismiss();
				}
				mUpgradeStatus = STATUS_SUCCESS;
            	mNoteView.setText(R.string.msg_update_finished);
            	mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
				break;
			case MSG_CLOSE_DLG:
				// Last step of every outcome; onDestroy then stops the upgrade and closes the
				// server socket.
				finish();
				break;
			}
		}
	};
	
	/**
	 * Starts a thread that accepts one connection at a time on port 8722 and forwards recognised
	 * frames to UpdateManager's upgrade handler.
	 */
	public void createUpgradeTCPServer() {	
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int SERV_PORT = 8722;
				Socket socket = null;

				try {
		              byte[] totalBuf = new byte[1024];
		              int totalBufLen = 0;
		              byte[] receiveBuf = new byte[20];
		              
		              // Kept in the field so onDestroy can close it, which makes a blocked accept
		              // throw and ends the thread through the catch.
		              mServerSocket = new ServerSocket(SERV_PORT);

		              // The status is checked only between connections, so an open connection
		              // holds the thread until the peer closes it.
		              while (mUpgradeStatus != STATUS_FAILED && mUpgradeStatus != STATUS_SUCCESS) {
		                  //获取连接到上位机的客户端socket
		              	socket = mServerSocket.accept();
		              	
		                  //客户端地址
		                  SocketAddress remoteAddr = socket.getRemoteSocketAddress();     
		                  InputStream  in = socket.getInputStream();
		                  OutputStream out = socket.getOutputStream();
		                      
		                  Arrays.fill(receiveBuf, (byte)0);
		          
		                  int bytes;
		                  // Up to 20 bytes are appended per read; the loop below consumes whole
		                  // frames, leaving only a partial frame between reads.
		                  while ((bytes=in.read(receiveBuf)) != -1) {
		                  	System.arraycopy(receiveBuf, 0, totalBuf, totalBufLen, bytes);
		                  	totalBufLen += bytes;

		                  	// A frame is 20 bytes starting with a fixed five-byte header.
		                  	while (totalBufLen >= 20) {
		                  		if (!(((totalBuf[0]&0xff) == 0xac) && ((totalBuf[1]&0xff) == 0xbd) && 
		                  			((totalBuf[2]&0xff) == 0x83) && ((totalBuf[3]&0xff) == 0x03) && ((totalBuf[4]&0xff) == 0x00))) {
		                  			// Not at a header: drop one byte and look again.
		                  			totalBufLen -= 1;
		                  			// Shifts the rest down one byte; repeated, this skips stray
		                  			// bytes until a header lines up.
		                  			System.arraycopy(totalBuf, 1, totalBuf, 0, totalBufLen);
		                  			continue;
		                  		}
		                  		// Looked up per frame, so frames are forwarded only while
		                  		// UpdateManager holds a handler.
		                  		Handler handle = UpdateManager.instance().getUpgradeHandler();
		                  		if (handle != null) {
		                  			// Only frames with this type byte are forwarded; other
		                  			// header-matched frames are consumed without effect.
		                  			if (totalBuf[5] == 0x50) {
			                  			Message msg = new Message();
			                  			msg.what = MSG_UPGRADE_USB;
			                  			msg.arg1 = 0x50;
			                  			Bundle data = new Bundle();
			                  			
			                  			byte[] payload = new byte[10];
			                  			// Frame bytes 12 to 19 become payload bytes 0 to 7; the
			                  			// last two payload bytes stay zero.
			                  			System.arraycopy(totalBuf, 12, payload, 0, 8);
			                  			
			                  			data.putByteArray("payload", payload);
			                  			msg.setData(data);
			                  			handle.sendMessage(msg);
			                  		}
			                  	}
		                  		
		                  		byte[] tempBuf = new byte[1024];
		  		                // Drops the consumed frame and keeps the rest at the front: 45
		  		                // buffered bytes leave 25 after one frame and 5 after two, which
		  		                // wait for the next read.
		  		                totalBufLen -= 20;
		  		                System.arraycopy(totalBuf, 20, tempBuf, 0, totalBufLen);
		  		                Arrays.fill(totalBuf, (byte)0);
		  		                System.arraycopy(tempBuf, 0, totalBuf, 0, totalBufLen);
		                  	}
		                  }
		              	
		              	// Ends this connection only; the loop then waits for the next.
		              	in.close();
		            	socket.close();
		              }
				} catch (Exception e) {
					KLog.d(TAG, "TCP Server error!");
					System.err.println("* err" + e);
					
					// Any error, including the server socket closed by onDestroy, marks the
					// upgrade failed.
					mUpgradeStatus = STATUS_FAILED;
					
					// Views may be changed only on the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mProgressWait.setVisibility(View.GONE);	
							mIsVisProgress = false;
							mNoteView.setText(R.string.msg_update_fail);
						}
					});
					
					// Handler posting works from any thread, so the close can be scheduled
					// directly.
					mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
				} finally {
					try {
						// Closing the server socket frees port 8722 for a later upgrade.
						if (socket != null) socket.close();
						if (mServerSocket != null) mServerSocket.close();
					} catch (IOException e) {
					}
				}
			}					
		}).start();			
	}
}
