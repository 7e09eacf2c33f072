/*
 * Settings screen for the connected camera. It stores a recording resolution and an audio flag in
 * the default SharedPreferences, opens a Wi-Fi list, changes the camera hotspot password over
 * RemoteCameraConnectManager's WebSocket link, and shows device details that the manager caches.
 * Five quick taps on the serial-number row open a developer authorization dialog. That dialog
 * sends a name and key either by HTTP POST from a worker thread (USB camera) or over the WebSocket
 * (other cameras). Replies reach the views through mHandler messages or posts; the handler was
 * created on the activity's thread. A timeout message is armed while the progress dialog runs and
 * is removed when a reply arrives or the dialog is dismissed.
 */
package com.zentatia.vpai.camera;

import com.zentatia.vpai.Config;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.vpai.R;
import com.zentatia.vpai.VpaiWebSocketClient;
import com.zentatia.vpai.app.BaseActivity;
import com.zentatia.vpai.update.DeviceInfo;
import com.socks.library.KLog;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
	private static final String TAG = "VPAI_SettingActivity";
	private TextView mTxtResolution;

	private Dialog mResolutionDialog;
	private ToggleButton mAudioSwitch;
	/**
	 * Preference keys and the two resolution values offered in the dialog; when nothing is saved,
	 * 1920x960 is the resolution shown and checked.
	 */
	public static final String CAMERA_AUDIO_FLAG = "CAMERA_AUDIO_FLAG";
	public static final String CAMERA_RESOLUTION = "CAMERA_RESOLUTION";
	public static final String CAMERA_RESOLUTION_2048X1024 = "2048x1024";
	public static final String CAMERA_RESOLUTION_1920X960 = "1920x960";

	private ResolutionListAdapter mResolutionListAdapter;

	private TextView mCameraInternetEnabledView;
	private View mCameraSettingView;
	private View mConfigHotspotPasswdView;
	private EditText mHotspotPasswdEdit;
	/**
	 * True while the hotspot password field shows plain text; it is reset to false each time the
	 * password panel is opened.
	 */
	private boolean mPasswdVisible = false;
	private TextView mHotspotPasswdSwitchView;
	private TextView mHotspotPasswdTips;

	/**
	 * Set in onDestroy so that device-info replies arriving after the screen closed do not write
	 * to its views.
	 */
	private boolean mIsDestroy = false;
	private AlertDialog mDialogManufactory;
	private ProgressDialog mDialogAuthorize;
	private Toast mAuthorizeToast;
	/**
	 * Counts taps on the serial-number row. MSG_CLICK_STEPS resets it one second after the last
	 * tap, and it is also reset on the fifth tap.
	 */
	private int mClickCount = 0;
	private TextView deviceTypeView;
	private TextView deviceSerialNoView;
	private RelativeLayout deviceSerialNoLayout;
	private TextView deviceVersionView;
	private TextView deviceSDCapacityView;

	/**
	 * Message codes handled by mHandler below; the authorization flow uses them to update and
	 * close mDialogAuthorize from the main thread.
	 */
	private final int MSG_AUTHORIZE_RESPONSE = 100;
	private final int MSG_AUTHORIZE_TIMEOUT = 101;
	private final int MSG_AUTHORIZE_INFO = 102;
	private final int MSG_PROGRESSDIALOG_DISMISS = 103;
	private final int MSG_CLICK_STEPS = 104;
	private final String KEY_AUTHORIZE_NAME = "authorize_name";
	private final String KEY_AUTHORIZE_CODE = "authorize_code";

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so every
	 * case below runs on the main thread and may touch views.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted by the USB authorization thread after an HTTP 200 reply; the bundle carries
			// the manufacturer name and the raw response body.
			case MSG_AUTHORIZE_RESPONSE: {
				Bundle b = msg.getData();
				if (b != null) {
					String manufactory = b.getString("manufactory");
					String data = b.getString("data");
					authorizeResult(manufactory, data);
				}
				break;
			}
			case MSG_AUTHORIZE_TIMEOUT: {
				// Shows the timeout text, then closes the progress dialog 1.2 s later; the dismiss
				// listener also clears any timeout still queued.
				mDialogAuthorize.setMessage(getString(R.string.authorize_timeout));
				mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
				break;
			}
			case MSG_AUTHORIZE_INFO: {
				// Drops any older queued info messages so that only the newest tip is shown.
				removeMessages(MSG_AUTHORIZE_INFO);
				if (mDialogAuthorize != null) {
					Bundle b = msg.getData();
					if (b != null) {
						String text = b.getString("text");
						// The tip is passed through Html.fromHtml, so any markup in a
						// server-supplied servmsg is rendered rather than shown raw.
						mDialogAuthorize.setMessage(Html.fromHtml(text));
					}
				}
				break;
			}
			case MSG_PROGRESSDIALOG_DISMISS: {
				if (mDialogAuthorize != null) mDialogAuthorize.dismiss();
			    break;
			}
			case MSG_CLICK_STEPS: {
				// One second has passed since the last tap, so the five-tap sequence starts over.
				mClickCount = 0;
				break;
			}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// The action bar may be absent depending on theme; when present it gets the back-style
		// title with the back drawable as the up indicator.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
			setActionBarMidtitleAndUpIndicator(getString(R.string.camera_setting), R.drawable.back);
		}

		initView();
	}

	/**
	 * 界面初始化
	 */
	private void initView() {
		// Wires every control on the screen; saved values are read once here from the default
		// SharedPreferences.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);

		mCameraSettingView = findViewById(R.id.camera_setting_view);
		mConfigHotspotPasswdView = findViewById(R.id.config_hotpot_passwd_view);

		mCameraInternetEnabledView = (TextView) findViewById(R.id.camera_internet_enabled);

		mHotspotPasswdTips = (TextView) findViewById(R.id.update_hotpot_passwd_tips);
		mHotspotPasswdEdit = (EditText) findViewById(R.id.hotpot_passwd_edittext);
		mHotspotPasswdSwitchView = (TextView) findViewById(R.id.show_hidden_passwd_view);
		mHotspotPasswdSwitchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Flips between masked and plain text. The label names the action the next tap
				// will perform, so it shows "hidden" while the text is visible.
				if (mPasswdVisible) {
					mHotspotPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
					mHotspotPasswdSwitchView.setText(getString(R.string.show_passwd_character));
				} else {
					mHotspotPasswdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					mHotspotPasswdSwitchView.setText(getString(R.string.hidden_passwd_character));
				}
				mPasswdVisible = !mPasswdVisible;
				mHotspotPasswdEdit.postInvalidate();
			}
		});
		// The resolution list is built in code and used as the content of mResolutionDialog below.
		ListView listView = new ListView(this);
		listView.setDividerHeight(1);
		listView.setDivider(getResources().getDrawable(R.drawable.white));

		ArrayList<String> listData = new ArrayList<String>();
		listData.add(CAMERA_RESOLUTION_2048X1024);
		listData.add(CAMERA_RESOLUTION_1920X960);

		// The adapter starts with the saved resolution as checked, so the dialog and
		// mTxtResolution agree on first display.
		mResolutionListAdapter = new ResolutionListAdapter(listData, this,
				sp.getString(CAMERA_RESOLUTION, CAMERA_RESOLUTION_1920X960));
		listView.setAdapter(mResolutionListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Marks the tapped row, updates the label, saves the choice with a synchronous
				// commit, and closes the dialog.
				String item = (String) mResolutionListAdapter.getItem(position);
				mResolutionListAdapter.setCurrent(item);

				mTxtResolution.setText(item);

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor ed = sp.edit();
				ed.putString(CAMERA_RESOLUTION, item);
				ed.commit();

				mResolutionDialog.dismiss();
			}

		});

		mTxtResolution = (TextView) findViewById(R.id.txt_resolution);
		mTxtResolution.setText(sp.getString(CAMERA_RESOLUTION, CAMERA_RESOLUTION_1920X960));

		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		builder.setTitle(R.string.video_resolution);
		builder.setView(listView);
		mResolutionDialog = builder.create();

		findViewById(R.id.view_resolution).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// For a USB camera the resolution cannot be changed while recording; the cast
				// assumes the manager's control view is a CameraControlView.
				if (RemoteCameraConnectManager.instance().isUsbCamera()) {
					CameraControlView cameraControl = (CameraControlView) RemoteCameraConnectManager.instance()
							.getCameraControlView();
					if (cameraControl.isRecording()) {
						Toast.makeText(SettingActivity.this, getString(R.string.recording_resolution_tip),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				// The isShowing check keeps a repeated tap from calling show on a dialog that is
				// already visible.
				if (!mResolutionDialog.isShowing()) {
					mResolutionDialog.show();
				}
			}
		});

		mAudioSwitch = (ToggleButton) findViewById(R.id.swith_audio);

		// Audio recording defaults to off when the flag was never saved.
		boolean enableAudio = sp.getBoolean(CAMERA_AUDIO_FLAG, false);
		if (enableAudio) mAudioSwitch.setToggleOn();
		else mAudioSwitch.setToggleOff();

		mAudioSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
			@Override
			public void onToggle(boolean on) {
				// USB cameras only get a toast here and the saved flag is left as it was; for
				// other cameras the new toggle state is committed.
				if (RemoteCameraConnectManager.instance().isUsbCamera()) {
					Toast.makeText(getApplicationContext(), getString(R.string.not_support_function),
							Toast.LENGTH_SHORT).show();
				} else {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor ed = sp.edit();
					if (on) ed.putBoolean(CAMERA_AUDIO_FLAG, true);
					else ed.putBoolean(CAMERA_AUDIO_FLAG, false);
					ed.commit();
				}
			}
		});

		findViewById(R.id.config_camera_internet_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// USB cameras cannot join a network, so the Wi-Fi list is opened only for other
				// cameras.
				if (RemoteCameraConnectManager.instance().isUsbCamera()) {
					Toast.makeText(getApplicationContext(), getString(R.string.not_support_function),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(SettingActivity.this, WiFiListActivity.class);
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.config_hotpot_passwd_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (RemoteCameraConnectManager.instance().isUsbCamera()) {
					Toast.makeText(getApplicationContext(), getString(R.string.not_support_function),
							Toast.LENGTH_SHORT).show();
				} else {
					// The password panel opens only when the phone is on Wi-Fi and the upper-cased
					// SSID contains the fixed camera marker. The SSID may be wrapped in quotes,
					// and contains still matches in that case.
					if (isWifiNetworkConnected()) {
						String curWifiSsid = getConnectedWifiSsid();
						KLog.d(TAG, "curWifiSsid: " + curWifiSsid + ", upper: " + curWifiSsid.toUpperCase());
						if (!curWifiSsid.toUpperCase().contains("720VPAI")) {
							Toast.makeText(SettingActivity.this, getString(R.string.err_not_open_camera_wifi),
									Toast.LENGTH_SHORT).show();
						} else {
							// The panel slides in while the settings view slides out. The
							// one-argument title overload switches the action bar to the
							// cancel-style title without an up arrow.
							mConfigHotspotPasswdView.setAnimation(AnimationUtils.loadAnimation(SettingActivity.this,
									R.anim.view_enter));
							mCameraSettingView.startAnimation(AnimationUtils.loadAnimation(SettingActivity.this,
									R.anim.view_exit));
							mConfigHotspotPasswdView.setVisibility(View.VISIBLE);

							setActionBarMidtitleAndUpIndicator(getString(R.string.hotpot_passwd));
							mHotspotPasswdTips.setText(getString(R.string.update_hotpot_passwd_tips,
									getConnectedWifiSsid()));
							// Each opening starts with an empty, masked field so that an earlier
							// entry or visibility state does not carry over.
							mHotspotPasswdEdit.setText("");
							mHotspotPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
							mHotspotPasswdSwitchView.setText(getString(R.string.show_passwd_character));
							mPasswdVisible = false;
							mHotspotPasswdEdit.postInvalidate();
						}
					} else {
						Toast.makeText(SettingActivity.this, getString(R.string.err_wifi_not_available),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		deviceTypeView = (TextView) findViewById(R.id.device_type);
		deviceSerialNoView = (TextView) findViewById(R.id.device_serialno);
		
		deviceSerialNoLayout = (RelativeLayout) findViewById(R.id.device_serialno_layout);
		// Hidden gesture. Each tap re-arms a one-second reset, so five taps each less than a
		// second apart open authorizationDialog. Taps one to four show 4, 3, 2 and 1 remaining.
		deviceSerialNoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAuthorizeToast == null) {
					// A single Toast is created lazily and reused, so fast taps update one toast
					// instead of stacking several.
					mAuthorizeToast = Toast.makeText(SettingActivity.this, getString(R.string.authorize_steps,5),
							Toast.LENGTH_SHORT);
				}
				mHandler.removeMessages(MSG_CLICK_STEPS);
				mHandler.sendEmptyMessageDelayed(MSG_CLICK_STEPS, 1000);
				mClickCount++;
				if (mClickCount >= 5) {
					mClickCount = 0;
					authorizationDialog();
					mAuthorizeToast.cancel();
				} else if (mClickCount >= 1) {
					// The countdown toast is suppressed while the authorization dialog is already
					// on screen.
					if (mDialogManufactory == null || !mDialogManufactory.isShowing()) {
						mAuthorizeToast.setText(getString(R.string.authorize_steps, 5 - mClickCount));
						mAuthorizeToast.show();
					}
				}
			}
		});

		deviceVersionView = (TextView) findViewById(R.id.device_version);
		deviceSDCapacityView = (TextView) findViewById(R.id.device_sdcard_capacity);

		if (RemoteCameraConnectManager.instance().isUsbCamera()) {
			deviceSDCapacityView.setVisibility(View.GONE);
		}

		if (RemoteCameraConnectManager.instance() != null) {

			// Uses the manager's cached device info when it has some. Otherwise it requests the
			// info, lets onDevicesInfo store the reply, and posts showDeviceInfo to the main
			// thread.
			DeviceInfo devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
			if (devinfo != null) {
				showDeviceInfo(devinfo);
			} else {
				RemoteCameraConnectManager.instance().getDeviceInfo(
						new VpaiWebSocketClient.VPaiWebSocketResult() {
							public void onMessageResult(String json) {
								RemoteCameraConnectManager.instance().onDevicesInfo(json);
								final DeviceInfo devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
								mHandler.post(new Runnable() {
									public void run() {
										showDeviceInfo(devinfo);
									}
								});
							}
						}
				);
			}
		}

		// The checks run in this order: USB camera, then phone not on Wi-Fi, then camera web
		// server not connected, then empty password, then fewer than 8 characters after trimming.
		// For example "  abc1234 " trims to 7 characters and is rejected.
		findViewById(R.id.update_hotpot_passwd_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (RemoteCameraConnectManager.instance().isUsbCamera()) {
					Toast.makeText(getApplicationContext(), getString(R.string.not_support_function),
							Toast.LENGTH_SHORT).show();
				} else {
					if (!isWifiNetworkConnected()) {
						Toast.makeText(SettingActivity.this, getString(R.string.err_wifi_not_available),
								Toast.LENGTH_SHORT).show();
					} else if (RemoteCameraConnectManager.instance().isConnectWebServer()) {
						String passwd = mHotspotPasswdEdit.getText().toString().trim();
						if (passwd.isEmpty()) {
							Toast.makeText(SettingActivity.this, getString(R.string.input_passwd), Toast.LENGTH_SHORT)
									.show();
						} else if (passwd.length() < 8) {
							Toast.makeText(SettingActivity.this, getString(R.string.err_invalid_passwd_length),
									Toast.LENGTH_SHORT).show();
						} else {
							RemoteCameraConnectManager.instance().setWifiApInfo(passwd,
									new VpaiWebSocketClient.VPaiWebSocketResult() {
										@Override
										public void onMessageResult(final String json) {

											KLog.d(TAG,
													"setWifiApInfo onMessageResult: " + json);

											final String fjson = json;

											mHandler.post(new Runnable() {
												@Override
												public void run() {
													// The reply is parsed on the main thread. ret 0
													// reports success, opens the system Wi-Fi settings
													// and finishes this screen; any other ret, or
													// unparsable JSON, shows the failure toast.
													try {
														JSONObject j = new JSONObject(fjson);
														int ret = j.getInt("ret");
														if (ret != 0) {
															Toast.makeText(SettingActivity.this,
																	getString(R.string.err_update_camera_wifi_passwd),
																	Toast.LENGTH_SHORT).show();
														} else {
															Toast.makeText(SettingActivity.this,
																	getString(R.string.ok_update_camera_wifi_passwd),
																	Toast.LENGTH_SHORT).show();
															startActivityForResult(
																	new Intent("android.settings.WIFI_SETTINGS"), 1);
															finish();
														}
													} catch (JSONException jsone) {
														jsone.printStackTrace();
														Toast.makeText(SettingActivity.this,
																getString(R.string.err_update_camera_wifi_passwd),
																Toast.LENGTH_SHORT).show();
													} catch (Exception e) {
														KLog.d(TAG, "setWifiApInfo Exception:"
																+ e.getMessage());
													}
												}
											});

										}
									});
						}
					} else {
						Toast.makeText(SettingActivity.this, getString(R.string.error_not_connect_camera),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// USB cameras have no network, audio or SD-card settings, so those sections are hidden.
		if (RemoteCameraConnectManager.instance().isUsbCamera()) {
			findViewById(R.id.camera_network_view).setVisibility(View.GONE);
			findViewById(R.id.audio_switch_view).setVisibility(View.GONE);
			findViewById(R.id.camera_sdcard_view).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes from the cached device info on every resume; a null value clears the fields.
		if (RemoteCameraConnectManager.instance() != null) {
			DeviceInfo devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
			showDeviceInfo(devinfo);
		}
	}

	@Override
	protected void onDestroy() {
		// Flag is set before super so that callbacks checking it see the screen as gone.
		mIsDestroy = true;
		super.onDestroy();
	}

	/**
	 * Row view lookups cached in the row's tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView mResolution;
		CheckBox mCheck;
	}

	/**
	 * Lists resolution strings and checks the row whose text equals mCurrent; the comparison is by
	 * string value, so only values present in the list can appear checked.
	 */
	class ResolutionListAdapter extends BaseAdapter {
		private List<String> mList;
		private Context mContext;
		private String mCurrent;
		private LayoutInflater mInflater;

		ResolutionListAdapter(List<String> list, Context context, String current) {
			mList = list;
			mContext = context;
			mCurrent = current;
			mInflater = LayoutInflater.from(mContext);
		}

		/**
		 * 设置当前选中项
		 * 
		 * @param current
		 */
		public void setCurrent(String current) {
			// notifyDataSetChanged redraws the rows so the checkmark moves to the new item.
			mCurrent = current;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = (String) mList.get(position);

			// Rows are recycled. The holder is created only when the recycled view has none, and
			// then it is stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.camera_resolution_item, null);
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();
			if (vh == null) {
				vh = new ViewHolder();
				vh.mResolution = (TextView) convertView.findViewById(R.id.txt_resolution);
				vh.mCheck = (CheckBox) convertView.findViewById(R.id.checkbox);
				convertView.setTag(vh);
			}
			vh.mResolution.setText(item);
			// With mCurrent "1920x960", only the second row is checked.
			vh.mCheck.setChecked(item.equals(mCurrent));

			return convertView;
		}
	}

	/**
	 * Back-style action bar. It shows the up arrow, sets the given drawable as its indicator only
	 * on API 18+ where that setter exists, uses the "back" string as the bar title, and centers a
	 * white custom title view.
	 */
	private void setActionBarMidtitleAndUpIndicator(String title, int upRes) {
		ActionBar bar = getActionBar();

		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				bar.setHomeAsUpIndicator(upRes);
			}
			bar.setTitle(R.string.back);
			bar.setDisplayShowTitleEnabled(true);
			bar.setDisplayShowHomeEnabled(false);

			TextView textview = new TextView(this);
			textview.setText(title);
			textview.setTextColor(Color.WHITE);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
			bar.setCustomView(textview, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			bar.setDisplayShowCustomEnabled(true);
		}
	}

	/**
	 * Cancel-style action bar used while the hotspot password panel is open. It has no up arrow
	 * and uses the "cancel" string as the bar title, with the same centered custom title.
	 */
	private void setActionBarMidtitleAndUpIndicator(String title) {
		ActionBar bar = getActionBar();

		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(false);

			bar.setTitle(R.string.cancel);
			bar.setDisplayShowTitleEnabled(true);
			bar.setDisplayShowHomeEnabled(false);

			TextView textview = new TextView(this);
			textview.setText(title);
			textview.setTextColor(Color.WHITE);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
			bar.setCustomView(textview, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			bar.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The home button goes through onBackPressed so that it closes the password panel first
		// when it is open.
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		// While the password panel is visible, back reverses the slide animations and restores the
		// back-style title instead of leaving the activity.
		if (mConfigHotspotPasswdView.getVisibility() == View.VISIBLE) {
			mConfigHotspotPasswdView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.view_exit));
			mCameraSettingView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_enter));
			mConfigHotspotPasswdView.setVisibility(View.GONE);

			setActionBarMidtitleAndUpIndicator(getString(R.string.camera_setting), R.drawable.back);
		} else {
			super.onBackPressed();
		}
	}

	public String getConnectedWifiSsid() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Returns the SSID exactly as WifiInfo reports it; callers compare it case-insensitively
		// by substring.
		return wifiInfo.getSSID();
	}

	// 监测wifi网络
	public boolean isWifiNetworkConnected() {
		// True only when the active network is Wi-Fi and in the CONNECTED state; any other network
		// type, or no network, gives false.
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		if (connectivity != null) {
			// 获取网络连接管理的对象
			NetworkInfo info = connectivity.getActiveNetworkInfo();

			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
					&& info.getState() == NetworkInfo.State.CONNECTED) {
				// 判断当前网络是否已经连接
				return true;
			}
		}
		return false;
	}

	private void showDeviceInfo(DeviceInfo devinfo) {
		// Callbacks can arrive after the activity is destroyed; the flag stops them from updating
		// views.
		if (mIsDestroy)
			return;
		if (devinfo != null) {
			String module = "";
			// The model shown is the part before the first underscore. For example "abc_v2" shows
			// "abc"; "_x" has its underscore at index 0, so the whole string is shown.
			if (devinfo.module != null && !devinfo.module.isEmpty()) {
				int pre = devinfo.module.indexOf("_", 0);
				if (pre > 0) {
					module = devinfo.module.substring(0, pre);
				} else {
					module = devinfo.module;
				}
			}

			deviceTypeView.setText(module);
			deviceSerialNoView.setText(devinfo.deviceid + "");
			deviceVersionView.setText(devinfo.version + "");

			// Free space is (sdsize - sdused) divided by 1,000,000 with integer division, followed
			// by "MB". For example 32,000,000,000 minus 12,000,000,000 shows "20000MB".
			String sdcardCap = getString(R.string.sdcard_cap_free_memory, (devinfo.sdsize - devinfo.sdused) / 1000000L
										+ "MB");

			deviceSDCapacityView.setText(sdcardCap);

			// Only the value 1 shows "opened"; every other value shows "closed".
			if (devinfo.stationenabled == 1) mCameraInternetEnabledView.setText(getString(R.string.opened));
			else mCameraInternetEnabledView.setText(getString(R.string.closed));
			mCameraInternetEnabledView.invalidate();

			deviceSDCapacityView.invalidate();
			deviceVersionView.invalidate();
			deviceSerialNoView.invalidate();
			deviceTypeView.invalidate();
		} else {
			// No device info, so every field is cleared instead of keeping stale values.
			deviceTypeView.setText("");
			deviceSerialNoView.setText("");
			deviceVersionView.setText("");
			deviceSDCapacityView.setText("");
			mCameraInternetEnabledView.setText("");
		}
	}

	// 开发商授权
	private void authorizationDialog() {

		// The dialog is shown before its content is added; the layout is attached afterwards with
		// addContentView.
		mDialogManufactory = new AlertDialog.Builder(SettingActivity.this, android.R.style.Theme_DeviceDefault_Dialog)
									.create();
		mDialogManufactory.setCanceledOnTouchOutside(false);
		mDialogManufactory.show();
		View convertView = LayoutInflater.from(SettingActivity.this).inflate(R.layout.manufactory, null);
		final EditText edittext = (EditText) convertView.findViewById(R.id.manufactory_name);
		final EditText editkey = (EditText) convertView.findViewById(R.id.manufactory_key);

		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this);
		// Prefills the last saved name and key; the name defaults to "temp" and the key to empty.
		// The cursor is placed at the end of each.
		String text = sp.getString(KEY_AUTHORIZE_NAME, "temp");
		edittext.setText(text);
		edittext.setSelection(text.length());

		String textKey = sp.getString(KEY_AUTHORIZE_CODE, "");
		editkey.setText(textKey);
		editkey.setSelection(textKey.length());

		Button btnPositive = (Button) convertView.findViewById(R.id.manufactory_set);
		final Button btnCancel = (Button) convertView.findViewById(R.id.manufactory_cancel);
		// Focus starts on Cancel rather than an edit field.
		btnCancel.requestFocus();
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialogManufactory.cancel();
			}
		});

		final String oValue = text;
		final String oValueKey = textKey;
		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A click with either field empty does nothing. The name and key are saved only
				// when they differ from the prefilled values.
				String nValue = edittext.getText().toString();
				String nValueKey = editkey.getText().toString();
				if (nValue.length() == 0 || nValueKey.length() == 0)
					return;
				if (!oValue.equals(nValue.toString()) || !oValueKey.equals(nValueKey.toString())) {
					// value has changed.
					SharedPreferences.Editor ed = sp.edit();
					ed.putString(KEY_AUTHORIZE_NAME, nValue);
					ed.putString(KEY_AUTHORIZE_CODE, nValueKey);
					ed.commit();

				}
				DeviceInfo devinfo = null;
				if (RemoteCameraConnectManager.instance() != null) {
					devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
				}
				KLog.d(TAG, "  >> authorizationDialog, devinfo:" + devinfo);
				// Authorization needs a cached device id, which is sent with the request, and an
				// active network in the CONNECTED state. Otherwise a toast is shown and the dialog
				// stays open.
				if (devinfo == null || devinfo.deviceid == null || devinfo.deviceid.length() == 0) {
					Toast.makeText(SettingActivity.this, R.string.test_authorize_err_deviceinfo, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
				if (netInfo != null) {
					NetworkInfo.State state = netInfo.getState();
					int type = netInfo.getType();

					KLog.d(TAG, "<<< netInfo, type: " + type + ", state: " + state);
					if (state != NetworkInfo.State.CONNECTED) {
						netInfo = null;
					}
				}

				if (netInfo == null) {
					Toast.makeText(SettingActivity.this, R.string.test_authorize_err_network, Toast.LENGTH_SHORT)
							.show();
					return;
				}

				// Only after every check passes does the input dialog close and the request start.
				mDialogManufactory.cancel();
				authorization(nValue, nValueKey);
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mDialogManufactory.addContentView(convertView, lp);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for edit fields added to an
		// AlertDialog outside setView.
		mDialogManufactory.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	/**
	 * Shows the progress dialog with a 15 s timeout, then sends the name and key. USB cameras use
	 * an HTTP POST on a new thread whose reply goes to authorizeResult. Other cameras use a
	 * WebSocket request whose reply is turned into a tip here.
	 */
	private void authorization(final String manufactory, final String key) {
		// The progress dialog is created once and reused. Its dismiss listener removes a pending
		// timeout so that it cannot fire against a later run.
		if (mDialogAuthorize == null) {
			mDialogAuthorize = new ProgressDialog(SettingActivity.this,
					android.R.style.Theme_DeviceDefault_Dialog);
			mDialogAuthorize.setIndeterminate(false);
			mDialogAuthorize.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
				}

			});
			mDialogAuthorize.setCancelable(false);
		}
		mDialogAuthorize.setMessage(getString(R.string.authorize_process));
		mDialogAuthorize.show();
		mHandler.sendEmptyMessageDelayed(MSG_AUTHORIZE_TIMEOUT, 15 * 1000);

		if (RemoteCameraConnectManager.instance().isUsbCamera()) {
			KLog.d(TAG, "  >> authorization of USB Camera");
			new Thread(new Runnable() {
				@Override
				public void run() {
					DeviceInfo devinfo = null;
					if (RemoteCameraConnectManager.instance() != null) {
						devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
					}
					KLog.d(TAG, "  >> authorization manufactory:" + manufactory + ", devinfo:" + devinfo);
					if (devinfo == null) {
						// This thread has no Looper: the message is shown on the main thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(SettingActivity.this, R.string.test_authorize_err_deviceinfo,
										Toast.LENGTH_SHORT).show();
							}
						});
						return;
					} else {
						// The body is the text "devicereg" followed by a JSON-like object with the
						// device's serial, version, model, product and the entered manufacturer
						// and key.
						String uriAPI = Config.serverUrl("http://api.camera-vendor.example/api/");

						HttpPost httpRequest = new HttpPost(uriAPI);
						httpRequest.addHeader("Content-Type", "text/plain; charset=utf-8");
						String entity = String
								.format("devicereg{\"serialnum\":\"%s\", \"manufactor\":\"%s\", \"version\":\"%s\", \"model\":\"%s\", \"product\":\"%s\", \"key\":\"%s\"}",
										devinfo.deviceid, manufactory, devinfo.version, devinfo.module,
										devinfo.product, key);

						try {
							KLog.d(TAG, "authorization  >> httpRequest, serialnum:" + devinfo.deviceid);
							httpRequest.setEntity(new StringEntity(entity,"utf-8"));
							HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
							KLog.d(TAG, "authorization  >> getStatusCode:" + httpResponse.getStatusLine()
									.getStatusCode());

							// 若状态码为200 ok
							if (httpResponse.getStatusLine().getStatusCode() == 200) {
								// 取出响应字符串
								String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
								KLog.d(TAG, "authorization  >> strResult:" + strResult);
								Message m = new Message();
								m.what = MSG_AUTHORIZE_RESPONSE;
								m.getData().putString("manufactory", manufactory);
								m.getData().putString("data", strResult);
								mHandler.sendMessage(m);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		} else {
			KLog.d(TAG, "  >> authorization of Web Camera");
			// WebSocket variant: the camera receives the action, key and manufacturer, and its
			// reply is mapped to a tip.
			JSONObject js1 = new JSONObject();
			try {
				js1.put("action", "devicereg");
				js1.put("key", key);
				js1.put("manufactory", manufactory);
				boolean ok = RemoteCameraConnectManager.instance().requestWebSocket(js1,
						new VpaiWebSocketClient.VPaiWebSocketResult() {
							@Override
							public void onMessageResult(String json1) {
								KLog.d(TAG, ">>> result of authorization:  " + json1);
								mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
								String tip = getString(R.string.test_authorize_err_unknow);
								try {
									JSONObject jsb = new JSONObject(json1);
									// Missing ret or servcode fields read as -1, and -1 falls
									// through to the default cases.
									int ret = jsb.optInt("ret", -1);
									int servcode = jsb.optInt("servcode", -1);

									switch (ret) {
									case 0: {
										switch (servcode) {
										// Success. The tip includes the count when the camera
										// reports one, so {"ret":0,"servcode":0,"count":3} shows
										// the count 3. The device info is then re-read so the
										// screen shows the new state.
										case 0: {
											int count = jsb.optInt("count", -1);
											if (count >= 0) {
												tip = getString(R.string.test_authorize_success_count,
														count);
											} else {
												tip = getString(R.string.test_authorize_success);
											}
											RemoteCameraConnectManager.instance().getDeviceInfo(
													new VpaiWebSocketClient.VPaiWebSocketResult() {
														public void onMessageResult(String json) {
															RemoteCameraConnectManager.instance().onDevicesInfo(
																	json);
															final DeviceInfo devinfo = RemoteCameraConnectManager
																	.instance().getRecDeviceInfo();
															mHandler.post(new Runnable() {
																public void run() {
																	showDeviceInfo(devinfo);
																}
															});
														}
													}
											);
											break;
										}
										case 1: { // duplicate
											tip = getString(R.string.test_authorize_err_duplicate);
											break;
										}
										case 2: { // full
											tip = getString(R.string.test_authorize_err_full);
											break;
										}
										default: {
											// Unknown service codes show the camera's servmsg
											// text; an empty servmsg is replaced by the
											// unknown-error tip below.
											tip = jsb.optString("servmsg");
										}
										}
										break;
									}
									case 2: { // getdeviceinfo failed
										tip = getString(R.string.test_authorize_err_deviceinfo);
										break;
									}
									case 6: { // server error
										tip = getString(R.string.test_authorize_err_server);
										break;
									}
									case 3: { // save register data failed
										tip = getString(R.string.test_authorize_err_saveenv);
										break;
									}
									case 5: { // network error
										tip = getString(R.string.test_authorize_err_network);
										break;
									}
									case 500: { // key invalid
										tip = getString(R.string.test_authorize_err_key);
										break;
									}
									case 7: { // authorized
										tip = getString(R.string.test_authorize_successed);
										break;
									}
									// Unlisted ret values keep the unknown-error tip set before
									// parsing.
									default: {
										break;
									}
									}
									if (tip.length() == 0) {
										tip = getString(R.string.test_authorize_err_unknow);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Shows the tip in the progress dialog and closes it 2 s later; an
								// earlier pending dismiss is removed so the tip stays up the full
								// 2 s.
								mHandler.removeMessages(MSG_AUTHORIZE_INFO);
								final Message m = mHandler.obtainMessage(MSG_AUTHORIZE_INFO);
								m.getData().putString("text", tip);
								m.sendToTarget(); // 显示错误信息提示

								mHandler.removeMessages(MSG_PROGRESSDIALOG_DISMISS);
								mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 2000); // delay
																									// close
																									// ProgressDialog
							}
						});
				// A false return means the request was not sent, so the network error is shown at
				// once and the dialog closes after 1.2 s.
				if (!ok) {
					mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
					mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_network));
					mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Handles the USB HTTP reply on the main thread. It validates the cached device info and the
	 * reply, maps ret to a tip, and for a successful reply forwards the checksum to the camera to
	 * be saved.
	 */
	private void authorizeResult(final String manufactory, String json) {
		try {
			mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
			DeviceInfo devinfo = null;
			if (RemoteCameraConnectManager.instance() != null) {
				devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
			}
			KLog.d(TAG, "authorizeResult  >> authorization manufactory:" + manufactory + ", json:" + json
					+ ", devinfo:" + devinfo);
			// Requires product, model and a device id of at least 10 characters; otherwise it
			// shows the device-info error and closes after 1.2 s.
			if (devinfo == null || devinfo.product == null || devinfo.module == null || devinfo.deviceid == null
					|| devinfo.deviceid.length() < 10) {
				mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_deviceinfo));
				mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
				return;
			}

			JSONObject jsb = new JSONObject(json);
			String f = jsb.optString("f");
			// A reply whose "f" field is not "devicereg" is treated as a network error. optString
			// returns "" for a missing field, which also fails this test.
			if (f == null || !f.equals("devicereg")) {
				mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_network));
				mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
				return;
			}

			String tip = "";
			int ret = jsb.optInt("ret", -1);
			String err = jsb.optString("err");

			final String cksum = jsb.optString("checksum");
			final int count = jsb.optInt("count", -1);

			String str = "";

			str = "strResult:f:" + f + ", ret:" + ret + ", err:" + err + ", checksum:" + cksum + ", count:"
					+ count + "\n";
			KLog.d(TAG, ">>> getTestResult() , strResult=" + str);

			switch (ret) {
			case 0: { // auth OK
				// Success without a checksum cannot be saved on the camera, so it is reported as a
				// server error.
				if (cksum == null || cksum.length() == 0) {
					tip = getString(R.string.test_authorize_err_server);
					break;
				}
				JSONObject js1 = new JSONObject();
				try {
					js1.put("action", "devicereg");
					js1.put("manufactory", manufactory);
					js1.put("checksum", cksum);

					mDialogAuthorize.setMessage(getString(R.string.authorize_save));
					// A second request carries the checksum to the camera under a fresh 20 s
					// timeout; the progress dialog now shows the saving message.
					mHandler.sendEmptyMessageDelayed(MSG_AUTHORIZE_TIMEOUT, 20 * 1000);
					boolean rr = RemoteCameraConnectManager.instance().requestWebSocket(js1, new VpaiWebSocketClient.VPaiWebSocketResult() {
						@Override
						public void onMessageResult(String json1) {
							KLog.d(TAG, ">>> result of save authorization:  " + json1);
							mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
							String tip1;
							try {
								JSONObject jsb1 = new JSONObject(json1);
								// The save succeeds only when the camera echoes action "devicereg"
								// and a "cksum" equal to the server's checksum; any other reply
								// reports a save failure.
								if ("devicereg".equals(jsb1.optString("action"))
										&& cksum.equals(jsb1.optString("cksum"))) {
									if (count >= 0) {
										tip1 = getString(R.string.test_authorize_success_count, count);
									} else {
										tip1 = getString(R.string.test_authorize_success);
									}

									RemoteCameraConnectManager.instance().getDeviceInfo(
											new VpaiWebSocketClient.VPaiWebSocketResult() {
												public void onMessageResult(String json) {
													RemoteCameraConnectManager.instance().onDevicesInfo(
															json);
													final DeviceInfo devinfo = RemoteCameraConnectManager
															.instance().getRecDeviceInfo();
													mHandler.post(new Runnable() {
														public void run() {
															showDeviceInfo(devinfo);
														}
													});
												}
											});
								} else { // save failed
									tip1 = getString(R.string.test_authorize_err_saveenv);
								}
							} catch (Exception e) {
								e.printStackTrace();
								tip1 = getString(R.string.test_authorize_err_unknow);
							}
							mHandler.removeMessages(MSG_AUTHORIZE_INFO);
							final Message m = mHandler.obtainMessage(MSG_AUTHORIZE_INFO);
							m.getData().putString("text", tip1);
							m.sendToTarget(); // 显示错误信息提示
							mHandler.removeMessages(MSG_PROGRESSDIALOG_DISMISS);
							mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 2000); // delay
																								// close
																								// ProgressDialog
						}
					});
					if (!rr) {
						tip = getString(R.string.test_authorize_err_network);
					}
					// Returns early so the tip block at the end does not overwrite the saving
					// message; the WebSocket callback supplies the final tip.
					return;
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				break;
			}
			case 1: {
				// For the "smalleye" model, a duplicate counts as already authorized when the
				// device's devcheck is non-empty, differs from the fixed built-in value, and
				// equals the server checksum. Every other case is reported as a duplicate.
				if ("smalleye".equals(devinfo.module)) {
					String def = "b346a64503eda2e521aa34daa9e2769c40e8b1c8";
					KLog.d(TAG, ">>> mDeviceInfo.devcheck:  " + devinfo.devcheck);
					if (devinfo == null || devinfo.devcheck == null || devinfo.devcheck.length() == 0
							|| def.equals(devinfo.devcheck)) {
						tip = getString(R.string.test_authorize_err_duplicate);
						break;
					} else {
						if (cksum != null && cksum.equals(devinfo.devcheck)) {
							tip = getString(R.string.test_authorize_successed);
							break;
						} else {
							tip = getString(R.string.test_authorize_err_duplicate);
						}
					}
				} else {
					tip = getString(R.string.test_authorize_err_duplicate);
				}
				break;
			}
			case 2: { // full
				tip = getString(R.string.test_authorize_err_full);
				break;
			}
			case 500: { // key invalid
				tip = getString(R.string.test_authorize_err_key);
				break;
			}
			default: {
				// Unlisted ret values show the server's servmsg; an empty one falls back to the
				// unknown-error tip.
				tip = jsb.optString("servmsg");
			}
			}
			if (tip.length() == 0) {
				tip = getString(R.string.test_authorize_err_unknow);
			}
			// Shows the final tip and closes the progress dialog after 4 s, which is longer than
			// the 2 s used for WebSocket replies.
			mHandler.removeMessages(MSG_AUTHORIZE_INFO);
			final Message m = mHandler.obtainMessage(MSG_AUTHORIZE_INFO);
			m.getData().putString("text", tip);
			m.sendToTarget(); // 显示错误信息提示
			mHandler.removeMessages(MSG_PROGRESSDIALOG_DISMISS);
			mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 4000); // delay close ProgressDialog

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
