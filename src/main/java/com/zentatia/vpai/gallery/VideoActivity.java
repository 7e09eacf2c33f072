/*
 * Plays one spherical video, either a local file or a file streamed from a remote camera, with
 * seek, full-screen, display-mode, interaction-mode and projection controls. onCreate reads the
 * intent into mFileInfo and the title fields, then builds the VrMediaPlayer that decodes into the
 * SphericalMediaPlayer's surface, wires the views and opens the URI. Progress ticks, control-bar
 * timeouts, delete replies and download callbacks all pass through the single mHandler, whose
 * self-repeating 1 s MSG_PROGRESS loop drives updateProgress. Display, interaction and projection
 * choices are written to the Config singleton and read back when the views are built and when the
 * render surface appears. Remote files can be downloaded through HttpDownloadManager or deleted
 * over the WebSocket, with the reply arriving through the RemoteCameraConnectManager listener.
 */
package com.zentatia.vpai.gallery;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.common.share.PanoShotShareUtils;
import com.zentatia.vpai.Config;
import com.zentatia.vpai.R;
import com.zentatia.vpai.app.BaseActivity;
import com.zentatia.vpai.camera.RemoteCameraConnectManager;
import com.zentatia.vpai.camera.SystemMediaUtils;
import com.zentatia.vpai.util.DownloadTask;
import com.zentatia.vpai.util.HttpDownloadManager;
import com.zentatia.vpai.util.HttpRequestManager;
import com.zentatia.vpai.websocket.MyWebSocketListener;
import com.zentatia.vpai.widget.DisplayModeSwitcher;
import com.zentatia.vpai.widget.HorizontalImageText;
import com.zentatia.vpai.widget.TabPageView;
import com.pelvevan.vpai.VrPlayer.VrMediaPlayer;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for seek-bar, media-player, click, remote file-list and
 * renderer-gesture callbacks, so most user and player events end up in methods of this class.
 */
