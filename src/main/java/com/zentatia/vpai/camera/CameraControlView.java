/*
 * Runs the camera page of the app: it finds a camera on the network or over USB, connects to it,
 * shows the live panoramic stream, and drives photo capture and video recording. Discovery results
 * from NetworkListener become MSG_CODE_FOUND_DEVICE on mHandler, which starts the media stream and
 * the control connection. onWebSocketConnected then marks the state CONNECTED and asks for the
 * live-stream status, which decides whether preview is started. Camera callbacks arrive through
 * MyWebSocketListener and hand view work to mHandler or runOnUiThread. For a USB camera the phone
 * records locally with a FlexibleRecorder fed by onVideoDataCallback; otherwise the camera records
 * itself. mConnectStatus, mRecordStatus, mRecorder and mActivate are shared by all these paths,
 * and init must be called before the page is activated.
 */
package com.zentatia.vpai.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.vpai.Config;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.VPaiMainView;
import com.zentatia.vpai.event.EventBean;
import com.zentatia.vpai.event.EventBusHelper;
import com.zentatia.vpai.event.EventFlag;
import com.zentatia.vpai.update.DeviceInfo;
import com.zentatia.vpai.util.DownloadTask;
import com.zentatia.vpai.util.HttpDownloadManager;
import com.zentatia.vpai.util.NetworkListener;
import com.zentatia.vpai.util.OTGSupportPhoneManager;
import com.zentatia.vpai.util.SoundPoolUtil;
import com.zentatia.vpai.util.UMengUtils;
import com.zentatia.vpai.util.Util;
import com.zentatia.vpai.websocket.MediaWebSocketClient;
import com.zentatia.vpai.websocket.MyWebSockeController;
import com.zentatia.vpai.websocket.MyWebSocketListener;
import com.zentatia.vpai.widget.ConnectViewPager;
import com.zentatia.vpai.widget.DisplayModeSwitcher;
import com.zentatia.vpai.widget.DownloadProgressView;
import com.zentatia.vpai.widget.HorizontalImageText;
import com.zentatia.vpai.widget.IPagerView;
import com.socks.library.KLog;
import com.velbevia.TCPProxy;
import com.pelvevan.vpai.VrPlayer.VideoView;
import com.pelvevan.vpai.VrPlayer.WebSocketMediaPlayer;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.RecorderStatusListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraControlView extends IPagerView implements View.OnClickListener,
        MyWebSocketListener, IGestureListener {
    /**
     * Request code for the system Wi-Fi settings screen opened from the connect page;
     * onActivityResult matches it so discovery can resume when the user comes back.
     */
    public static final int REQUEST_CODE_OPEN_WIFI = 1;
   
    /**
     * Milliseconds before MSG_CODE_TIMEOUT switches to the not-connected page. Each place that
     * starts or restarts discovery removes any pending timeout before posting a new one, so only
     * one timeout is ever pending.
     */
    private static final int MESSAGE_TIMEOUT = 20000; // 20 seconds
    /**
     * Period of the self-rescheduling MSG_REFRESH_BATTERY loop, which only re-arms for non-USB
     * cameras.
     */
    private static final int MSG_REFRESH_BATTERY_TIME = 10000; // 10 seconds

    /**
     * What codes for mHandler.handleMessage. Callbacks that may run off the UI thread send these
     * instead of touching views directly.
     */
    public static final int MSG_CODE_ERROR = 1000;
    public static final int MSG_CODE_TIMEOUT = 1001;
    public static final int MSG_CODE_FOUND_DEVICE = 1002;
    public static final int MSG_CODE_START_PREVIEW = 1003;
    public static final int MSG_CODE_STOP_RECORD = 1004;
    public static final int MSG_CODE_START_RECORD = 1005;
    public static final int MSG_CODE_MEDIA_CONNECTED = 1006;
    public static final int MSG_CODE_MEDIA_DISCONNECTED = 1007;
    public static final int MSG_REFRESH_BATTERY = 1008;
    public static final int MSG_CODE_STOP_PREVIEW = 1009;
    public static final int MSG_CHANGE_CAMERA_RESOLUTION = 1010;    
    public static final int MSG_HIDE_PLAYERMODE_VIEW = 1011;
    public static final int MSG_CODE_TAKEPIC_DELAY = 1012;
    public static final int MSG_CODE_TAKING_PICTURE_WORKAROUND = 1013;

    /**
     * Values for mConnectStatus and mRecordStatus; the code only compares them for equality, so
     * their numeric order carries no meaning.
     */
    private static final int PLAYER_STATUS_DISCONNECT = 0;
    private static final int PLAYER_STATUS_CONNECTING = 1;
    private static final int PLAYER_STATUS_CONNECTED = 2;
    private static final int RECORD_STATUS_NOT_START = 0;
    private static final int RECORD_STATUS_STARTING = 1;
    private static final int RECORD_STATUS_STARTED = 2;

    private static final String TAG = "Vpai_CameraControlView";
    /**
     * Captured in onCreateOptionsMenu so setTakePictureBtnVisible can show or hide the countdown
     * item; it stays null until the menu exists, and every reader checks for null first.
     */
    private Menu mMenu;

    /**
     * Control channel taken from the player in onWebSocketConnected and used for every camera
     * command; the command wrappers below do nothing while it is null.
     */
    MyWebSockeController mWebSocketController = null;
    /**
     * True between onActivate and onDeactivate. It gates feeding the player, the download progress
     * popup, connecting on discovery and the delayed take-picture recovery.
     */
    private boolean mActivate = false;
    /**
     * Connection state, one of PLAYER_STATUS_*. Most user actions require PLAYER_STATUS_CONNECTED
     * (see isCameraConnected).
     */
    private int mConnectStatus = PLAYER_STATUS_DISCONNECT;
    private int mPreviewStatus = 0;
    /**
     * RECORD_STATUS_STARTED means a recording is running, either on the camera or locally.
     * Callbacks and handler messages set it back to RECORD_STATUS_NOT_START.
     */
    private int mRecordStatus = RECORD_STATUS_NOT_START;
    /**
     * Set when the user cancels on the connect page; serverNotify then ignores found cameras until
     * the Wi-Fi button is pressed again or a disconnect clears it.
     */
    private boolean mCancelWifiConnection = false;
    private boolean mIsFullScreen = false;
    /**
     * Full-screen state captured on entering VR display mode, so leaving VR goes back to portrait
     * only if the view was not full screen before.
     */
    private boolean mIsFullScreenBeforeVr = false;

    private MainActivity mMainActivity;

    private View mControlview;
    private ConnectViewPager mConnectView;
    private VideoView mCameraView;
    private View mPreviewView;
    private TextView mRecordStatusText;
    private ImageView mBatteryView;
    private View mPlayerModeView;
    private ImageView mFullScreenView;
    /**
     * Index 0 is the projection-mode button that opens mDisplayModeSwitcher; index 1 is the VR
     * toggle.
     */
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[2];
    private HorizontalImageText mInteractiveModeTouchView;
    private HorizontalImageText mInteractiveModeMotionView;
    private DisplayModeSwitcher mDisplayModeSwitcher;
    private DownloadProgressView mDownloadProgressView;

    /**
     * Encoder settings for local recording of a USB camera: 25 fps, 4 * 1048576 = 4194304 bit/s
     * AVC video, and 2-channel 48 kHz AAC audio at 60000 bit/s.
     */
    final private int VIDEO_FPS_CONSTANT = 25;
    final private int VIDEO_BITRATE_CONSTANT = 4 * 1048576; // 4M
    final private String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    final private int AUDIO_CHANNELS = 2;
    final private int AUDIO_SAMPLERATE = 48000;
    final private int AUDIO_BITRATE = 60000;
    final private String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * The temporary file the recorder writes, the output path plus ".tmp"; MSG_CODE_START_RECORD
     * reads its length for the size limit. Set and cleared together with mRecorder.
     */
    private File mRecordingFile = null;
    /**
     * Non-null from the moment toggleRecord or the no-sdcard fallback starts a local recording
     * until this class stops it; toggleRecord and isRecording use this to tell a running local
     * recording.
     */
    private FlexibleRecorder mRecorder = null;
    /**
     * Kept separately from getContext() for toasts and system services; it is the context passed
     * to the constructor.
     */
    final private Context mCxt;

    private ImageView mButtonTakePicture;
    private ImageView mButtonRecord;
    private TextView mTxtTakePictureCountdown;
    private PopupWindow mCountdownPopupWindow;
    /**
     * Seconds left on the self-timer; 0 means no countdown is running. countdown() shows the value
     * and then decrements it.
     */
    private int mCountdownNum;
    private View mViewTakePic;

    /**
     * Resolution string last sent by startPreview. An empty value forces the next startPreview to
     * send the resolution again, which onVideoError relies on.
     */
    private String mOldResolution = "";

    private NetworkListener mNetworkListener;
    private boolean mDeviceDiscoveryInit = false;
    private VPaiMainView mMainView;
    private ProgressDialog mProgressDialog = null;

    /**
     * Padding put back around the record button when it leaves the recording state; setRecordState
     * removes it while recording.
     */
    private int mRecordPadding;
    /**
     * -1 until onBatteryLow has reported, then 1 when the phone battery is low and 0 otherwise.
     * Only 1 blocks local recording.
     */
    private int mBatteryLow = -1;

    /**
     * Debounce for the volume-key shutter: mIsVolumeKeyDown allows one shot per press until
     * onKeyUp, and mKeyDownTime forbids two shots within 200 ms.
     */
    private boolean mIsVolumeKeyDown = false;
    private long mKeyDownTime = 0;
    /**
     * Last whole recording minute at which free space and file size were checked; -1 forces a
     * check on the first tick.
     */
    private int mCheckStorageTime = 0;
    private final LocationManager mLocationManager;
    /**
     * Forwards each fix to the camera through updateLocationInfo; when a provider is enabled its
     * last known fix is sent at once, without waiting for a new one.
     */
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            updateLocationInfo(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            updateLocationInfo(location);
        }
    };

    /**
     * Each constructor assigns mCxt and the final mLocationManager before initView, because
     * initView and the listeners it installs expect both to be set.
     */
    public CameraControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCxt = context;
        mLocationManager = (LocationManager) mCxt.getSystemService(Context.LOCATION_SERVICE);
        initView();
    }

    public CameraControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCxt = context;
        mLocationManager = (LocationManager) mCxt.getSystemService(Context.LOCATION_SERVICE);
        initView();
    }

    public CameraControlView(Context context) {
        super(context);
        mCxt = context;
        mLocationManager = (LocationManager) mCxt.getSystemService(Context.LOCATION_SERVICE);
        initView();
    }

    /**
     * The menu is stored under the view's lock; setTakePictureBtnVisible later toggles its
     * countdown item.
     */
    @Override
    public boolean onCreateOptionsMenu(MenuInflater mi, Menu menu) {
        mi.inflate(R.menu.camera_control_view, menu);
        synchronized (this) {
            mMenu = menu;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.camera_countdown:
                if (isCameraConnected()) {
                    showCountdownMenu(this);
                    handled = true;
                }
                break;
            case R.id.camera_setting:
                if (isCameraConnected()) {
                    Intent setingIntent = new Intent(getContext(), SettingActivity.class);
                    getContext().startActivity(setingIntent);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Any running countdown is stopped first. Each popup button sets mCountdownNum to 5 or 10
     * before calling onClickTakePicture, so the countdown branch is taken instead of an immediate
     * shot.
     */
    private void showCountdownMenu(View anchor) {
        stopCountdown();
        View view = inflate(getContext(), R.layout.menu_countdown, null);
        view.findViewById(R.id.btn_menu_contdown_5).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCountdownNum = 5;
                mButtonTakePicture.setImageResource(R.drawable.btn_takepicture_countdown);
                mCountdownPopupWindow.dismiss();
                onClickTakePicture();
            }
        });

        view.findViewById(R.id.btn_menu_contdown_10).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCountdownNum = 10;
                mButtonTakePicture.setImageResource(R.drawable.btn_takepicture_countdown);
                mCountdownPopupWindow.dismiss();
                onClickTakePicture();
            }
        });

        mCountdownPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mCountdownPopupWindow.setFocusable(true);
        mCountdownPopupWindow.setTouchable(true);
        mCountdownPopupWindow.setOutsideTouchable(true);
        // A background drawable is set, even a fully transparent one, so that touches outside the
        // popup can dismiss it.
        mCountdownPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mCountdownPopupWindow.update();

        // Get the screen's frame size.
        Rect frame = new Rect();
        mMainActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int actionBarHeight = mMainActivity.getActionBar().getHeight();

        // The popup sits in the top-right corner just under the status bar and action bar, for
        // example 48 + 112 = 160 pixels down from the window top.
        mCountdownPopupWindow.showAtLocation(anchor, Gravity.RIGHT | Gravity.TOP, 0,
                statusBarHeight + actionBarHeight);
    }

    /**
     * Dispatch on mCountdownNum: 0 shoots at once, 5 or 10 starts or continues the timer, and any
     * other value stops the countdown without a shot.
     */
    private void onClickTakePicture() {
        if (mCountdownNum == 0) {
            stopCountdown();
            takePicture();
        } else if (mCountdownNum == 5 || mCountdownNum == 10) {
            countdown();
        } else {
            stopCountdown();
        }

    }

    /**
     * Each tick shows the current number and then decrements it. With 5 the user sees 5, 4, 3, 2,
     * 1 one second apart; on the sixth tick the count is 0, so the picture is taken and the timer
     * reset. A lost connection cancels the timer on any tick.
     */
    private void countdown() {
        if (!isCameraConnected()) {
            stopCountdown();
        } else if (mCountdownNum > 0) {
            mButtonTakePicture.setImageResource(R.color.bg_transparent);
            mTxtTakePictureCountdown.setText(String.valueOf(mCountdownNum--));
            // Removing before posting keeps a single pending tick even when countdown() is entered
            // again from a button press.
            mHandler.removeCallbacks(mCountdownWork);
            mHandler.postDelayed(mCountdownWork, 1000);
        } else {
            takePicture();
            stopCountdown();
        }
    }

    /**
     * Returns the shutter to idle: cancels the pending tick, clears the count and text, and
     * restores the normal button image. Deactivation, media disconnect and stop-preview call it
     * too.
     */
    private void stopCountdown() {
        mHandler.removeCallbacks(mCountdownWork);
        mCountdownNum = 0;
        mTxtTakePictureCountdown.setText("");
        mButtonTakePicture.setImageResource(R.drawable.btn_takepicture);
    }

    /**
     * Drives the self-timer: each run calls countdown(), which posts this runnable again one
     * second later while the count is above 0.
     */
    private Runnable mCountdownWork = new Runnable() {

        @Override
        public void run() {
            countdown();
        }
    };

    /**
     * Resumes the player, starts location updates, re-establishes the control connection if
     * needed, then takes the step that fits mConnectStatus.
     */
    @Override
    public void onActivate() {
        UMengUtils.recordPageStart(TAG);
        mCameraView.onResume(mMainActivity);
        Location location = null;
        List<String> list = mLocationManager.getProviders(true);
        String provider = null;

        // GPS is preferred over the network provider; when neither is enabled, no updates are
        // requested and updateLocationInfo gets null and does nothing.
        if (list.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
            location = mLocationManager.getLastKnownLocation(provider);
        } else if (list.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
            location = mLocationManager.getLastKnownLocation(provider);
        }

        if (provider != null) {
            // Updates arrive at most every 10000 ms and only after moving at least 2 metres;
            // onDeactivate removes the listener again.
            mLocationManager.requestLocationUpdates(provider, 10000, 2, mLocationListener);
        }
        updateLocationInfo(location);

        mActivate = true;
        // A Wi-Fi camera cannot still be connected once Wi-Fi is gone, so the state is forced back
        // to PLAYER_STATUS_DISCONNECT and reconnects from scratch.
        if (RemoteCameraConnectManager.instance() != null &&
                !RemoteCameraConnectManager.instance().isUsbCamera() &&
                !(isWifiNetworkConnected())) {
            mConnectStatus = PLAYER_STATUS_DISCONNECT;
        }
        // Asks NetworkListener for a fresh server broadcast so a camera that appeared while the
        // page was hidden is found again.
        mNetworkListener.requestServerBroadcast();

        // The control connection is rebuilt only when a camera was already chosen and the web
        // server link is down. A USB camera is reached through the TCPProxy forward address, and
        // the screen is held in reverse portrait.
        if (mMainView.mConnectedServerInfo != null &&
                !RemoteCameraConnectManager.instance().isConnectWebServer()) {
            if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                String ctrlAddr = TCPProxy.instance().getForwardAddress(
                        mMainView.mConnectedServerInfo.ipAddr,
                        "" + mMainView.mConnectedServerInfo.ctrlPort);
                RemoteCameraConnectManager.instance().connectServer(ctrlAddr);
                Activity activity = (Activity) getContext();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                Config.instance().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                mConnectView.saveFirstPage(0);
            } else {
                RemoteCameraConnectManager.instance().connectServer(
                        mMainView.mConnectedServerInfo.ipAddr,
                        mMainView.mConnectedServerInfo.ctrlPort);
            }
        }
        // The step depends on the connection state: DISCONNECT starts connecting, CONNECTING
        // restarts the 20 s discovery timeout, and CONNECTED resumes playback.
        if (mConnectStatus == PLAYER_STATUS_DISCONNECT && mMainView.mConnectedServerInfo != null) {
            connectToVpai();
        } else if (mConnectStatus == PLAYER_STATUS_CONNECTING) {
            mHandler.removeMessages(MSG_CODE_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, MESSAGE_TIMEOUT);
        } else if (mConnectStatus == PLAYER_STATUS_CONNECTED) {
            doPlay();
        }
    }

    /**
     * When the stored resolution differs from the one last sent, the player is reset and restarted
     * so it decodes the new size. startPreview, reached through the live-status check, then sends
     * that resolution because mOldResolution still differs.
     */
    private void doPlay() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String curResolution = sp.getString(SettingActivity.CAMERA_RESOLUTION, SettingActivity.CAMERA_RESOLUTION_1920X960);
        if (!mOldResolution.equals(curResolution) && mCameraView.getPlayer() != null
                && mCameraView.getPlayer().getPlayer() != null) {
            ((WebSocketMediaPlayer) mCameraView.getPlayer().getPlayer()).resetPlayer();
            ((WebSocketMediaPlayer) mCameraView.getPlayer().getPlayer()).start();
        }

        getLivestreamStatus(mLiveStatusCb);
    }

    /**
     * A USB camera has no live-status query, so controls are shown and preview starts straight
     * away on the handler. Otherwise the controller is asked and mLiveStatusCb handles the reply.
     * The return value is always 0.
     */
    public int getLivestreamStatus(MediaWebSocketClient.OnWebsocketMessageCallback cb) {
        if (RemoteCameraConnectManager.instance().isUsbCamera()) {
            mControlview.setVisibility(VISIBLE);
            setTakePictureBtnVisible(true);
            setRecordBtnVisible(true);

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    showPreviewContent();
                    startPreview();
                }
            });
        } else {
            if (mWebSocketController != null) {
                mWebSocketController.getLiveStreamStatus(cb);
            }
        }
        return 0;
    }

    /**
     * Preview is started unless the reply has ret 0 and a status other than 2. Missing fields
     * default to ret -1 and status 2, so {"ret":0,"status":1} skips preview while {"ret":0} starts
     * it. Controls are shown in every case, including unparsable replies.
     */
    private MediaWebSocketClient.OnWebsocketMessageCallback mLiveStatusCb = new MediaWebSocketClient.OnWebsocketMessageCallback() {

        @Override
        public void onMessageResult(String msg) {
            try {
                KLog.e();
                JSONObject jso = new JSONObject(msg);
                int ret = jso.optInt("ret", -1);
                int status = jso.optInt("status", 2);
                if (ret == 0 && status != 2) {
                    // nothing
                } else {
                    showPreviewContent();
                    startPreview();
                }
                mControlview.setVisibility(VISIBLE);
                setTakePictureBtnVisible(true);
                setRecordBtnVisible(true);
            } catch (JSONException e) {
                mControlview.setVisibility(VISIBLE);
                setTakePictureBtnVisible(true);
                setRecordBtnVisible(true);
            }

        }
    };

    /**
     * Pauses the player only when it was resumed, stops location updates and preview, flushes
     * buffered frames, hides the download popup and cancels any self-timer.
     */
    @Override
    public void onDeactivate() {
        UMengUtils.recordPageEnd(TAG);
        if (mActivate) {
            mCameraView.onPause(mMainActivity);
        }
        mActivate = false;

        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }

        // A USB camera with a local recording keeps its preview running, because the recorder is
        // fed from the frames arriving in onVideoDataCallback.
        if (RemoteCameraConnectManager.instance().isUsbCamera()) {
            if (mRecorder == null) {
                stopPreview();
            }
        } else {
            stopPreview();
        }

        // Flushing drops frames buffered while active, so stale video is not shown when the page
        // returns.
        if (mCameraView.getPlayer() != null && mCameraView.getPlayer().getPlayer() != null) {
            ((WebSocketMediaPlayer) mCameraView.getPlayer().getPlayer()).flush();
        }

        mDownloadProgressView.setUnVisibility();
        if (mCountdownNum > 0) {
            stopCountdown();
        }
    }

    /**
     * Only an active page needs tearing down; the flag check keeps onDeactivate from running
     * twice.
     */
    @Override
    public void onActivityPause() {
        if (mActivate) {
            onDeactivate();
        }
    }

    /**
     * A broadcast is requested even when already active, so discovery restarts whenever the
     * activity returns.
     */
    @Override
    public void onActivityResume() {
        mNetworkListener.requestServerBroadcast();
        if (!mActivate) {
            onActivate();
        }

    }

    /**
     * A running recording is stopped before preview: locally through the recorder for a USB
     * camera, on the camera otherwise. The network listener is released and set to null.
     */
    @Override
    public void onActivityDestroy() {
        if (isRecording()) {
            if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                synchronized (CameraControlView.this) {
                    if (mRecorder != null) {
                        mRecorder.stopRecording();
                        mRecorder = null;
                        mRecordingFile = null;
                    }
                }
            } else {
                stopRecord();
            }
        }
        stopPreview();

        if (mNetworkListener != null) {
            mNetworkListener.deinit();
            mNetworkListener = null;
        }
        mCameraView.onDestroy();
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    /**
     * Landscape means full screen here, so Back leaves full screen and is consumed; in portrait it
     * returns false and the activity handles Back.
     */
    @Override
    public boolean onBackPressed() {
        boolean ret = false;
        if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            exitFullScreen();
            ret = true;
        }
        return ret;
    }

    @Override
    public void refresh() {
    }

    /**
     * Only a cancelled result from the Wi-Fi settings screen is handled. If Wi-Fi is now up,
     * discovery restarts with the connecting page and a fresh 20 s timeout; otherwise a toast
     * tells the user Wi-Fi is off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_OPEN_WIFI:
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (!isWifiNetworkConnected()) {
                        Toast.makeText(getContext(),
                                getContext().getString(R.string.wifi_not_enabled),
                                Toast.LENGTH_LONG).show();
                    } else {
                        mNetworkListener.requestServerBroadcast();
                        showConnectingWifiContent();
                        mHandler.removeMessages(MSG_CODE_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, MESSAGE_TIMEOUT);
                    }
                }
                break;
            default:
                break;
        }
    }

    public boolean getActivate() {
        return mActivate;
    }

    /**
     * Besides answering, shows the "not connected" toast on failure, so callers just skip their
     * action and add no message of their own.
     */
    private boolean isCameraConnected() {
        boolean ret = true;
        if (mConnectStatus != PLAYER_STATUS_CONNECTED) {
            Toast.makeText(getContext(),
                    getContext().getString(R.string.error_not_connect_camera), Toast.LENGTH_SHORT)
                    .show();
            ret = false;
        }
        return ret;
    }

    /**
     * Every camera action is gated by isCameraConnected; only the full-screen toggle works without
     * a connection.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fullscreen:
                if (mIsFullScreen) {
                    exitFullScreen();
                } else {
                    fullScreen();
                }

                break;

            case R.id.btn_record:
                if (isCameraConnected()) {
                    toggleRecord();
                }
                break;

            case R.id.btn_takepicture:
                if (isCameraConnected()) {
                    if (OTGSupportPhoneManager.instance().isStopPrevView() &&
                            RemoteCameraConnectManager.instance().isUsbCamera() &&
                            mRecorder != null) {// record will
                                                // not work,
                                                // so take
                                                // picture not
                                                // allowed
                        Toast.makeText(getContext(), getContext().getString(R.string.can_not_takepicture), Toast.LENGTH_SHORT).show();
                    } else {
                        onClickTakePicture();
                    }
                }
                break;

            case R.id.displaymode_panorama:
                if (isCameraConnected()) {
                    mDisplayModeViews[0].setVisibility(View.INVISIBLE);
                    mDisplayModeSwitcher.showSwitcher();
                }
                break;

            case R.id.displaymode_vr:
                if (isCameraConnected()) {
                    // The VR button toggles between display modes 102 and 101. Entering stores the
                    // current full-screen state and forces full screen, hiding the battery and
                    // full-screen icons if already there. Leaving shows them again and leaves full
                    // screen only if it was off before VR.
                    int mode;
                    if (mDisplayModeViews[1].isSelected()) {
                        mode = 101;
                        mDisplayModeViews[1].setSelect(false);
                        mCameraView.setDisplayMode(mode);

                        mFullScreenView.setVisibility(View.VISIBLE);
                        if (mConnectStatus == PLAYER_STATUS_CONNECTED && !RemoteCameraConnectManager.instance().isUsbCamera()) {
                            mBatteryView.setVisibility(View.VISIBLE);
                        }

                        if (!mIsFullScreenBeforeVr) {
                            exitFullScreen();
                        }
                    } else {
                        mode = 102;
                        mDisplayModeViews[1].setSelect(true);
                        mCameraView.setDisplayMode(mode);
                        mIsFullScreenBeforeVr = mIsFullScreen;
                        if (!mIsFullScreen) {
                            fullScreen();
                        } else {
                            mBatteryView.setVisibility(View.INVISIBLE);
                            mFullScreenView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                break;

            // Touch can be switched off only while motion is on, so at least one interaction mode
            // always stays selected.
            case R.id.interactivemode_touch:
                if (isCameraConnected()) {
                    if (!mInteractiveModeTouchView.isSelected() ||
                            mInteractiveModeMotionView.isSelected()) {
                        mInteractiveModeTouchView
                                .setSelect(!mInteractiveModeTouchView.isSelected());
                        updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
                                mInteractiveModeMotionView.isSelected());
                    }
                }
                break;

            // Motion follows the same rule as touch, and in addition cannot be switched off while
            // the display mode is 102.
            case R.id.interactivemode_motion:
                if (isCameraConnected()) {
                    if ((!mInteractiveModeMotionView.isSelected() ||
                            mInteractiveModeTouchView.isSelected()) &&
                            (!mInteractiveModeMotionView.isSelected() || mCameraView
                                    .getDisplayMode() != 102)) {
                        mInteractiveModeMotionView.setSelect(!mInteractiveModeMotionView
                                .isSelected());
                        updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
                                mInteractiveModeMotionView.isSelected());
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Must run before the page is activated: onActivate, the handler and full-screen handling
     * dereference mMainView and mMainActivity. Also sets the action bar's up indicator where the
     * API allows it.
     */
    public void init(View view, Activity mainActivity) {
        mMainView = (VPaiMainView) view;
        mMainActivity = (MainActivity) mainActivity;
        ActionBar actionBar = mMainActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                actionBar.setHomeAsUpIndicator(R.drawable.camera_countdown);
            }
        }
    }

    /**
     * Starts the media stream only from DISCONNECT and returns 0 in every case. With no media URL,
     * nothing is shown and the state still becomes CONNECTING.
     */
    private int connectToVpai() {
        if (mConnectStatus == PLAYER_STATUS_DISCONNECT) {
            // The state moves to CONNECTING even when no stream URL is available. After this
            // point, only onWebSocketConnected and onWebSocketDisconnected change it.
            mConnectStatus = PLAYER_STATUS_CONNECTING;

            String streamUrl = RemoteCameraConnectManager.instance().getMediaServerUrl();
            if (streamUrl != null) {
                mCameraView.startVideo(Uri.parse(streamUrl));
                mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                showPreviewContent();
            }
        }
        return 0;
    }

    /**
     * Nothing is sent without a fix or before the control channel exists; a fix arriving earlier
     * is simply dropped.
     */
    private void updateLocationInfo(Location location) {
        if (location != null && mWebSocketController != null) {
            mWebSocketController.updateLocation(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Inflates the layout, wires listeners, restores the saved interaction and projection modes,
     * and starts discovery with a 20 s timeout when Wi-Fi is up.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_control_view, this);

        mRecordPadding = getContext().getResources().getDimensionPixelSize(
                R.dimen.padding_camera_switcher);
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);

        mConnectView = (ConnectViewPager) findViewById(R.id.view_connect);
        mConnectView.setOnClickWifiButtonListener(new ConnectViewPager.OnClickWifiButtonListener() {

            @Override
            public void onClick(int id) {
                switch (id) {
                    case R.id.btn_connect_wifi:
                        mCancelWifiConnection = false;
                        mMainActivity.startActivityForResult(new Intent(
                                Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_OPEN_WIFI);
                        break;

                    case R.id.btn_cancel_wifi:
                        mCancelWifiConnection = true;
                        showUnConnectedWifiContent();
                        mHandler.removeMessages(MSG_CODE_TIMEOUT);
                        break;
                }
            }
        });

        mPreviewView = findViewById(R.id.view_preview);
        mRecordStatusText = (TextView) findViewById(R.id.record_status);
        mBatteryView = (ImageView) findViewById(R.id.battery);
        mPlayerModeView = findViewById(R.id.player_mode_view);
        mFullScreenView = (ImageView) findViewById(R.id.fullscreen);
        mFullScreenView.setOnClickListener(this);

        mCameraView = (VideoView) findViewById(R.id.camera_view);
        mCameraView.setWebSocketListener(this);
        mCameraView.setOnGestureListener(this);

        mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
        mDisplayModeViews[0].setOnClickListener(this);
        mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
        mDisplayModeViews[1].setOnClickListener(this);
        mDisplayModeViews[0].setSelect(true);

        mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
        mInteractiveModeTouchView.setOnClickListener(this);
        mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
        mInteractiveModeMotionView.setOnClickListener(this);

        // Saved interaction mode 2 means touch only, 1 means motion only, and any other value, 3
        // included, enables both.
        boolean touched = true;
        boolean motioned = true;
        int interactiveMode = Config.instance().getPlayerInteractiveMode();
        if (interactiveMode == 2) {
            touched = true;
            motioned = false;
        } else if (interactiveMode == 1) {
            touched = false;
            motioned = true;
        }
        mInteractiveModeTouchView.setSelect(touched);
        mInteractiveModeMotionView.setSelect(motioned);
        updateInteractiveMode(touched, motioned);

        mViewTakePic = findViewById(R.id.fl_take_pic);
        mControlview = findViewById(R.id.control_view);
        mButtonRecord = (ImageView) findViewById(R.id.btn_record);
        mButtonRecord.setOnClickListener(this);

        mTxtTakePictureCountdown = (TextView) findViewById(R.id.txt_takepicture_countdown);
        mButtonTakePicture = (ImageView) findViewById(R.id.btn_takepicture);
        mButtonTakePicture.setOnClickListener(this);

        mNetworkListener = new NetworkListener();
        // Without Wi-Fi the connect page opens in its idle form; with Wi-Fi it opens in connecting
        // form and the discovery timeout is armed.
        if (!mDeviceDiscoveryInit) {
            mDeviceDiscoveryInit = true;

            mNetworkListener.init(getContext(), mVpaiDiscoveryFoundCallBack);
            if (!isWifiNetworkConnected()) {
                showConnectContent(false);
            } else {
                showConnectContent(true);
                mHandler.removeMessages(MSG_CODE_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, MESSAGE_TIMEOUT);
            }
        }

        mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
        mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {

            @Override
            public void onDisplayModeSelected(int displayMode) {
                // switcher items 1..3 map to projection modes 0 (panorama), 2 (fisheye), 1 (asteroid)
                switch (displayMode) {
                    case 1:
                        mCameraView.setProjectionMode(0);
                        changeProjectionModeViews(0);
                        break;

                    case 2:
                        mCameraView.setProjectionMode(2);
                        changeProjectionModeViews(2);
                        break;

                    case 3:
                        mCameraView.setProjectionMode(1);
                        changeProjectionModeViews(1);
                        break;

                    default:
                        break;
                }
            }
        });
        mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);

        // The saved projection mode is applied to the player and to the button images so both
        // agree at start-up.
        mCameraView.setProjectionMode(Config.instance().getProjectionMode());
        changeProjectionModeViews(Config.instance().getProjectionMode());

        mDownloadProgressView = (DownloadProgressView) findViewById(R.id.download_progress);
    }

    /**
     * True only when the active network is Wi-Fi and in the CONNECTED state; a missing service or
     * no active network gives false.
     */
    public boolean isWifiNetworkConnected() {
        boolean isConnect = false;
        ConnectivityManager conManager = (ConnectivityManager) getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isConnect = networkInfo.getState() == NetworkInfo.State.CONNECTED;
            }
        }
        return isConnect;
    }

    /**
     * Maps projection mode 0, 2 and 1 to switcher positions 0, 1 and 2, matching the switcher
     * listener above, and saves the mode to Config. Any other mode is still saved but changes no
     * view.
     */
    private void changeProjectionModeViews(int mode) {
        if (mode == 0) {
            mDisplayModeViews[0].changeView(R.drawable.panorama_normal,
                    R.drawable.panorama_selected, R.string.str_panorama);
            mDisplayModeSwitcher.setCurrentMode(0);
        } else if (mode == 2) {
            mDisplayModeViews[0].changeView(R.drawable.fisheye_normal, R.drawable.fisheye_selected,
                    R.string.str_fisheye);
            mDisplayModeSwitcher.setCurrentMode(1);
        } else if (mode == 1) {
            mDisplayModeViews[0].changeView(R.drawable.asteroid_normal,
                    R.drawable.asteroid_selected, R.string.str_asteroid);
            mDisplayModeSwitcher.setCurrentMode(2);
        }
        Config.instance().setProjectionMode(mode);
    }

    /**
     * The connect page replaces the video and preview views; the two show methods below differ
     * only in which connect page is shown.
     */
    public void showUnConnectedWifiContent() {

        mConnectView.showUnConnectedWifiContent();
        mConnectView.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("unused")
    private String getConnectedWifiSsid() {
        WifiManager wifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    public void showConnectingWifiContent() {
        mConnectView.showConnectingWifiContent();
        mConnectView.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.INVISIBLE);
    }

    public void showConnectContent(boolean isConnecting) {
        mPreviewView.setVisibility(View.INVISIBLE);

        mConnectView.setVisibility(View.VISIBLE);
        mConnectView.showConnectContent(isConnecting);

        if (isConnecting) {
            mConnectView.setVisibility(View.VISIBLE);
            mCameraView.setVisibility(View.INVISIBLE);

        } else {
            mConnectView.setVisibility(View.VISIBLE);
            mCameraView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the connect page and shows the preview and video views; it does not start streaming.
     */
    public void showPreviewContent() {
        mConnectView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.VISIBLE);

    }

    /**
     * Acts only while disconnected. A USB entry wins at once; otherwise the entry whose serial
     * contains the cleaned SSID, or failing that the first entry with a serial and a name, is
     * chosen unless the user cancelled. The choice is passed on as MSG_CODE_FOUND_DEVICE.
     */
    private NetworkListener.ServerFoundCallBack mVpaiDiscoveryFoundCallBack = new NetworkListener.ServerFoundCallBack() {

        @Override
        public void serverNotify(ArrayList<NetworkListener.ServerInfo> mServiceinfolist, boolean isLost) {
            if (mConnectStatus == PLAYER_STATUS_DISCONNECT) {
                for (NetworkListener.ServerInfo si : mServiceinfolist) {
                    // Removing pending MSG_CODE_FOUND_DEVICE before sending a new one collapses
                    // repeated discovery reports into a single connect attempt.
                    if (si.ipAddr.equals("usbdevice")) {
                        mMainView.mConnectedServerInfo = si;
                        mHandler.removeMessages(CameraControlView.MSG_CODE_TIMEOUT);
                        mHandler.removeMessages(CameraControlView.MSG_CODE_FOUND_DEVICE);
                        mHandler.sendEmptyMessage(CameraControlView.MSG_CODE_FOUND_DEVICE);
                        return;
                    }
                }

                String ssid = null;
                ConnectivityManager conManager = (ConnectivityManager) getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (conManager != null) {
                    NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
                    // With no active network there is no SSID to match, so the whole report is
                    // ignored rather than falling back to the first entry.
                    if (networkInfo == null) {
                        return;
                    }
                    ssid = networkInfo.getExtraInfo();
                    if (ssid != null) {
                        // Cleans the SSID for matching: a value of "\"720vpai-ABC\"" loses the
                        // prefix, its quotes become spaces and trimming leaves "ABC", which is
                        // then looked for inside each serial number.
                        ssid = ssid.replace("720vpai-", "");
                        ssid = ssid.replaceAll("\"", " ");
                        ssid = ssid.trim();
                    }
                }

                NetworkListener.ServerInfo serverInfo = null;

                if (ssid != null && !ssid.isEmpty()) {
                    for (NetworkListener.ServerInfo si : mServiceinfolist) {
                        // Entries with an empty serial number or name are skipped in both passes.
                        if ("".equals(si.serialNo) || "".equals(si.name)) {
                            continue;
                        }
                        if (si.serialNo.contains(ssid)) {
                            serverInfo = si;
                            break;
                        }
                    }
                }

                if (serverInfo == null) {
                    for (NetworkListener.ServerInfo si : mServiceinfolist) {
                        if ("".equals(si.serialNo) || "".equals(si.name)) {
                            continue;
                        }
                        serverInfo = si;
                        break;
                    }
                }

                // A camera is chosen but not acted on while the user has cancelled the Wi-Fi
                // connection.
                if (serverInfo != null && !mCancelWifiConnection) {
                    mMainView.mConnectedServerInfo = serverInfo;
                    mHandler.removeMessages(CameraControlView.MSG_CODE_TIMEOUT);
                    mHandler.removeMessages(CameraControlView.MSG_CODE_FOUND_DEVICE);
                    mHandler.sendEmptyMessage(CameraControlView.MSG_CODE_FOUND_DEVICE);
                }
            }
        }
    };

    /**
     * Takes the controller from the player, marks the state CONNECTED and asks for live status to
     * decide on preview. The button is enabled through runOnUiThread, so this callback may arrive
     * on another thread. Returns 0.
     */
    @Override
    public int onWebSocketConnected() {
        mWebSocketController = mCameraView.getPlayer().getController();
        mConnectStatus = PLAYER_STATUS_CONNECTED;
        getLivestreamStatus(mLiveStatusCb);
        mMainActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mButtonTakePicture.setEnabled(true);
            }
        });
        return 0;
    }

    /**
     * State is reset at once so new discovery reports are accepted again; the view cleanup is
     * posted to the handler.
     */
    @Override
    public int onWebSocketDisconnected() {
        if (mCameraView.getPlayer() != null) {
            mCameraView.getPlayer().releaseController();
        }
        mConnectStatus = PLAYER_STATUS_DISCONNECT;
        mCancelWifiConnection = false;
        mMainView.mConnectedServerInfo = null;
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (this) {
                    // A local recording cannot continue without the camera stream, so it is
                    // stopped and both recording fields cleared.
                    if (mRecorder != null) {
                        mRecorder.stopRecording();
                        mRecorder = null;
                        mRecordingFile = null;
                    }
                }
                mDownloadProgressView.hideWindow();

                mCameraView.setVisibility(View.GONE);
                mBatteryView.setVisibility(View.INVISIBLE);

                mPlayerModeView.setVisibility(View.GONE);
                if (mIsFullScreen) {
                    exitFullScreen();
                }
                Toast.makeText(getContext(),
                        getContext().getString(R.string.error_disconnect), Toast.LENGTH_SHORT)
                        .show();

                Activity activity = (Activity) getContext();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Config.instance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                showUnConnectedWifiContent();

                // A running recording ends without the camera's stop callback, so the timer text
                // and button are reset here.
                if (mRecordStatus == RECORD_STATUS_STARTED) {
                    mRecordStatus = RECORD_STATUS_NOT_START;
                    mRecordStatusText.setVisibility(View.GONE);
                    setRecordState(false);
                }

            }
        });
        return 0;
    }

    @Override
    public int onWebSocketError() {
        return 0;
    }

    /**
     * Created with no Looper argument, so messages run on the looper of the thread that constructs
     * this view. All view updates requested from callbacks go through here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Discovery gave up: a late MSG_CODE_FOUND_DEVICE is cancelled and the
                // not-connected page is shown.
                case MSG_CODE_TIMEOUT:
                    mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);

                    if (mConnectView.getCurrentItem() == 1) {
                    }
                    showUnConnectedWifiContent();
                    break;

                // The discovery timeout is cancelled and preview shown with a spinner until the
                // stream starts.
                case MSG_CODE_FOUND_DEVICE:
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                    if (mConnectStatus != PLAYER_STATUS_CONNECTED) {
                        mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                    }
                    showPreviewContent();

                    // Connecting only starts from DISCONNECT and while the page is active. A device
                    // found in the background is connected by onActivate instead.
                    if (mConnectStatus == PLAYER_STATUS_DISCONNECT && mActivate && mMainView != null
                            && mMainView.mConnectedServerInfo != null) {
                        connectToVpai();
                        NetworkListener.ServerInfo serverinfo = mMainView.mConnectedServerInfo;
                        if (serverinfo != null) {
                            // A USB camera gets its control connection through the TCPProxy
                            // forward address and forces reverse portrait; other cameras connect
                            // by IP and control port. saveFirstPage gets 0 or 1 for the two cases.
                            if (serverinfo.ipAddr.equals("usbdevice")) {
                                String ctrlAddr = TCPProxy.instance().getForwardAddress(
                                        serverinfo.ipAddr, "" + serverinfo.ctrlPort);

                                RemoteCameraConnectManager.instance().connectServer(ctrlAddr);
                                Activity activity = (Activity) getContext();
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                Config.instance()
                                        .setRequestedOrientation(
                                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);

                                mConnectView.saveFirstPage(0);
                            } else {
                                RemoteCameraConnectManager.instance().connectServer(
                                        mMainView.mConnectedServerInfo.ipAddr,
                                        mMainView.mConnectedServerInfo.ctrlPort);
                                mConnectView.saveFirstPage(1);
                            }
                        }
                    }

                    break;

                // The first stream data arrived: the spinner is hidden, the mode controls appear
                // for their 6 s auto-hide, and any discovery timeout is dropped.
                case MSG_CODE_START_PREVIEW:
                    mCameraView.setVisibility(View.VISIBLE);
                    mCameraView.mProgressBar.setVisibility(View.GONE);
                    showPlayerModeView(View.VISIBLE);
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                    break;

                // arg1 carries seconds recorded and is shown through Util.secToTime. During a
                // local recording the storage check runs once per new minute.
                case MSG_CODE_START_RECORD:
                    mRecordStatusText.setVisibility(View.VISIBLE);
                    String timeval = Util.secToTime(msg.arg1);
                    mRecordStatusText.setText(timeval);
                    setRecordState(true);

                    synchronized (this) {
                        if (mRecorder != null && mRecordingFile != null) {
                            // For arg1 = 125, mins is 2; if mCheckStorageTime is 1 the check runs
                            // and mCheckStorageTime becomes 2, so ticks at 126 to 179 skip it.
                            // Recording stops below 300000000 free bytes or once the temporary
                            // file reaches the size limit.
                            int mins = msg.arg1 / 60;
                            if (mins > mCheckStorageTime) {
                                long availSpace = Util.getAvailableSpace(Config.VPAI_CAMERA_PATH);
                                if (availSpace < 300 * 1000 * 1000
                                        || mRecordingFile.length() >= 1937768448L) {// 2G minus a 200M reserve
                                    mRecorder.stopRecording();
                                    mRecorder = null;
                                    mRecordingFile = null;
                                    if (availSpace < 300 * 1000 * 1000) {
                                        Toast.makeText(mCxt, R.string.recorder_low_storage,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mCxt,
                                                "recording stopped because file is too large",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }

                                mCheckStorageTime = mins;
                            }
                        }
                    }
                    break;

                // The camera confirmed the stop: timer text hidden, success toast shown, record
                // button restored.
                case MSG_CODE_STOP_RECORD:
                    mRecordStatusText.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getContext().getString(R.string.record_ok),
                            Toast.LENGTH_SHORT).show();
                    setRecordState(false);

                    break;

                // obj holds the message from printError. The record UI is reset only if a
                // recording was running, but the status is forced to NOT_START either way.
                case MSG_CODE_ERROR:
                    String errstr = (String) msg.obj;
                    if (mRecordStatus == RECORD_STATUS_STARTED) {
                        mRecordStatusText.setVisibility(View.GONE);
                        setRecordState(false);
                    }
                    mRecordStatus = RECORD_STATUS_NOT_START;

                    Toast.makeText(mMainActivity, errstr, Toast.LENGTH_SHORT).show();
                    break;

                case MSG_CODE_MEDIA_CONNECTED:
                    mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                    break;

                // The media link dropped: battery and mode views hide, the page returns to not
                // connected and any self-timer stops. Only non-USB cameras get the toast and the
                // portrait reset.
                case MSG_CODE_MEDIA_DISCONNECTED:
                    mBatteryView.setVisibility(View.INVISIBLE);
                    mPlayerModeView.setVisibility(View.GONE);

                    if (!RemoteCameraConnectManager.instance().isUsbCamera()) {
                        Toast.makeText(getContext(), getContext().getString(R.string.error_disconnect),
                                Toast.LENGTH_SHORT).show();
                        Activity activity = (Activity) getContext();

                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        Config.instance().setRequestedOrientation(
                                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    showUnConnectedWifiContent();
                    stopCountdown();
                    break;

                case MSG_REFRESH_BATTERY:
                    // Any queued refresh is removed first so repeated refreshBattery calls never
                    // start a second 10 s chain.
                    mHandler.removeMessages(MSG_REFRESH_BATTERY);

                    if (RemoteCameraConnectManager.instance() != null) {
                        // While disconnected the battery icon is hidden; while connected but
                        // inactive it is left as is and not refreshed.
                        if (mConnectStatus != PLAYER_STATUS_CONNECTED || !mActivate) {
                            if (mConnectStatus != PLAYER_STATUS_CONNECTED) {
                                mBatteryView.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            DeviceInfo devinfo = RemoteCameraConnectManager.instance()
                                    .getRecDeviceInfo();
                            if (devinfo != null) {
                                int remainbattery = devinfo.remainbattery;
                                // externalpower 0 picks an icon by level: 21 or less shows
                                // battery0, 22 to 50 battery1, 51 to 90 battery2, above 90
                                // battery3, so 35 gives battery1. Values 1 and 2 show the adapter
                                // icon; other values keep the current image.
                                switch (devinfo.externalpower) {
                                    case 0:
                                        if (remainbattery <= 21) {
                                            mBatteryView.setImageResource(R.drawable.battery0);
                                        } else if (remainbattery > 21 && remainbattery <= 50) {
                                            mBatteryView.setImageResource(R.drawable.battery1);
                                        } else if (remainbattery > 50 && remainbattery <= 90) {
                                            mBatteryView.setImageResource(R.drawable.battery2);
                                        } else if (remainbattery > 90) {
                                            mBatteryView.setImageResource(R.drawable.battery3);
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        mBatteryView.setImageResource(R.drawable.battery_adp);
                                        break;
                                }
                            }

                            if (!mIsFullScreen) {
                                if (!RemoteCameraConnectManager.instance().isUsbCamera()) {
                                    mBatteryView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // Only non-USB cameras re-arm the loop; a USB camera is refreshed only
                        // when refreshBattery is called.
                        if (!RemoteCameraConnectManager.instance().isUsbCamera()) {
                            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY,
                                    MSG_REFRESH_BATTERY_TIME);
                        }
                    }
                    break;

                // The camera stopped preview: the connect page returns, the video and its controls
                // hide, and any self-timer stops.
                case MSG_CODE_STOP_PREVIEW:
                    mConnectView.setVisibility(View.VISIBLE);
                    mCameraView.setVisibility(View.GONE);
                    mCameraView.mProgressBar.setVisibility(View.GONE);
                    mPlayerModeView.setVisibility(View.GONE);
                    stopCountdown();
                    break;

                case MSG_CHANGE_CAMERA_RESOLUTION:
                    // The fallback resolution is appended to the message so the user sees what the
                    // camera was switched to by onVideoError.
                    String text = getContext().getString(R.string.change_camera_resolution) + SettingActivity.CAMERA_RESOLUTION_1920X960;
                    Toast.makeText(mMainActivity, text, Toast.LENGTH_LONG).show();
                    break;

                // Auto-hide from showPlayerModeView; it also closes the switcher popup so no popup
                // is left without its parent controls.
                case MSG_HIDE_PLAYERMODE_VIEW:
                    if (mActivate && mPlayerModeView != null &&
                            mPlayerModeView.getVisibility() == View.VISIBLE) {
                        mPlayerModeView.setVisibility(View.GONE);
                        mDisplayModeSwitcher.closePopup();
                    }
                    mHandler.removeMessages(MSG_HIDE_PLAYERMODE_VIEW);
                    break;
                // Recovery timer for a capture whose completion never arrived. While the page is
                // inactive it retries every second; once active it restarts preview if it was
                // stopped for the shot, hides the download popup and re-enables the shutter.
                case MSG_CODE_TAKEPIC_DELAY:
                    mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                    if (!mActivate) {
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 1000);
                    } else {

                        if (OTGSupportPhoneManager.instance().isStopPrevView() &&
                                mWebSocketController != null) {
                            mWebSocketController.startPreview();
                        }

                        if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                            mDownloadProgressView.setUnVisibility();
                        }
                        mButtonTakePicture.setEnabled(true);
                    }
                    break;

                // Advances the download bar by 1 every 500 ms while it is visible, stopping at 50,
                // so from 0 it stops after 25 s. onTakePictureCallback removes the pending message
                // when the real result arrives.
                case MSG_CODE_TAKING_PICTURE_WORKAROUND:
                    if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                        int curProgress = mDownloadProgressView.getProgress();
                        if (curProgress < 50) {
                            mDownloadProgressView.setProgress(curProgress + 1);
                            sendEmptyMessageDelayed(MSG_CODE_TAKING_PICTURE_WORKAROUND, 500);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The preview message is sent even on failure, so the spinner is cleared either way;
     * printError then reports a known code.
     */
    @Override
    public void onStartPreviewCallback(int ret) {
        mHandler.sendEmptyMessage(MSG_CODE_START_PREVIEW);
        if (ret != 0) {
            printError(ret);
        }
    }

    @Override
    public void onStopPreviewCallback(int ret) {
        mHandler.sendEmptyMessage(MSG_CODE_STOP_PREVIEW);
    }

    /**
     * ret 0 means the camera is recording; the start sound plays only on the first report and the
     * record message carries recordTime. ret -3 with "no sdcard" falls back to recording on the
     * phone. Any other code restores the shutter and shows an error.
     */
    @Override
    public void onStartRecordCallback(final int ret, int recordTime, String message) {
        if (ret == 0) {
            setTakePictureBtnVisible(false);
            if (mRecordStatus != RECORD_STATUS_STARTED) {
                SoundPoolUtil.playSound4Record();
                mRecordStatus = RECORD_STATUS_STARTED;
            }
            Message m = Message.obtain();
            m.what = MSG_CODE_START_RECORD;
            m.arg1 = recordTime;
            mHandler.sendMessage(m);
        } else if (ret == -3) {
            // this error code means no sdcard ,but have some error information fields.
            if (message != null && message.toLowerCase().contains("no sdcard")) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            // Toggle behaviour on the phone: with no recorder a local recording
                            // starts, after the same battery and 300000000-byte storage checks as
                            // toggleRecord; with one running it is stopped.
                            if (mRecorder == null) {
                                if (isBatteryLow()) {
                                    mRecordStatus = RECORD_STATUS_NOT_START;
                                    Toast.makeText(mCxt,
                                            getResources().getString(
                                                    R.string.battery_low_cannot_recorder),
                                            Toast.LENGTH_SHORT).show();
                                } else if (Util.getAvailableSpace(Config.VPAI_CAMERA_PATH) < 300 * 1000 * 1000) {
                                    mRecordStatus = RECORD_STATUS_NOT_START;
                                    Toast.makeText(mCxt, R.string.recorder_low_storage,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    mRecorder = new FlexibleRecorder();
                                    Date date = new Date();
                                    // Files are named "V" plus the local time as
                                    // yyyy_MM_dd_HH_mm_ss plus ".mp4" in Config.VPAI_CAMERA_PATH;
                                    // the recorder writes the ".tmp" path until it finishes.
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                                    String fileName = "V" + df.format(date) + ".mp4";
                                    String filePath = Config.VPAI_CAMERA_PATH + File.separator
                                            + fileName;
                                    mRecorder.setOutput(filePath, 1);
                                    mRecordingFile = new File(filePath + ".tmp");
                                    SharedPreferences sp = PreferenceManager
                                            .getDefaultSharedPreferences(getContext());
                                    String curResolution = sp.getString(SettingActivity.CAMERA_RESOLUTION,
                                            SettingActivity.CAMERA_RESOLUTION_1920X960);
                                    // The stored resolution has the form WIDTHxHEIGHT, so
                                    // "1920x960" gives width 1920 and height 960 for the encoder.
                                    String[] tmpRes = curResolution.split("x");
                                    int width = Integer.parseInt(tmpRes[0]);
                                    int height = Integer.parseInt(tmpRes[1]);
                                    mRecorder.configureVideo(width, height, VIDEO_FPS_CONSTANT,
                                            VIDEO_BITRATE_CONSTANT, VIDEO_MIME, true);
                                    // Audio is configured only when a probe recording succeeds;
                                    // otherwise the file is recorded as video only and the user is
                                    // told.
                                    if (hasAudioRecordPermission()) {
                                        mRecorder.configureAudio(AUDIO_CHANNELS, AUDIO_SAMPLERATE, AUDIO_BITRATE,
                                                MediaRecorder.AudioSource.MIC, AUDIO_MIME, false);
                                    } else {
                                        Toast.makeText(mCxt,
                                                getResources().getString(
                                                        R.string.audio_record_disable),
                                                Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    mRecorder.startRecording(new RecordingListener(filePath, fileName,
                                            width, height));
                                }
                            } else {
                                mRecorder.stopRecording();
                                mRecordStatus = RECORD_STATUS_NOT_START;
                                mRecorder = null;
                                mRecordingFile = null;
                            }
                        }
                    }
                });
            }
        } else {
            // Unknown start failures give a generic toast; printError shows a further message only
            // for -3, -4 and -5.
            setTakePictureBtnVisible(true);
            printError(ret);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mMainActivity, R.string.error_record_video_unknow, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * ret 0 and -5 both end the recording with the stop sound; 0 shows the normal success path,
     * while -5 resets the record UI here with the too-short message. Other codes restore the
     * shutter and go to printError.
     */
    @Override
    public void onStopRecordCallback(int ret, String filelist) {
        if (ret == 0 || ret == -5) {
            setTakePictureBtnVisible(true);
            mRecordStatus = RECORD_STATUS_NOT_START;
            SoundPoolUtil.playSound4StopRecord();
            if (ret == 0) {
                mHandler.sendEmptyMessage(MSG_CODE_STOP_RECORD);
            } else {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mRecordStatusText.setVisibility(View.GONE);
                        Toast.makeText(getContext(),
                                getContext().getString(R.string.record_too_short),
                                Toast.LENGTH_SHORT).show();
                        setRecordState(false);
                    }
                });
            }

        } else {
            setTakePictureBtnVisible(true);
            printError(ret);
        }
    }

    /**
     * Downloads a photo from the camera and deletes it there only after a successful download,
     * then shows it in the gallery and posts TAKE_PICTURE_SUCCESS on the event bus.
     */
    private void downloadAndDeleteFile(String fileurl) {
        final String downloadUrl = RemoteCameraConnectManager.instance().getServerDownloadUrl(fileurl);
        // The local name is the last path segment of the URL, so ".../DCIM/P001.jpg" gives
        // "P001.jpg"; the same name is used for the remote delete.
        final String filename = downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1);
        DownloadTask task = new DownloadTask(filename, downloadUrl, new HttpDownloadManager.OnDownloadListener() {

            @Override
            public void onDownloadStart(DownloadTask task) {
                // The popup animates from the gallery tab's screen position and is shown only if
                // not already visible. The 10 s recovery timer is re-armed when each download
                // starts.
                mMainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mActivate) {
                            if (mDownloadProgressView.getVisibility() != View.VISIBLE) {
                                int[] location = new int[2];
                                mMainView.getGalleryLocationOnScreen(location);

                                mDownloadProgressView.initTranslateAnimation(location[0], location[1]);

                                mDownloadProgressView.showPopupWindow(null);
                            }
                        }
                        /* begin: take pic process is not callback, workaround*/
                        mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 10 * 1000);
                        /* end */
                    }
                });
            }

            @Override
            public void onDownloadEnd(DownloadTask task, boolean result) {
                // A failed download keeps the photo on the camera and shows an error toast; the
                // finishing UI below runs in both cases.
                if (result) {
                    RemoteCameraConnectManager.instance().requestDeleteRemoteFile(filename);
                } else {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(mMainActivity, mMainActivity.getString(R.string.err_download_photo_from_camera), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                final DownloadTask fTask = task;
                final String fFilename = filename;
                mMainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (mActivate) {
                            if (OTGSupportPhoneManager.instance().isStopPrevView() &&
                                    mWebSocketController != null) {
                                mWebSocketController.startPreview();
                            }

                            // When the hide animation runs, the shutter and timer are handled at
                            // its end; when it cannot run, they are handled at once.
                            boolean isHide = mDownloadProgressView
                                    .hidePopupWindow(new DownloadProgressView.PopupAnimationListener() {

                                        @Override
                                        public void onAnimationEnd() {
                                            mButtonTakePicture.setEnabled(true);
                                            mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                                        }
                                    });

                            if (!isHide) {
                                mButtonTakePicture.setEnabled(true);
                                mDownloadProgressView.setUnVisibility();
                                mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                            }

                            Toast.makeText(mMainActivity, mMainActivity.getString(R.string.takepic_ok),
                                    Toast.LENGTH_SHORT).show();
                            SystemMediaUtils.insertImage(mMainActivity, fTask.getFilePath(),
                                    fFilename);

                            EventBean eventBean = new EventBean(EventFlag.TAKE_PICTURE_SUCCESS);
                            eventBean.setStr(fTask.getFilePath());
                            EventBusHelper.getInstance().post(eventBean);
                        } else {
                            // While the page is inactive, the recovery message 100 ms later takes
                            // over restarting preview once the page is active again.
                            mButtonTakePicture.setEnabled(true);
                            mDownloadProgressView.setUnVisibility();
                            mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 100);
                        }
                    }
                });
            }

            @Override
            public void onDownloadProgress(DownloadTask task, final int progress) {
                // Only multiples of 10 reach the UI, and the bar is never moved backwards, so
                // values from the progress timer under 50 are not undone.
                if (progress % 10 == 0) {
                    final int iprogress = progress;
                    mMainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mActivate) {
                                if (mDownloadProgressView.getProgress() <= progress) {
                                    mDownloadProgressView.setProgress(iprogress);
                                }
                            }
                        }
                    });
                }
            }
        });
        HttpDownloadManager.instance().requestDownload(task);
    }

    /**
     * The shutter sound plays here only if onTakingPicture has not already played it for this
     * shot; the flag is cleared for the next one. flag 1, or flag -1 on a USB camera, means the
     * photo must be downloaded.
     */
    @Override
    public void onTakePictureCallback(int ret, final String filename, final int flag) {
        mHandler.removeMessages(MSG_CODE_TAKING_PICTURE_WORKAROUND);
        if (ret == 0) {
            if (!mIsTakepictureSoundPlayed) {
                SoundPoolUtil.playSound4Takepicture();
            }
            mIsTakepictureSoundPlayed = false;

            mMainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    boolean isUsb = RemoteCameraConnectManager.instance().isUsbCamera();
                    if ((flag == -1 && isUsb) || flag == 1) {
                        downloadAndDeleteFile(filename);
                    }

                }
            });
        } else {
            /* begin: take pic process is not callback, workaround*/
            mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
            mHandler.sendEmptyMessage(MSG_CODE_TAKEPIC_DELAY);
            /* end */
            printError(ret);
        }
    }

    private boolean mIsTakepictureSoundPlayed = false;

    /**
     * The camera reported the shot as taken, before its file is ready. The sound plays now, a USB
     * camera shows the download popup at once, the 10 s recovery timer is armed and the progress
     * timer starts.
     */
    @Override
    public void onTakingPicture(int result) {
        final boolean isUsb = RemoteCameraConnectManager.instance().isUsbCamera();

        if (result == 0) {
            SoundPoolUtil.playSound4Takepicture();
            mIsTakepictureSoundPlayed = true;
            mMainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mActivate) {
                        if (isUsb) {
                            if (mDownloadProgressView.getVisibility() != View.VISIBLE) {
                                int[] location = new int[2];
                                mMainView.getGalleryLocationOnScreen(location);

                                mDownloadProgressView.initTranslateAnimation(location[0], location[1]);

                                mDownloadProgressView.showPopupWindow(null);
                            }
                        }
                    }

                    /* begin: take pic process is not callback, workaround*/
                    mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                    mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 10 * 1000);
                    /* end */

                }
            });
            mHandler.sendEmptyMessage(MSG_CODE_TAKING_PICTURE_WORKAROUND);
        }
    }

    @Override
    public void onSeekCallback(int ret) {
        if (ret != 0) {
            printError(ret);
        }
    }

    @Override
    public void onVideoInfoCallback(int ret) {
        if (ret != 0) {
            printError(ret);
        }
    }

    /**
     * The buffer is copied into an array because both the player and the recorder need the same
     * bytes. The player is fed only while active; a local recording is fed even when the page is
     * hidden.
     */
    @Override
    public void onVideoDataCallback(ByteBuffer buffer, int offset, int audio, int time) {
        byte[] d = new byte[buffer.remaining()];
        buffer.get(d);
        if (mActivate) {
            ((WebSocketMediaPlayer) mCameraView.getPlayer().getPlayer()).writeRawData(d, offset,
                    audio, time);
        }

        // write video data to recorder
        FlexibleRecorder recorder = mRecorder;
        // Reads from the local copy taken on the line above, so a concurrent clear of mRecorder
        // between the null check and the call cannot reach feedPesData with null.
        if (recorder != null) {
            recorder.feedPesData(d, d.length, true, time);
        }
    }

    /**
     * Error code 1 at 2048x1024 makes the app save 1920x960 with commit and tell the user.
     * Clearing mOldResolution then forces stopPreview and doPlay to send the new size; other codes
     * and resolutions are ignored.
     */
    @Override
    public void onVideoError(int errorcode) {
        if (errorcode == 1) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            String curResolution = sp.getString(SettingActivity.CAMERA_RESOLUTION, SettingActivity.CAMERA_RESOLUTION_1920X960);
            if (SettingActivity.CAMERA_RESOLUTION_2048X1024.equals(curResolution)) {
                mHandler.sendEmptyMessage(MSG_CHANGE_CAMERA_RESOLUTION);
                SharedPreferences.Editor ed = sp.edit();
                ed.putString(SettingActivity.CAMERA_RESOLUTION, SettingActivity.CAMERA_RESOLUTION_1920X960);
                ed.commit();
                mMainActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mOldResolution = "";
                        stopPreview();
                        doPlay();
                    }
                });

            }
        }
    }

    @Override
    public void onLiveStreamStatusChanged(int status) {
    }

    /**
     * Closes only the control channel; a null controller means nothing is open.
     */
    public void release() {
        if (mWebSocketController != null) {
            mWebSocketController.disconnect();
        }
    }

    /**
     * Probes the microphone by briefly starting and stopping an AudioRecord with the recording's
     * rate and channels. An IllegalStateException counts as no access, and the probe recorder is
     * always released.
     */
    private boolean hasAudioRecordPermission() {
        boolean ret = false;
        int bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLERATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLERATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
        // check permission state
        try {
            audioRecord.startRecording();
            audioRecord.stop();
            ret = true;
        } catch (IllegalStateException e) {
            ret = false;
        }
        audioRecord.release();
        return ret;
    }

    /**
     * Runs under the view's lock, shared with onActivityDestroy, so two presses cannot both create
     * a recorder. A running local recording is stopped; otherwise a USB camera starts one on the
     * phone and other cameras are told to toggle their own. Returns -1 when low battery or storage
     * blocks the start, else 0.
     */
    public int toggleRecord() {
        synchronized (CameraControlView.this) {
            if (mRecorder != null) {// stop record
                mRecorder.stopRecording();
                mRecorder = null;
                mRecordingFile = null;
            } else {// start record
                if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                    if (mRecorder == null) {
                        if (isBatteryLow()) {
                            Toast.makeText(mCxt,
                                    getResources()
                                            .getString(R.string.battery_low_cannot_recorder),
                                    Toast.LENGTH_SHORT).show();
                            return -1;
                        }

                        // Starting requires at least 300000000 bytes free in the camera folder,
                        // the same limit that ends a recording on the minute checks.
                        if (Util.getAvailableSpace(Config.VPAI_CAMERA_PATH) < 300 * 1000 * 1000) {
                            Toast.makeText(mCxt, R.string.recorder_low_storage,
                                    Toast.LENGTH_SHORT).show();
                            return -1;
                        }

                        mRecorder = new FlexibleRecorder();
                        Date date = new Date();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                        String fileName = "V" + df.format(date) + ".mp4";
                        String filePath = Config.VPAI_CAMERA_PATH + File.separator + fileName;
                        mRecorder.setOutput(filePath, 1);
                        mRecordingFile = new File(filePath + ".tmp");
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                        String curResolution = sp.getString(SettingActivity.CAMERA_RESOLUTION,
                                SettingActivity.CAMERA_RESOLUTION_1920X960);
                        String[] tmpRes = curResolution.split("x");
                        int width = Integer.parseInt(tmpRes[0]);
                        int height = Integer.parseInt(tmpRes[1]);
                        mRecorder.configureVideo(width, height, VIDEO_FPS_CONSTANT,
                                VIDEO_BITRATE_CONSTANT, VIDEO_MIME, true);
                        if (hasAudioRecordPermission()) {
                            mRecorder.configureAudio(AUDIO_CHANNELS, AUDIO_SAMPLERATE, AUDIO_BITRATE,
                                    MediaRecorder.AudioSource.MIC, AUDIO_MIME, false);
                        } else {
                            Toast.makeText(mCxt,
                                    getResources().getString(R.string.audio_record_disable),
                                    Toast.LENGTH_SHORT).show();
                        }
                        mRecorder.startRecording(new RecordingListener(filePath, fileName, width, height));
                    }
                } else {
                    // The camera reports the outcome later through onStartRecordCallback or
                    // onStopRecordCallback.
                    if (mWebSocketController != null) {
                        mWebSocketController.toggleRecord();
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Thin wrappers: the command goes to the controller only when connected, and the return value
     * is always 0.
     */
    public int startRecord() {
        if (mWebSocketController != null) {
            mWebSocketController.startRecord();
        }
        return 0;
    }

    public int stopRecord() {
        if (mWebSocketController != null) {
            mWebSocketController.stopRecord();
        }
        return 0;
    }

    /**
     * Sends the stored resolution only when it differs from mOldResolution, and the audio flag
     * only for non-USB cameras. The spinner is shown through the handler before preview is
     * requested.
     */
    public int startPreview() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String curResolution = sp.getString(SettingActivity.CAMERA_RESOLUTION, SettingActivity.CAMERA_RESOLUTION_1920X960);
        if (!mOldResolution.equals(curResolution)) {
            mOldResolution = curResolution;
            String[] tmpRes = curResolution.split("x");
            int width = Integer.parseInt(tmpRes[0]);
            int height = Integer.parseInt(tmpRes[1]);
            if (mWebSocketController != null) {
                mWebSocketController.setResolution(width, height);
            }
        }

        if (!RemoteCameraConnectManager.instance().isUsbCamera()) {
            boolean isAudioOn = sp.getBoolean(SettingActivity.CAMERA_AUDIO_FLAG, false);
            if (mWebSocketController != null) {
                mWebSocketController.setAudioOn(isAudioOn ? 1 : 0);
            }
        }

        if (mWebSocketController != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                }
            });
            mWebSocketController.startPreview();
        }
        return 0;
    }

    public int stopPreview() {
        if (mWebSocketController != null) {
            mWebSocketController.stopPreview();
        }
        return 0;
    }

    /**
     * For a USB camera, preview is stopped during capture where the phone needs it, and the
     * shutter stays disabled until the download finishes or the 6 s recovery message fires.
     */
    public int takePicture() {
        if (mWebSocketController != null) {
            mWebSocketController.takePicture();

            if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                if (OTGSupportPhoneManager.instance().isStopPrevView() &&
                        mWebSocketController != null) {
                    mWebSocketController.stopPreview();
                }
                mButtonTakePicture.setEnabled(false);
                /* begin: take pic process is not callback, workaround*/
                mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 6 * 1000);
                /* end */
            }
        }
        return 0;
    }

    public int setAudioOn(int isOn) {
        if (mWebSocketController != null) {
            mWebSocketController.setAudioOn(isOn);
        }
        return 0;
    }

    public int seek(int mode, int arg) {
        if (mWebSocketController != null) {
            mWebSocketController.seek(mode, arg);
        }
        return 0;
    }

    public int getVideoInfo() {
        if (mWebSocketController != null) {
            mWebSocketController.getVideoInfo();
        }
        return 0;
    }

    public int disconnect() {
        if (mWebSocketController != null) {
            mWebSocketController.disconnect();
        }
        return 0;
    }

    public int setResolution(int width, int height) {
        if (mWebSocketController != null) {
            mWebSocketController.setResolution(width, height);
        }
        return 0;
    }

    public VPaiMainView getMainView() {
        return mMainView;
    }

    /**
     * Receives status from a local FlexibleRecorder and keeps the file details needed to add the
     * finished video to the gallery.
     */
    private class RecordingListener implements RecorderStatusListener {
        /**
         * Last elapsed time from onRecordingTime, in the recorder's unit, passed to insertVideo
         * when recording stops.
         */
        long duration;
        String filePath;
        String fileName;
        int width;
        int height;

        public RecordingListener(String filePath, String fileName, int width, int height) {
            this.filePath = filePath;
            this.fileName = fileName;
            this.width = width;
            this.height = height;
        }

        /**
         * On success the shutter hides and the timer starts at 0. Setting mCheckStorageTime to -1
         * makes the first tick, minute 0, run the storage check at once.
         */
        @Override
        public void onStart(int status) {
            if (status == 0) {
                setTakePictureBtnVisible(false);
                if (mRecordStatus != RECORD_STATUS_STARTED) {
                    SoundPoolUtil.playSound4Record();
                    mRecordStatus = RECORD_STATUS_STARTED;
                }
                mCheckStorageTime = -1;
                Message m = Message.obtain();
                m.what = MSG_CODE_START_RECORD;
                m.arg1 = 0;
                mHandler.sendMessage(m);
            } else {
                setTakePictureBtnVisible(true);
                printError(status);
            }
        }

        /**
         * On success the status returns to NOT_START before the view work is posted, so late ticks
         * are ignored. The shutter comes back and the storage minute resets whether or not the
         * stop succeeded.
         */
        @Override
        public void onStop(int status) {
            if (status == 0) {
                mRecordStatus = RECORD_STATUS_NOT_START;
                SoundPoolUtil.playSound4StopRecord();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mRecordStatusText.setVisibility(View.GONE);
                        Toast.makeText(getContext(),
                                getContext().getString(R.string.record_ok),
                                Toast.LENGTH_SHORT).show();
                        setRecordState(false);
                        SystemMediaUtils.insertVideo(mMainActivity, filePath, fileName, width, height, duration);
                    }
                });

            } else {
                printError(status);
            }
            mCheckStorageTime = -1;
            setTakePictureBtnVisible(true);
        }

        @Override
        public void onRecordingTime(long time) {
            // Time is divided by 1000 into whole seconds for the record message, so 61500 becomes
            // 61.
            duration = time;
            // Ticks are forwarded only while recording has STARTED. After onStop sets NOT_START,
            // late ticks no longer revive the record timer text.
            if (mRecordStatus == RECORD_STATUS_STARTED) {
                Message m = Message.obtain();
                m.what = MSG_CODE_START_RECORD;
                m.arg1 = (int) (time / 1000);
                mHandler.sendMessage(m);
                setTakePictureBtnVisible(false);
            }
        }
    }

    /**
     * Keeps the projection button and switcher in step with a mode change made by the player, and
     * saves it.
     */
    @Override
    public void onProjectModeChange(int modeFrom) {
        changeProjectionModeViews(modeFrom);
        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }
    }

    /**
     * A tap on the video toggles the mode controls, but only while connected; showing them starts
     * the 6 s auto-hide.
     */
    @Override
    public void onClick(MotionEvent e) {
        if (mConnectStatus == PLAYER_STATUS_CONNECTED) {
            if (mDisplayModeSwitcher != null) {
                mDisplayModeSwitcher.closePopup();
            }
            if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                mPlayerModeView.setVisibility(View.GONE);
            } else {
                showPlayerModeView(View.VISIBLE);
            }
        }
    }

    /**
     * Returns to portrait, reverse portrait for a USB camera, clears the full-screen UI flags,
     * restores the action bar and navigation, and leaves VR mode because VR needs full screen.
     */
    public void exitFullScreen() {
        mIsFullScreen = false;
        if (RemoteCameraConnectManager.instance().isUsbCamera()) {
            mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            Config.instance().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Config.instance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Each flag is cleared only on API levels that define it, mirroring fullScreen.
        int newUiOptions = mMainActivity.getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mMainActivity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar abar = mMainActivity.getActionBar();
        if (abar != null) {
            abar.show();
        }
        mMainView.setNaviBarVisibility(VISIBLE);

        mControlview.setVisibility(View.VISIBLE);
        if (mConnectStatus == PLAYER_STATUS_CONNECTED) {
            showPlayerModeView(View.VISIBLE);
        }

        if (mDisplayModeViews[1].isSelected()
                || mCameraView.getDisplayMode() == 102) {
            mCameraView.setDisplayMode(101);
            mDisplayModeViews[1].setSelect(false);
        }

        mFullScreenView.setImageResource(R.drawable.fullscreen);

        mFullScreenView.setVisibility(View.VISIBLE);
        if (mConnectStatus == PLAYER_STATUS_CONNECTED && !RemoteCameraConnectManager.instance().isUsbCamera()) {
            mBatteryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forces landscape, hides the action bar, navigation bar and controls, and sets immersive
     * full-screen flags where the API level has them. In display mode 102 the battery and
     * full-screen icons are hidden as well.
     */
    private void fullScreen() {
        mIsFullScreen = true;
        mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        ActionBar abar = mMainActivity.getActionBar();
        if (abar != null) {
            abar.hide();
        }
        int newUiOptions = mMainActivity.getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mMainActivity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mMainView.setNaviBarVisibility(GONE);

        mControlview.setVisibility(View.GONE);
        mPlayerModeView.setVisibility(View.GONE);
        mDisplayModeSwitcher.closePopup();

        if (mCameraView.getDisplayMode() == 102) {
            mBatteryView.setVisibility(View.INVISIBLE);
            mFullScreenView.setVisibility(View.INVISIBLE);
        }

        mFullScreenView.setImageResource(R.drawable.small_screen_black);
    }

    /**
     * Touch plus motion saves and applies mode 3, touch alone 2, motion alone 1. With both off
     * nothing changes, which the click guards never allow.
     */
    private void updateInteractiveMode(boolean touchAvaliable, boolean motionAvaliable) {
        if (touchAvaliable && motionAvaliable) {
            Config.instance().setPlayerInteractiveMode(3);
            mCameraView.setInteractiveMode(3);
        } else if (touchAvaliable) {
            Config.instance().setPlayerInteractiveMode(2);
            mCameraView.setInteractiveMode(2);
        } else if (motionAvaliable) {
            Config.instance().setPlayerInteractiveMode(1);
            mCameraView.setInteractiveMode(1);
        }
    }

    /**
     * Turns error codes into a user message through MSG_CODE_ERROR: -3 storage, -4 not enough
     * storage, -5 too short. Other codes, and 0, send nothing; the return value is always 0.
     */
    private int printError(int value) {
        if (value != 0) {
            String error_str = "";
            switch (value) {
                case -3:
                    error_str = getResources().getString(R.string.err_mediarecorder_storage);
                    break;

                case -4:
                    error_str = getResources().getString(
                            R.string.err_mediarecorder_storage_not_enough);
                    break;

                case -5:
                    error_str = getResources().getString(R.string.record_too_short);
                    break;

                default:
                    return 0;
            }
            Message m = Message.obtain();
            m.what = MSG_CODE_ERROR;
            m.obj = error_str;
            mHandler.sendMessage(m);
        }
        return 0;
    }

    /**
     * Showing restarts a single 6 s auto-hide timer, so repeated taps keep the controls up; hiding
     * sets no timer.
     */
    public void showPlayerModeView(int visible) {
        mPlayerModeView.setVisibility(visible);
        if (visible == View.VISIBLE) {
            mHandler.removeMessages(MSG_HIDE_PLAYERMODE_VIEW);
            Message msg = Message.obtain();
            msg.what = MSG_HIDE_PLAYERMODE_VIEW;
            msg.arg1 = visible;
            mHandler.sendMessageDelayed(msg, 6000);
        }
    }

    public void refreshBattery() {
        mHandler.sendEmptyMessage(MSG_REFRESH_BATTERY);
    }

    /**
     * For a USB camera a running local recorder counts; for other cameras only the status reported
     * by the camera.
     */
    public boolean isRecording() {
        return RemoteCameraConnectManager.instance().isUsbCamera() ? mRecorder != null
                : mRecordStatus == RECORD_STATUS_STARTED;
    }

    /**
     * Turning the screen off stops a local USB recording and then preview; turning it on starts
     * preview again.
     */
    public void onScreenEvent(boolean screenOn) {
        if (RemoteCameraConnectManager.instance().isUsbCamera()) {
            if (!screenOn && mRecorder != null) {
                mRecorder.stopRecording();
                mRecorder = null;
                mRecordingFile = null;
            }
        }

        if (screenOn) {
            startPreview();
        } else {
            stopPreview();
        }
    }

    public void onBatteryLow(boolean low) {
        mBatteryLow = low ? 1 : 0;
    }

    public boolean isBatteryLow() {
        return mBatteryLow == 1;
    }

    /**
     * True while no battery report has been received yet, that is while mBatteryLow is still -1.
     */
    public boolean isGetBatteryLevel() {
        return mBatteryLow == -1 ? true : false;
    }

    /**
     * Volume keys act as a shutter only when active, not recording, connected and the shutter is
     * enabled, with one shot per press and 200 ms between shots. The key is consumed whenever the
     * page is active and not recording, even when no shot is taken.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isForward = false;

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (!mActivate || isRecording()) {
                // do nothing
            } else {
                long curentTime = System.currentTimeMillis();
                if (curentTime - mKeyDownTime > 200 && mConnectStatus == PLAYER_STATUS_CONNECTED && !mIsVolumeKeyDown
                        && mButtonTakePicture.isEnabled()) {
                    mKeyDownTime = System.currentTimeMillis();
                    mIsVolumeKeyDown = true;
                    onClickTakePicture();
                }
                isForward = true;
            }
        }

        return isForward;
    }

    /**
     * Releases the per-press lock so the next volume press can shoot again; volume keys are always
     * consumed here.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isForward = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mIsVolumeKeyDown = false;
            isForward = true;
        }

        return isForward;
    }

    /**
     * Posted to the handler so recorder and camera callbacks can call it from any thread. The
     * countdown menu item follows the shutter's visibility.
     */
    private void setTakePictureBtnVisible(final boolean visible) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (visible) {
                    mViewTakePic.setVisibility(View.VISIBLE);
                    mButtonTakePicture.setVisibility(View.VISIBLE);
                    if (mMenu != null && mMenu.findItem(R.id.camera_countdown) != null) {
                        mMenu.findItem(R.id.camera_countdown).setVisible(true);
                    }
                } else {
                    mViewTakePic.setVisibility(View.GONE);
                    mButtonTakePicture.setVisibility(View.GONE);
                    if (mMenu != null && mMenu.findItem(R.id.camera_countdown) != null) {
                        mMenu.findItem(R.id.camera_countdown).setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * Posted to the handler for the same reason as setTakePictureBtnVisible.
     */
    private void setRecordBtnVisible(final boolean visible) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (visible) {
                    mButtonRecord.setVisibility(View.VISIBLE);
                } else {
                    mButtonRecord.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Recording shows the stop image with no padding; idle shows the start image with
     * mRecordPadding on all sides.
     */
    private void setRecordState(boolean isRecording) {
        if (isRecording) {
            mButtonRecord.setImageResource(R.drawable.btn_stop_record);
            mButtonRecord.setPadding(0, 0, 0, 0); // make the button boarder disappeared
        } else {
            mButtonRecord.setImageResource(R.drawable.btn_start_record);
            mButtonRecord.setPadding(mRecordPadding, mRecordPadding, mRecordPadding, mRecordPadding);
        }
    }
}