public class VideoActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnInfoListener
        ,View.OnTouchListener, View.OnClickListener, MediaPlayer.OnPreparedListener
        ,RemoteCameraConnectManager.OnRemoteFileListChange
        ,IGestureListener
{
    /**
     * Intent extra keys read by handleIntent: the file name and capture time are used only for
     * remote files, the size for both kinds.
     */
    public static final String KEY_FILE_NAME = "key_file_name";
    public static final String KEY_FILE_SIZE = "key_file_size";
    public static final String KEY_FILE_TIME = "key_file_time";
    public static final String KEY_REMOTE = "VIDEO_REMOTE";
    private static final String TAG = "Vpai_VideoActivity";

    /**
     * Delay in milliseconds before the control bars auto-hide; every show path removes any pending
     * hide message and posts it again, so the 6000 ms count restarts on each interaction.
     */
    protected static final int SHOW_PLAY_CTRL_DELAY_TIME = 6000;
    /**
     * These message codes form one run from 0x110 to 0x116 and do not collide.
     */
    protected static final int MSG_PROGRESS = 0x110;
    protected static final int MSG_DURATION = 0x111;
    protected static final int MSG_HIDE_VIDEO_CONTROL = 0x113;
    protected static final int MSG_HIDE_CONTROL_BOTTOMBAR = 0x114;
    private static final int MSG_DELETE_FILE_FINISH_TIMEOUT = 0x115;
    private static final int MSG_DELETE_FILE_FINISH = 0x116;
    private int mDisplayMode;
    private int mInteractiveMode;
    private int mProjectionMode;

    private TabPageView[] mModeViews = new TabPageView[2];
    private TabPageView mVrView;
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[2];
    private HorizontalImageText mInteractiveModeTouchView, mInteractiveModeMotionView;
    private TextView mDuration, mTime, mMotionView, mTouchMotionView, mTouchView;
    private SeekBar mPlayerSeekBar;
    private SphericalMediaPlayer mSphericalMediaPlayer;
    private VrMediaPlayer mVrMediaPlayer;
    private Surface mSurface;
    private View mTitleLayoutView, mVideoControlBarView, mPlayerSystembar, mPlayerModeView;
    private ImageView mStartPlayer, mDeleteView, mDownloadView, mPlayerSettingView, mFullScreen;
    private SquareProgressBar mDownloadProgressbar;
    private TextView mDownloadProgressbarText,mActionbarTitle;
    private DisplayModeSwitcher mDisplayModeSwitcher;
    /**
     * Set to 1 by updateProgress when playback is within 500 ms of the end or past it, 0
     * otherwise; while it is 1 a pause request rewinds to the start instead of pausing.
     */
    private int mPlaybackCompleted = 0;
    /**
     * Becomes true in onPrepared; after that, a progress tick that finds the player stopped pins
     * the seek bar and time label to the full duration.
     */
    private boolean mPrepared = false;
    private int mMarginBottom = 0;
    private Context mCon;
    private MyWebSocketListener mWebSocketListener = null;
    private String mName;
    private boolean mRemote = false;
    private String mTitle = "";
    /**
     * Tracks whether the full-screen bars are showing: doHideShowSystembar hides them when it is
     * true and shows them when it is false, and callers set or flip it around that call.
     */
    private boolean mShowCtrlBar = true;
    /**
     * True between fullScreen and exitFullScreen; decides whether a tap toggles all bars or only
     * the bottom control bar, and whether back leaves full screen or finishes the activity.
     */
    private boolean mIsFullScreen = false;
    private AlertDialog mAlertDialog;
    /**
     * False only while a remote delete request waits for its reply; the timeout message, the
     * finish message and onDestroy use it to know whether the file-list listener is still
     * registered.
     */
    private boolean mDeleteResponse = true;
    private String mFileName;
    private Uri mIntentUri;
    private FileInfo mFileInfo;
    private long mFileSize = 0;
    private SharedPreferences mPreferences;
    /**
     * Orientation locked in onCreate from the rotation at launch and restored by exitFullScreen.
     */
    private int mOriginalOrientation;
    private Resources mRes;
    private ProgressBar mProgressBar;
    /**
     * Reads Display.getRotation through reflection; any failure, including a missing method, falls
     * back to 0, which getScreenOrientation maps to portrait.
     */
    private int getScreenRotation(){
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int ret;
        try {
            Method getRotationMethod = display.getClass().getDeclaredMethod("getRotation");
            ret = (Integer) getRotationMethod.invoke(display);

        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Maps the display rotation to a fixed requested orientation. The reverse variants are used
     * only on SDK 8 and above, and an unknown rotation yields UNSPECIFIED.
     */
    private int getScreenOrientation(){
        int orientation;
        switch(getScreenRotation()) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                orientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                orientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        return orientation;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOriginalOrientation = getScreenOrientation();
        setRequestedOrientation(mOriginalOrientation);
        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        mCon = this;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        mRes = getResources();
        setContentView(R.layout.activity_video);
        // handleIntent runs first because initView reads mRemote and mTitle, and
        // initSphericalMediaPlayer runs before initView because initView pushes the saved
        // interaction mode into mSphericalMediaPlayer. If the intent has no data the activity is
        // already finishing, but setup still completes and only startVideo is skipped.
        handleIntent(getIntent());
        initSphericalMediaPlayer();
        initView();
        if (mIntentUri != null) {
            startVideo(mIntentUri);
        }
    }

    /**
     * Binds the controls, restores the saved display, interaction and projection choices from
     * Config into their selectors, and attaches the click handlers; it needs mSphericalMediaPlayer
     * to exist and handleIntent to have run.
     */
    private void initView() {
        mPlayerSystembar = findViewById(R.id.id_player_system_bar);
        mPlayerModeView = findViewById(R.id.player_mode_view);
        mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
        mDisplayModeViews[0].setOnClickListener(this);
        mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
        mDisplayModeViews[1].setOnClickListener(this);
        // The projection button always starts selected; the VR button is selected only when the
        // saved display mode is 102.
        mDisplayModeViews[0].setSelect(true);
        int displayMode = Config.instance().getPlayerDisplayMode();
        mDisplayModeViews[1].setSelect(displayMode==102);
        mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
        mInteractiveModeTouchView.setOnClickListener(this);
        mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
        mInteractiveModeMotionView.setOnClickListener(this);

        // 3 = touch and motion, 2 = touch only, 1 = motion only
        boolean motion = true;
        boolean touch = true;
        int interaction = Config.instance().getPlayerInteractiveMode();
        if(interaction==2){
            motion = false;
            touch = true;
        }else if(interaction==1){
            touch = false;
            motion = true;
        }
        mInteractiveModeTouchView.setSelect(touch);
        mInteractiveModeMotionView.setSelect(motion);
        // Writes the resolved mode back to Config and the renderer, so an unknown saved value is
        // normalised to 3.
        updateInteractiveMode(touch,motion);

        /// video control bar
        mVideoControlBarView = findViewById(R.id.video_bar_bottom);
        mDuration = (TextView) findViewById(R.id.video_duration);
        mTime = (TextView) findViewById(R.id.video_time);
        mPlayerSeekBar = (SeekBar) findViewById(R.id.player_seekbar);
        mPlayerSeekBar.setOnSeekBarChangeListener(this);
        // The bar range stays 0 until onPrepared delivers the duration through MSG_DURATION; both
        // progress and max are in milliseconds.
        mPlayerSeekBar.setMax(0);
        mPlayerSeekBar.setProgress(0);
        mStartPlayer = (ImageView) findViewById(R.id.video_play);
        mStartPlayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doPauseResume();
                // Toggling play also restarts the 6 s auto-hide countdown for the full-screen
                // bars.
                mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR,
                        SHOW_PLAY_CTRL_DELAY_TIME);
            }
        });
        mFullScreen = (ImageView) findViewById(R.id.video_activity_fullscreen);
        mFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any pending auto-hide is dropped first; fullScreen re-arms it directly, while
                // exitFullScreen re-arms it through doHideShowSystembar.
                mHandler.removeMessages( VideoActivity. MSG_HIDE_CONTROL_BOTTOMBAR);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    fullScreen();
                } else {
                    exitFullScreen();
                }
            }
        });
        // The icon matches the orientation at creation time: the expand icon in portrait, the
        // shrink icon otherwise.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ){
            mFullScreen.setImageResource(R.drawable.fullscreen);
        } else {
            mFullScreen.setImageResource(R.drawable.small_screen_black);
        }
        mDownloadView = (ImageView) findViewById(R.id.id_download);
        // For local files the same button shares instead of downloading, so its icon is swapped to
        // the share icon.
        if(!mRemote) {
            mDownloadView.setImageDrawable(getResources().getDrawable(R.drawable.ic_share));
        }
        mDownloadView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mRemote) {
                            pausePlay();
                            // The free space must exceed the file size by a reserve of 300,000,000
                            // in the same figures. Example: free space 1,000,000,000 and mFileSize
                            // 800,000,000 gives 800,000,000 > 700,000,000, so the low-storage
                            // toast shows and no download starts.
                            long freeSpace = com.zentatia.vpai.util.Util
                                    .getAvailableSpace(Config.VPAI_CAMERA_PATH);
                            if (mFileSize > freeSpace - 300 * 1000 * 1000) {
                                Toast.makeText(mCon, R.string.download_low_storage, Toast.LENGTH_SHORT).show();
                            } else {
                                downloadFile();
                            }
                        } else {
                            shareVideo(mIntentUri.toString());
                        }
                    }
                }
        );
        mDeleteView = (ImageView) findViewById(R.id.id_delete);
        mDeleteView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteCurrentFile();
                    }
                }
        );
        mPlayerSettingView = (ImageView)findViewById(R.id.id_player_setting);
        mPlayerSettingView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The setting button toggles the mode panel; closing it also closes the
                        // projection switcher popup and restores the idle icon.
                        if (mPlayerModeView.getVisibility() == View.VISIBLE ) {
                            mPlayerModeView.setVisibility(View.GONE);
                            mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
                            mDisplayModeSwitcher.closePopup();
                        } else {
                            mPlayerModeView.setVisibility(View.VISIBLE);
                            mPlayerSettingView.setImageResource(R.drawable.ic_player_setting_ing);
                        }
                    }
                }
        );
        mPlayerModeView.setVisibility(View.GONE);
        mDownloadProgressbar = (SquareProgressBar) findViewById(R.id.download_progressbar);
        mDownloadProgressbarText = (TextView) findViewById(R.id.download_progress);
        mProgressBar = (ProgressBar)findViewById(R.id.progressbar);

        mTitleLayoutView = findViewById(R.id.video_title_layout);
        mActionbarTitle = (TextView) findViewById(R.id.file_title);
        mActionbarTitle.setText(mTitle);
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);
        mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
        mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
            @Override
            public void onDisplayModeSelected(int mode) {
                // switcher selection: 1 = panorama, 2 = fisheye, 3 = asteroid
                switch (mode){
                    // Switcher values are translated to projection codes before use, e.g. switcher
                    // 3 (asteroid) becomes projection 1, which is sent to the renderer and then to
                    // the views and Config.
                    case 1:
                        mSphericalMediaPlayer.setProjectionMode(0);
                        changeProjectionModeViews(0);
                        break;
                    case 3:
                        mSphericalMediaPlayer.setProjectionMode(1);
                        changeProjectionModeViews(1);
                        break;
                    case 2:
                        mSphericalMediaPlayer.setProjectionMode(2);
                        changeProjectionModeViews(2);
                        break;
                    default:
                        break;

                }
            }
        });
        mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);
        // Restores the saved projection so the button icon and switcher highlight match what the
        // renderer draws.
        final int projectionMode = Config.instance().getProjectionMode();
        changeProjectionModeViews(projectionMode);
    }

    /**
     * Creates the decoder and connects it to the renderer: the TextureView lifecycle is forwarded
     * to mSphericalMediaPlayer, and the renderer's decode surface is handed to VrMediaPlayer so
     * decoded frames are drawn on the sphere.
     */
    private void initSphericalMediaPlayer(){
        mVrMediaPlayer = new VrMediaPlayer();
        mVrMediaPlayer.init();
        mVrMediaPlayer.setPreparedListener(this);
        mSphericalMediaPlayer = (SphericalMediaPlayer) findViewById(R.id.spherical_media_player);
        mSphericalMediaPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Once the texture exists the renderer gets its size and then the saved
                // interaction, projection and display modes from Config, so the on-screen view
                // starts in the stored state.
                mSphericalMediaPlayer.surfaceAvailable(surfaceTexture, width, height, 0);
                mSphericalMediaPlayer.setInteractiveMode(Config.instance().getPlayerInteractiveMode());
                mSphericalMediaPlayer.setProjectionMode(Config.instance().getProjectionMode());
                mSphericalMediaPlayer.setDisplayMode(Config.instance().getPlayerDisplayMode());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
                mSphericalMediaPlayer.updatePending(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false tells the TextureView not to release the SurfaceTexture itself;
                // the renderer is asked to free its own resources instead.
                mSphericalMediaPlayer.releaseResources();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }

        });
        mSphericalMediaPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {
            @Override
            public void onPrepareMedia() {
            }
        });
        mSphericalMediaPlayer.setOnGestureListener(this);
        // The decode surface is attached to the decoder before any file is opened; startVideo sets
        // it again after prepare when it is non-null.
        mSurface = mSphericalMediaPlayer.getVideoDecodeSurface();
        mVrMediaPlayer.setSurface( mSurface);
        mSphericalMediaPlayer.setProjectionMode(Config.instance().getProjectionMode());
    }

    // projection mode: 0 = panorama, 1 = asteroid, 2 = fisheye
    private void changeProjectionModeViews(int projectionMode) {
        if (projectionMode == 0) {
            mDisplayModeViews[0].changeView(R.drawable.panorama_normal, R.drawable.panorama_selected, R.string.str_panorama);
            mDisplayModeSwitcher.setCurrentMode(0);
        } else if(projectionMode  == 2) {
            mDisplayModeViews[0].changeView(R.drawable.fisheye_normal, R.drawable.fisheye_selected, R.string.str_fisheye);
            mDisplayModeSwitcher.setCurrentMode(1);
        } else if(projectionMode == 1) {
            mDisplayModeViews[0].changeView(R.drawable.asteroid_normal, R.drawable.asteroid_selected, R.string.str_asteroid);
            mDisplayModeSwitcher.setCurrentMode(2);
        }
        Config.instance().setProjectionMode(projectionMode);
    }
    /**
     * Keeps Config and the renderer on the same 1, 2 or 3 interaction code; if both flags are
     * false nothing is written, which the click handlers avoid by refusing to clear the last
     * selected option.
     */
    private void updateInteractiveMode(boolean touch, boolean motion){
        if(touch && motion){
            Config.instance().setPlayerInteractiveMode(3);
            mSphericalMediaPlayer.setInteractiveMode(3);
        }else if(touch ){
            Config.instance().setPlayerInteractiveMode(2);
            mSphericalMediaPlayer.setInteractiveMode(2);
        }else if(motion ){
            Config.instance().setPlayerInteractiveMode(1);
            mSphericalMediaPlayer.setInteractiveMode(1);
        }
    }

    /**
     * Opens the URI string in the decoder together with mWebSocketListener and prepares it;
     * readiness arrives later through onPrepared. A null URI does nothing.
     */
    public void startVideo(Uri uri)
    {
        if(uri!=null){
            mVrMediaPlayer.openRemoteFile(uri.toString(), mWebSocketListener);
            mVrMediaPlayer.prepare();
            mVrMediaPlayer.getPlayer().setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

                }
            });
            if(mSurface!=null) {
                mVrMediaPlayer.setSurface(mSurface);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                // The back controls leave full screen first and finish the activity only from
                // windowed mode, the same rule as onBackPressed.
                if(mIsFullScreen) {
                    exitFullScreen();
                } else {
                    finish();
                }
                break;
            case R.id.displaymode_panorama:
                mDisplayModeSwitcher.showSwitcher();
                break;
            case R.id.displaymode_vr:
                // display mode: 101 = normal, 102 = VR
                int mode;
                // Toggles between normal (101) and VR (102); turning VR on also enters full screen
                // when needed, and the choice goes to both the renderer and Config.
                if (mDisplayModeViews[1].isSelected() ) {
                    mode = 101;
                    mDisplayModeViews[1].setSelect(false);
                } else {
                    mode = 102;
                    mDisplayModeViews[1].setSelect(true);
                    if ( !mIsFullScreen ) {
                        fullScreen();
                    }
                }
                mSphericalMediaPlayer.setDisplayMode(mode);
                Config.instance().setPlayerDisplayMode(mode);
                break;
            case R.id.interactivemode_touch:
                // Deselecting touch is refused while motion is off, so at least one interaction
                // stays active.
                if(mInteractiveModeTouchView.isSelected() && !mInteractiveModeMotionView.isSelected()){
                    break;
                }
                mInteractiveModeTouchView.setSelect(!mInteractiveModeTouchView.isSelected());
                updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
                break;
            case R.id.interactivemode_motion:
                // Deselecting motion is refused while touch is off, and also whenever the renderer
                // is in VR display mode 102, so motion stays on in VR.
                if(mInteractiveModeMotionView.isSelected() && !mInteractiveModeTouchView.isSelected() ||
                        mInteractiveModeMotionView.isSelected() && mSphericalMediaPlayer.getDisplayMode() == 102){
                    break;
                }
                mInteractiveModeMotionView.setSelect(!mInteractiveModeMotionView.isSelected());
                updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
                break;
            default:
                break;
        }
    }

    /**
     * Pauses before a download starts. It does nothing when the player is idle; within the last
     * 500 ms it rewinds to 0 and fires an immediate progress tick instead of pausing.
     */
    private void pausePlay() {
        MediaPlayer mediaPlayer = mVrMediaPlayer.getPlayer();
        if ( mediaPlayer.isPlaying() ) {

            if(mPlaybackCompleted == 1){
                mediaPlayer.seekTo(0);
                mPlaybackCompleted = 0;
                mHandler.removeMessages(MSG_PROGRESS);
                mHandler.sendEmptyMessage(MSG_PROGRESS);
            }  else {
                mVrMediaPlayer.onPause();
                updatePausePlay();
                mHandler.removeMessages(MSG_PROGRESS);
            }
        }
    }

    /**
     * Play/pause button action. While playing it behaves like pausePlay; while stopped it resumes,
     * refreshes the icon and restarts the 1 s progress loop with an immediate tick.
     */
    private void doPauseResume() {
        MediaPlayer mediaPlayer = mVrMediaPlayer.getPlayer();
        if (mediaPlayer.isPlaying()) {
            if(mPlaybackCompleted == 1) {
                mediaPlayer.seekTo(0);
                mPlaybackCompleted = 0;
                mHandler.removeMessages(MSG_PROGRESS);
                mHandler.sendEmptyMessage(MSG_PROGRESS);
            } else {
                mVrMediaPlayer.onPause();
                updatePausePlay();
                mHandler.removeMessages(MSG_PROGRESS);
            }
        } else {
            mVrMediaPlayer.onResume();
            updatePausePlay();
            mHandler.sendEmptyMessage(MSG_PROGRESS);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration conf)
    {
        super.onConfigurationChanged(conf);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen();
        } else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullScreen();
        }
    }

    /**
     * Returns to windowed mode and restores the launch orientation. mShowCtrlBar is set false
     * before doHideShowSystembar, so that call shows the bars and re-arms the auto-hide timer.
     */
    public void exitFullScreen() {
        mIsFullScreen = false;
        mShowCtrlBar = false;
        doHideShowSystembar();
        setRequestedOrientation(mOriginalOrientation);

        // Starts from the current flags so unrelated system UI bits are kept; only the navigation,
        // fullscreen and immersive bits are cleared, each only on SDK levels where that flag
        // exists.
        int oldFlags = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = oldFlags;

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mFullScreen.setImageResource(R.drawable.fullscreen);
    }

    /**
     * Forces landscape and sets the hiding flags on SDK levels where each exists. The bars count
     * as shown, mShowCtrlBar true, until the 6 s MSG_HIDE_CONTROL_BOTTOMBAR hides them.
     */
    private void fullScreen() {
        mIsFullScreen = true;
        mShowCtrlBar = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        int oldFlags = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = oldFlags;

        // Navigation bar hiding:  Backwards compatible to ICS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // Status bar hiding: Backwards compatible to Jellybean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mFullScreen.setImageResource(R.drawable.small_screen_black);
        mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR, SHOW_PLAY_CTRL_DELAY_TIME);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mVrMediaPlayer != null) {
            int duration = mVrMediaPlayer.getPlayer().getDuration();
            if (duration > 0) {
                Message msg = mHandler.obtainMessage(MSG_DURATION, duration, 0);
                mHandler.sendMessage(msg);
            }
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR, SHOW_PLAY_CTRL_DELAY_TIME);
            mHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
            mPrepared = true;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    @Override
    public void onProjectModeChange(int type)
    {
        changeProjectionModeViews(type);
        if (mDisplayModeSwitcher != null)
            mDisplayModeSwitcher.closePopup();
    }

    @Override
    public void onClick(MotionEvent e) {
        if (mIsFullScreen) {
            // doHideShowSystembar reads the old mShowCtrlBar, so the flip must come after it: true
            // hides the bars and the flag then becomes false, ready for the next tap to show them.
            doHideShowSystembar();
            mShowCtrlBar = !mShowCtrlBar;
            mHandler.removeMessages(MSG_HIDE_VIDEO_CONTROL);
        } else {
            doHideShowVideoControl();
        }
        if (mDisplayModeSwitcher != null)
            mDisplayModeSwitcher.closePopup();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mVrMediaPlayer != null) {
            mVrMediaPlayer.onResume();
            updatePausePlay();
            mHandler.sendEmptyMessage(MSG_PROGRESS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MediaPlayer mediaPlayer = mVrMediaPlayer.getPlayer();
        if (mediaPlayer.isPlaying()) {
            if(mPlaybackCompleted == 1) {
                mediaPlayer.seekTo(0);
                mPlaybackCompleted = 0;
                mHandler.removeMessages(MSG_PROGRESS);
                mHandler.sendEmptyMessage(MSG_PROGRESS);
            } else {
                mVrMediaPlayer.onPause();
                updatePausePlay();
                mHandler.removeMessages(MSG_PROGRESS);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mVrMediaPlayer.onDestroy();
        mSphericalMediaPlayer.onDestroy();
        if (!mDeleteResponse) {
            if (mRemote) {
                RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(mIsFullScreen) {
            exitFullScreen();
        } else {
            finish();
        }
    }

    /**
     * Shows the pause icon only while playing and not within the final 500 ms; otherwise the play
     * icon.
     */
    private void updatePausePlay() {
        MediaPlayer mediaPlayer = mVrMediaPlayer.getPlayer();
        if (mediaPlayer.isPlaying() && mPlaybackCompleted == 0) {
            mStartPlayer.setImageResource(R.drawable.btn_pause);
        } else {
            mStartPlayer.setImageResource(R.drawable.btn_play);
        }
    }

    /**
     * Formats milliseconds as mm:ss, or h:mm:ss once an hour is reached, truncating fractions of a
     * second. Example: 3,725,000 ms gives 3725 s and prints 1:02:05; 65,000 ms prints 01:05.
     */
    private String stringForTime(long timeMs) {
        int totalSeconds = (int) timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                .toString()
                : String.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * One tick of the progress loop. Example with duration 10,000: position 9,600 leaves 400 <
     * 500, so mPlaybackCompleted becomes 1; a position of 10,050 is also clamped to 10,000 for
     * display. A zero duration always counts as not completed.
     */
    private void updateProgress() {
        MediaPlayer mediaPlayer = mVrMediaPlayer.getPlayer();
        if (mediaPlayer != null) {
            int position = mediaPlayer.getCurrentPosition();
            int duration = mediaPlayer.getDuration();
            if (duration == 0 || ((duration - position) >= 500)) {
                mPlaybackCompleted = 0;
            } else {
                mPlaybackCompleted = 1;
            }
            if (duration > 0 && (duration - position) <= 0) {
                position = duration;
            }
            mTime.setText(stringForTime(position));
            mPlayerSeekBar.setProgress(position);
            // While stopped, the tick removes the MSG_PROGRESS that the handler queued just before
            // calling here, which ends the loop until something posts it again.
            if (mediaPlayer.isPlaying()) {
                mStartPlayer.setImageResource(R.drawable.btn_pause);
            } else {
                if (mPrepared) {
                    int endpos = mPlayerSeekBar.getMax();
                    mPlayerSeekBar.setProgress(endpos);
                    mTime.setText(stringForTime(endpos));
                }
                mStartPlayer.setImageResource(R.drawable.btn_play);
                mHandler.removeMessages(MSG_PROGRESS);
            }
        }
    }

    /**
     * Hides or shows the settings bar, bottom control bar and title together according to
     * mShowCtrlBar, without changing the flag. Hiding also closes the mode panel and switcher
     * popup; showing brings the bars above the video and restarts the 6 s hide timer.
     */
    private void doHideShowSystembar() {
        if (mShowCtrlBar) {
            if (mPlayerModeView.getVisibility() == View.VISIBLE ) {
                mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
                mPlayerModeView.setVisibility(View.GONE);
                mDisplayModeSwitcher.closePopup();
            }
            mPlayerSystembar.setVisibility(View.INVISIBLE);
            mVideoControlBarView.setVisibility(View.INVISIBLE);
            mTitleLayoutView.setVisibility(View.INVISIBLE);
        } else {
            mPlayerSystembar.bringToFront();
            mPlayerSystembar.setVisibility(View.VISIBLE);
            mVideoControlBarView.bringToFront();
            mVideoControlBarView.setVisibility(View.VISIBLE);
            mTitleLayoutView.setVisibility(View.VISIBLE);
            mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR, SHOW_PLAY_CTRL_DELAY_TIME);
        }
    }

    /**
     * Windowed-mode toggle for the bottom bar alone; showing it schedules MSG_HIDE_VIDEO_CONTROL,
     * which calls back here after 6 s to hide it if the activity is still windowed.
     */
    private void doHideShowVideoControl() {
        if (mVideoControlBarView.getVisibility() == View.VISIBLE) {
            mVideoControlBarView.setVisibility(View.INVISIBLE);
            mHandler.removeMessages(MSG_HIDE_VIDEO_CONTROL);
        } else {
            mVideoControlBarView.bringToFront();
            mVideoControlBarView.setVisibility(View.VISIBLE);
            mHandler.removeMessages(MSG_HIDE_VIDEO_CONTROL);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_VIDEO_CONTROL,
                    SHOW_PLAY_CTRL_DELAY_TIME);
        }
    }

    /**
     * The single queue for UI work; it is created while the activity is constructed, so its
     * messages and posted runnables run on that thread, the one that owns the views.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    // Re-posting before updateProgress lets updateProgress cancel this very
                    // message once playback has stopped; in the other order a stopped player would
                    // still get another tick.
                    sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
                    updateProgress();
                    break;
                case MSG_DURATION: {
                    // arg1 carries the duration in milliseconds from onPrepared, for both the bar
                    // range and the duration label.
                    mPlayerSeekBar.setMax(msg.arg1);
                    mDuration.setText(stringForTime(msg.arg1));
                }
                break;
                case MSG_HIDE_VIDEO_CONTROL:
                    if (!mIsFullScreen) {
                        doHideShowVideoControl();
                    }
                    break;
                case MSG_HIDE_CONTROL_BOTTOMBAR:
                    // The bars are marked hidden even in windowed mode, where hidePlayerSystembar
                    // changes no views.
                    mShowCtrlBar = false;
                    hidePlayerSystembar();
                    break;
                case MSG_DELETE_FILE_FINISH_TIMEOUT:
                    // Acts only while a delete reply is still pending. A reply that already
                    // arrived has set mDeleteResponse back to true, so a late timeout does nothing.
                    if (!mDeleteResponse) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(VideoActivity.this);
                        Toast.makeText(
                                mCon,
                                mCon.getString(R.string.tip_delete_fail),
                                Toast.LENGTH_SHORT).show();
                        mDeleteResponse = true;
                    }
                    break;
                case MSG_DELETE_FILE_FINISH:
                    // Camera reply: stops the spinner, unregisters the listener and clears the
                    // pending flag so a later timeout is ignored; result 0 means success and
                    // closes the activity, any other value shows the failure toast.
                    mProgressBar.setVisibility(View.INVISIBLE);
                    RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(VideoActivity.this);
                    mDeleteResponse = true;
                    if (msg.arg1 == 0) {
                        Toast.makeText(mCon, getString(R.string.tip_delete_success), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(mCon,
                                getString(R.string.tip_delete_fail),
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
                default:
                    break;
            }
        }

    };


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks only when the user releases the thumb; the progress is in milliseconds because the
        // bar's max is the duration.
        int progress = seekBar.getProgress();
        if (mVrMediaPlayer.getPlayer() != null) {
            mVrMediaPlayer.getPlayer().seekTo(progress);
        }

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    /**
     * Auto-hide target in full screen: hides all bars and closes the mode panel and switcher
     * popup; in windowed mode it does nothing.
     */
    public void hidePlayerSystembar() {
        if (mIsFullScreen) {
            mPlayerSystembar.setVisibility(View.INVISIBLE);
            if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
                mPlayerModeView.setVisibility(View.GONE);
                mDisplayModeSwitcher.closePopup();
            }
            mVideoControlBarView.setVisibility(View.INVISIBLE);
            mTitleLayoutView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills mFileInfo and the title from the intent. A file URI is handled as a local file, any
     * other scheme as a remote camera file. The title prefers a date read from the file name by
     * Util.name2DateString, then a timestamp formatted as yyyy-MM-dd HH:mm, and for remote files
     * finally the raw name.
     */
    private void handleIntent(Intent intent){

        mIntentUri = intent.getData();
        // Without data there is nothing to play; finish only schedules closing, so onCreate
        // carries on with mIntentUri null.
        if (mIntentUri == null) {
            finish();
        } else {
            mFileInfo = new FileInfo();
            mFileInfo.fileType = 2;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
                    Locale.US);

            if (mIntentUri.getScheme().compareTo("file") == 0) {
                mRemote = false;

                String file = mIntentUri.getPath();
                File videoFile = new File(file);

                // mName is what shareVideo passes on, and it is set only for local files.
                mName = videoFile.getName();
                mTitle = Util.name2DateString(videoFile.getName());
                if(mTitle==null){
                    mTitle = sdf.format(new Date(videoFile.lastModified()));
                }

                mFileSize = intent.getLongExtra(KEY_FILE_SIZE, 0);
                mFileInfo.name = mName;
                mFileInfo.path = file;

            } else {
                mRemote = true;
                // The remote name from the extra is used as the filename in the delete request and
                // as the download name through mFileInfo.
                mFileName = intent.getStringExtra(KEY_FILE_NAME);
                mTitle = Util.name2DateString(mFileName);
                if(mTitle== null){
                    // Remote fallback: a capture time above 0 in KEY_FILE_TIME is formatted;
                    // otherwise the file name itself becomes the title.
                    long filetime = intent.getLongExtra(KEY_FILE_TIME, 0);
                    if( filetime > 0 ){
                        mTitle = sdf.format(new Date(intent.getLongExtra(KEY_FILE_TIME, 0)));
                    }else if( mFileName != null ){
                        mTitle = mFileName;
                    }
                }

                // Remote FileInfo keeps the full URI as its url, which downloadFile uses to find
                // an earlier task and to build the new one.
                mFileInfo.url = mIntentUri.toString();
                mFileInfo.name = mFileName;
            }
            mFileSize = intent.getLongExtra(KEY_FILE_SIZE, 0);
            mFileInfo.lsize = mFileSize;
            invalidateOptionsMenu();
        }
    }

    private void setActionBarMidtitleAndUpIndicator(String title, int upRes) {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (actionBar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                actionBar.setHomeAsUpIndicator(upRes);
            actionBar.setTitle(R.string.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            TextView textview = new TextView(this);
            textview.setText(title);
            textview.setTextColor(Color.WHITE);
            textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
                    .getDimension(R.dimen.title_size));

            actionBar.setCustomView(textview, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            actionBar.setDisplayShowCustomEnabled(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    private int dip2px(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public void shareVideo(String filepath) {
        // Needs a network connection; without one a toast explains and nothing is shared. Sharing
        // goes by mName, the local file name set in handleIntent.
        if (!com.zentatia.vpai.util.Util.isNetworkAvailable(this)) {
            Toast.makeText(this,
                    getString(R.string.error_network_not_available),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        PanoShotShareUtils.shareFiles(this, mName, 2);
    }

    /**
     * Starts a download of the remote file. Any task already registered for the same URL is
     * cancelled first, even when the file then turns out to exist at mFileInfo.getFullPath() and
     * no new task starts. The new task is put in the manager's task-to-FileInfo map before
     * requestDownload is called.
     */
    private void downloadFile() {

        DownloadTask oldTask = HttpDownloadManager
                .instance().getDownloadTask(mFileInfo.url);
        if (oldTask != null) {
            HttpDownloadManager.instance().cancelDownload(oldTask);
        }

        if (com.zentatia.vpai.util.Util.isFileExist(mFileInfo.getFullPath())) {
            Resources res = getResources();
            String dupmsg = res.getString(R.string.already_downloaded);
            Toast.makeText(getApplicationContext(), dupmsg,
                    Toast.LENGTH_SHORT).show();
        } else {
            DownloadTask downloadTask = new DownloadTask(mFileInfo.name,
                    mFileInfo.url, mOnDownloadListener);
            Map<DownloadTask, FileInfo> downloadinfos = HttpDownloadManager
                    .instance().getDownloadInfos();
            downloadinfos.put(downloadTask, mFileInfo);
            HttpDownloadManager.instance().requestDownload(downloadTask);
        }
    }

    /**
     * Download callbacks are re-posted to mHandler so progress bar and toast updates run on the
     * thread that owns the views, whatever thread the manager reports from.
     */
    private HttpDownloadManager.OnDownloadListener mOnDownloadListener = new HttpDownloadManager.OnDownloadListener() {

        @Override
        public void onDownloadStart(DownloadTask task) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.VISIBLE);
                    mDownloadProgressbarText.setVisibility(View.VISIBLE);
                    int value = 0;
                    mDownloadProgressbar.setProgress(value);
                    mDownloadProgressbarText.setText(value + "%");
                }
            });
        }

        @Override
        public void onDownloadEnd(final DownloadTask task, final boolean state) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.GONE);
                    mDownloadProgressbarText.setVisibility(View.GONE);
                    int resid = R.string.download_success;
                    // A false state means failure, so the error text replaces the success text.
                    if (!state) {
                        resid = R.string.download_error;
                    }
                    String msg = getResources().getString(resid);
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                }
            });
        }

        @Override
        public void onDownloadProgress(final DownloadTask task, final int curLen) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.VISIBLE);
                    mDownloadProgressbarText.setVisibility(View.VISIBLE);
                    // The percentage comes from the task itself rather than from curLen; a value
                    // of 42 shows as the download_progress label followed by ": 42%".
                    int value = task.getProgress();
                    mDownloadProgressbar.setProgress(value);
                    String progressText = getString(R.string.download_progress) + ": " + value +"%";
                    mDownloadProgressbarText.setText(progressText);
                }

            });
        }

    };

    private void deleteCurrentFile() {
        // Opens a confirmation dialog only when none is showing, so repeated taps do not stack
        // dialogs.
        if ((mAlertDialog == null)|| !mAlertDialog.isShowing()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mCon, AlertDialog.THEME_HOLO_DARK);
            builder.setTitle(R.string.delete_dlg_title);
            builder.setMessage(R.string.delete_dlg_msg);
            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            mHandler.post(new Runnable() {
                              @Override
                              public void run(){
                                // Remote delete: playback stops, the activity registers for the
                                // reply, and mDeleteResponse is set false to mark the request
                                // pending before it is sent. Local delete: the file is removed and
                                // the path is passed to SystemMediaUtils.deleteVideo; success
                                // closes the activity.
                                mProgressBar.setVisibility(View.VISIBLE);
                                if (mRemote){
                                    if (mVrMediaPlayer != null) {
                                        mVrMediaPlayer.stop();
                                    }
                                    RemoteCameraConnectManager.instance().addOnRemoteFileListChange(VideoActivity.this);
                                    mDeleteResponse = false;
                                    doDeleteRemoteFile();
                                } else {
                                    String path = mIntentUri.getPath();
                                    File file = new File(path);
                                    if (delFile(file)) {
                                        SystemMediaUtils.deleteVideo(VideoActivity.this, path);
                                        Toast.makeText(mCon, getString(R.string.tip_delete_success), Toast.LENGTH_SHORT).show();
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                        finish();
                                    } else {
                                        mProgressBar.setVisibility(View.INVISIBLE);
                                        Toast.makeText(mCon, getString(R.string.tip_delete_fail), Toast.LENGTH_SHORT).show();
                                    }
                                }
                              }
                            });
                            // The dialog closes right after posting, so the delete work runs after
                            // this click handler returns.
                            mAlertDialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertDialog.dismiss();
                        }
                    });
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }

    }

    /**
     * Returns true when the file was deleted or did not exist, and false when delete fails or
     * throws.
     */
    private boolean delFile(File f){
        boolean result = true;
        try {
            if (f.exists()) {
                result = f.delete();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Sends an action of deletefiles with a one-entry list holding mFileName over the WebSocket
     * when a request manager exists, then arms a 20,000 ms timeout. A reply through
     * onDeleteFileResponse before then sets mDeleteResponse, so the timeout does nothing; without
     * a reply the timeout reports failure.
     */
    private void doDeleteRemoteFile() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jso = new JSONObject();
                    jso.put("action", "deletefiles");
                    JSONArray list = new JSONArray();
                    JSONObject files = new JSONObject();
                    files.put("filename", mFileName);
                    list.put(files);
                    jso.put("list", list);
                    if (HttpRequestManager.instance() != null)
                        HttpRequestManager.instance().requestWebSocket(jso.toString());
                    mHandler.removeMessages(MSG_DELETE_FILE_FINISH_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_DELETE_FILE_FINISH_TIMEOUT, 20000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onDeleteFileResponse(int result){
        Message msg = new Message();
        msg.what = MSG_DELETE_FILE_FINISH;
        msg.arg1 = result;
        mHandler.sendMessage(msg);
    }
    @Override
    public void onRemoteFileListChange(int ret, List<FileInfo> fileInfos) {}

    /**
     * Stores an interaction code in the default shared preferences under
     * key_preferences_interactive_mode, writing synchronously with commit; nothing is stored if
     * the preferences are not loaded yet.
     */
    public void saveInteractiveMode(int interactiveMode) {
        if (mPreferences != null){
            SharedPreferences.Editor ed = mPreferences.edit();
            ed.putInt("key_preferences_interactive_mode", interactiveMode);
            ed.commit();
        }
    }
}
