/*
 * Shows one spherical photo in a SphericalMediaPlayer view. The photo is either a local file or a
 * remote camera file fetched by URL, and the screen also offers share or download, delete,
 * projection, display and interaction controls. onCreate reads the intent first, so mRemote, mUrl
 * and mFilePath are set before the views and the player's prepare callback use them. For remote
 * photos a background WorkThread decodes the image and posts DECODE_START and DECODE_FINISH to
 * mHandler, which gives the bitmap to the player on the main thread. Mode choices are written back
 * to Config, and remote deletes wait for onDeleteFileResponse or a 20-second timeout.
 */
package com.zentatia.vpai.gallery;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.common.share.PanoShotShareUtils;
import com.zentatia.common.util.Match4Req;
import com.zentatia.common.util.WorkReq;
import com.zentatia.common.util.WorkThread;
import com.zentatia.vpai.Config;
import com.zentatia.vpai.R;
import com.zentatia.vpai.app.BaseActivity;
import com.zentatia.vpai.camera.RemoteCameraConnectManager;
import com.zentatia.vpai.camera.SystemMediaUtils;
import com.zentatia.vpai.util.DownloadTask;
import com.zentatia.vpai.util.HttpDownloadManager;
import com.zentatia.vpai.util.HttpRequestManager;
import com.zentatia.vpai.util.LruCache;
import com.zentatia.vpai.widget.DisplayModeSwitcher;
import com.zentatia.vpai.widget.HorizontalImageText;
import com.zentatia.vpai.widget.TabPageView;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the player's gesture listener (taps and projection changes) and as the camera manager's
 * listener for delete replies, besides handling the screen's own view clicks.
 */
public class PhotoActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener, RemoteCameraConnectManager.OnRemoteFileListChange, IGestureListener {
	private final static String TAG = "Vpai_PhotoActivity";
	public static final String KEY_REMOTE = "key_remote";
	public static final String KEY_PHOTO_PATH = "key_photo_path";
	public static final String KEY_PHOTO_CURRENT = "key_photo_current";
	public static final String KEY_URL_STRING = "key_url_string";
	public static final String KEY_JSON_STRING = "key_json_string";
	public static final String KEY_FILE_SIZE = "key_file_size";
	private Uri mIntentUri;

	private SphericalMediaPlayer mSphericalMediaPlayer;

	private DisplayModeSwitcher mDisplayModeSwitcher;
	private HorizontalImageText[] mDisplayModeViews;
	private HorizontalImageText mInteractiveModeTouchView;
	private HorizontalImageText mInteractiveModeMotionView;
	private View mTitleLayoutView;
	private View mPlayerSystembar;
	private ImageView mDownloadView;
	private ImageView mDeleteView;
	private SquareProgressBar mDownloadProgressbar;
	private TextView mDownloadProgressbarText;
	private ImageView mPlayerSettingView;
	private TabPageView mVrView;
	private View mPlayerModeView;
	private ProgressBar mProgressBar;
	
	private Context mContext;
	private Resources mRes;
	private boolean mIsFullScreen = false;
	private AlertDialog mDeleteDialog;
	/**
	 * True when no remote delete reply is outstanding; a remote delete sets it false and either
	 * the reply or the timeout sets it back, so only the first of the two acts.
	 */
	private boolean mDeleteResponse = true;
	private String mActionbarTitle = "";
	private long mFileSize = 0;
	/**
	 * Whether the bars count as shown in full screen; doHideShowSystembar reads it to choose hide
	 * or show, and callers flip it afterwards.
	 */
	private boolean mShowCtrlBar = true;
	/**
	 * Milliseconds the bars stay visible in full screen before MSG_HIDE_CONTROL_BOTTOMBAR hides
	 * them.
	 */
	protected static final int SHOW_PLAY_CTRL_DELAY_TIME = 6000;

	private Bitmap mBitmap;
	private static final int MSG_DELETE_FILE_FINISH_TIMEOUT = 277;
	private static final int MSG_DELETE_FILE_FINISH = 278;
	private static final int DECODE_START = 1002;
	private static final int DECODE_FINISH = 1003;
	private static final int MSG_HIDE_CONTROL_BOTTOMBAR = 4100;
	
	private String mCurrentPath;
	private String mCurrentName;
	private String mUrl;
	private String mFilePath;
	private boolean mRemote;
	
	private WorkThread mDecodeWorkThread = null;
	private FileInfo mFileInfo;
	/**
	 * Created during activity construction on the main thread, so every message below runs on the
	 * UI thread even when a worker thread sends it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DECODE_START:
				mProgressBar.setVisibility(View.VISIBLE);
				break;

			case DECODE_FINISH:
				mProgressBar.setVisibility(View.INVISIBLE);
				// Drops any further queued finish messages, so only this decoded bitmap reaches
				// the player.
				removeMessages(DECODE_FINISH);
				Bitmap bitmap = (Bitmap)msg.obj;
				// A failed decode only hides the progress bar; the player keeps whatever it
				// already shows.
				if( bitmap == null ) {
					break;
				}

				mSphericalMediaPlayer.asPhoto(bitmap);
				break;
				
			case MSG_DELETE_FILE_FINISH_TIMEOUT:
				// If the reply already arrived, mDeleteResponse is true again and this late
				// timeout does nothing.
				if (!mDeleteResponse) {
					mProgressBar.setVisibility(View.INVISIBLE);
					RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(PhotoActivity.this);
					Toast.makeText(mContext, mContext.getString(R.string.tip_delete_fail), Toast.LENGTH_SHORT).show();
					mDeleteResponse = true;
				}
				break;
				
			case MSG_DELETE_FILE_FINISH:
				mProgressBar.setVisibility(View.INVISIBLE);
				RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(PhotoActivity.this);
				mDeleteResponse = true;
				// arg1 carries ret from onDeleteFileResponse; 0 is treated as success and closes
				// the screen, any other value only shows the failure toast.
				if (msg.arg1 == 0) 
				{
					Toast.makeText(mContext, getString(R.string.tip_delete_success), Toast.LENGTH_SHORT).show();
					finish();
				}
				else {
					Toast.makeText(mContext, getString(R.string.tip_delete_fail), Toast.LENGTH_SHORT).show();
				}
				break;
				
			// Fired six seconds after the bars were shown; hidePlayerSystembar acts only in full
			// screen, so outside it this just clears mShowCtrlBar.
			case MSG_HIDE_CONTROL_BOTTOMBAR:
				mShowCtrlBar = false;
				hidePlayerSystembar();
				break;
			default:
				break;
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, hence before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		// Must run before initSphericalMediaPlayer and initView, which read mRemote, mUrl,
		// mFilePath and mActionbarTitle.
		handleIntent(getIntent());
		
		mRes = getResources();
		mContext = this;
		
		initSphericalMediaPlayer();
		initView();
		// Local photos are decoded on the calling thread in loadImage, so only remote ones need a
		// decode thread.
		if( mRemote ) {
			mDecodeWorkThread = new WorkThread( "CacheDecode" );
			mDecodeWorkThread.start();
		}
	}
	
	private void initView() {
		mPlayerSystembar = findViewById(R.id.id_player_system_bar);
		mPlayerModeView = findViewById(R.id.player_mode_view);
		
		mTitleLayoutView = findViewById(R.id.title_layout);
		TextView fileTitle = (TextView) findViewById(R.id.file_title);
		// Turns a name such as "Pa_b_c_d_e_f-x.jpg" into "a/b/c d:e:f" for the title.
		fileTitle.setText(getPictureDate(mActionbarTitle));
		findViewById(R.id.back_image).setOnClickListener(this);
		findViewById(R.id.back_text).setOnClickListener(this);
		
		mDisplayModeViews = new HorizontalImageText[2];
		mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
		mDisplayModeViews[0].setOnClickListener(this);
		mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
		mDisplayModeViews[1].setOnClickListener(this);
		
		// The first button always shows as selected; it opens the projection switcher rather than
		// toggling.
		mDisplayModeViews[0].setSelect(true);
		int displayMode = Config.instance().getPlayerDisplayMode();
		// 102: VR (dual) display mode
		mDisplayModeViews[1].setSelect(displayMode == 102);
		
		mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
		mInteractiveModeTouchView.setOnClickListener(this);
		mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
		mInteractiveModeMotionView.setOnClickListener(this);
		boolean touchSelect = true;
		boolean motionSelect = true;
		int interactiveMode = Config.instance().getPlayerInteractiveMode();
		// 2: touch only, 1: motion only
		if (interactiveMode == 2) {
			motionSelect = false;
		} else if (interactiveMode == 1) {
			touchSelect = false;
		}
		mInteractiveModeTouchView.setSelect(touchSelect);
		mInteractiveModeMotionView.setSelect(motionSelect);
		updateInteractiveMode(touchSelect, motionSelect);
		mProgressBar = (ProgressBar) findViewById(R.id.remote_file_progressbar);
		mDownloadView = (ImageView) findViewById(R.id.id_download);
		// For local photos the download button becomes a share button, and the click handler below
		// branches the same way.
		if( !mRemote ) {
			mDownloadView.setImageDrawable(getResources().getDrawable(R.drawable.ic_share));
		}
		mDownloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mRemote) {
					long availBlockNum = com.zentatia.vpai.util.Util.getAvailableSpace(Config.VPAI_CAMERA_PATH);
					// Keeps a margin of 300000000 below the reported space; for example, with
					// 1000000000 available, an 800000000-byte file fails because 800000000 >
					// 700000000.
					if( mFileSize > (availBlockNum - 300000000)) {
						Toast.makeText(mContext, R.string.download_low_storage, Toast.LENGTH_SHORT).show();
					} else {
						downloadFile();
					}
				} else {
					shareImage( mCurrentPath + "/" + mCurrentName );
				}
			}});
		mDeleteView = (ImageView)findViewById(R.id.id_delete);
		mDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCurrentFile();
			}});
		
		mPlayerSettingView = (ImageView) findViewById(R.id.id_player_setting);
		mPlayerSettingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the mode panel and swaps the icon; closing the panel also closes the
				// switcher popup.
				if (mPlayerModeView.getVisibility() == View.VISIBLE) {
					mPlayerModeView.setVisibility(View.GONE);
					mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
					mDisplayModeSwitcher.closePopup();
				} else {
					mPlayerModeView.setVisibility(View.VISIBLE);
					mPlayerSettingView.setImageResource(R.drawable.ic_player_setting_ing);
				}
			}
		});
		mPlayerModeView.setVisibility(View.GONE);
		mDownloadProgressbar = (SquareProgressBar) findViewById(R.id.download_progressbar);
		mDownloadProgressbarText = (TextView) findViewById(R.id.download_progress);
		mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
		mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
			@Override
			public void onDisplayModeSelected(int mode) {
				// Switcher indices and player projection numbers differ: switcher 1, 2 and 3 map
				// to projections 0, 2 and 1, and changeProjectionModeViews maps them back to
				// switcher positions 0, 1 and 2.
				switch (mode) {
				case 1: // panorama
					mSphericalMediaPlayer.setProjectionMode(0);
					changeProjectionModeViews(0);
					break;
					
				case 2: // fisheye
					mSphericalMediaPlayer.setProjectionMode(2);
					changeProjectionModeViews(2);
					break;
					
				case 3: // asteroid
					mSphericalMediaPlayer.setProjectionMode(1);
					changeProjectionModeViews(1);
					break;
				}
			}
		});
		mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);
		// Restores the last saved projection so the button icon and switcher match the player.
		changeProjectionModeViews(Config.instance().getProjectionMode());
	}
	
	/**
	 * Strips a trailing ".jpg", everything from the first '-' (only when it is not at index 0) and
	 * a leading 'P'. If exactly six '_' parts remain they are formatted as a/b/c d:e:f; otherwise
	 * the trimmed name is returned, and null or empty is returned unchanged.
	 */
	private String getPictureDate(String pictureName) {
		if (pictureName == null || pictureName.isEmpty()) {
			return pictureName;
		}
		int pos = pictureName.lastIndexOf(".jpg");
		if (pos > 0) {
			pictureName = pictureName.substring(0, pos);
		}
		pos = pictureName.indexOf('-');
		if (pos > 0) {
			pictureName = pictureName.substring(0, pos);
		}
		pos = pictureName.indexOf('P');
		if (pos == 0) {
			pictureName = pictureName.substring(pos + 1);
		}
		String[] pictureSplit = pictureName.split("_");
		if (pictureSplit != null && pictureSplit.length == 6) {
			pictureName = String.format("%s/%s/%s %s:%s:%s", pictureSplit[0], pictureSplit[1], pictureSplit[2], pictureSplit[3], pictureSplit[4], pictureSplit[5]);
		}
		return pictureName;
	}

	/**
	 * Updates the first mode button's icons and label and the switcher's position; an unknown mode
	 * leaves the views alone but is still saved to Config.
	 */
	private void changeProjectionModeViews(int mode) {
		if (mode == 0) {
			mDisplayModeViews[0].changeView(R.drawable.panorama_normal, R.drawable.panorama_selected, R.string.str_panorama);
			mDisplayModeSwitcher.setCurrentMode(0);
		} else if (mode == 2) {
			mDisplayModeViews[0].changeView(R.drawable.fisheye_normal, R.drawable.fisheye_selected, R.string.str_fisheye);
			mDisplayModeSwitcher.setCurrentMode(1);
		} else if (mode == 1) {
			mDisplayModeViews[0].changeView(R.drawable.asteroid_normal, R.drawable.asteroid_selected, R.string.str_asteroid);
			mDisplayModeSwitcher.setCurrentMode(2);
		}
		Config.instance().setProjectionMode(mode);
	}

	/**
	 * Maps both selected to 3, touch only to 2 and motion only to 1; with both false nothing
	 * changes, a case the click guards in onClick prevent.
	 */
	private void updateInteractiveMode(boolean touch, boolean motion) {
		if (touch && motion) {
			mSphericalMediaPlayer.setInteractiveMode(3);
			Config.instance().setPlayerInteractiveMode(3);
		} else if (touch) {
			mSphericalMediaPlayer.setInteractiveMode(2);
			Config.instance().setPlayerInteractiveMode(2);
		} else if (motion) {
			mSphericalMediaPlayer.setInteractiveMode(1);
			Config.instance().setPlayerInteractiveMode(1);
		}
	}

	private void initSphericalMediaPlayer() {
		mSphericalMediaPlayer = (SphericalMediaPlayer) findViewById(R.id.spherical_media_player);
		mSphericalMediaPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
					@Override
					public void onSurfaceTextureAvailable(
							SurfaceTexture surfaceTexture, int width, int height) {
						// Once the surface exists, the saved interaction, projection and display
						// modes are applied so the player matches Config.
						mSphericalMediaPlayer.surfaceAvailable(surfaceTexture, width, height, 1);
						mSphericalMediaPlayer.setInteractiveMode(Config.instance().getPlayerInteractiveMode());
						mSphericalMediaPlayer.setProjectionMode(Config.instance().getProjectionMode());
						mSphericalMediaPlayer.setDisplayMode(Config.instance().getPlayerDisplayMode());
					}

					@Override
					public void onSurfaceTextureSizeChanged(
							SurfaceTexture surface, int width, int height) {
						mSphericalMediaPlayer.updatePending(width, height);
					}

					@Override
					public boolean onSurfaceTextureDestroyed(
							SurfaceTexture surface) {
						mSphericalMediaPlayer.releaseResources();
						// Returning false tells TextureView not to release the SurfaceTexture
						// itself; releaseResources handles the player's side.
						return false;
					}

					@Override
					public void onSurfaceTextureUpdated(SurfaceTexture surface) {

					}
				});
		mSphericalMediaPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {
				@Override
				public void onPrepareMedia() {
					// getMediaBitmap returns null on every path; a remote bitmap reaches the
					// player later through DECODE_FINISH.
					if( mRemote ) {
						Bitmap bm = getMediaBitmap( mContext, mUrl, mHandler );
						if( bm != null ) {
							mSphericalMediaPlayer.asPhoto(bm);
						}
					} else {
						loadImage();
					}
				}});
		mSphericalMediaPlayer.setOnGestureListener(this);
		mSphericalMediaPlayer.setProjectionMode(Config.instance().getProjectionMode());
	}

	private void loadImage() {
		if( mFilePath != null ) {
			// Decodes synchronously with the gallery package's Util helper; on a null result the
			// player is left without a photo.
			Bitmap bitmap = Util.makeBitmap( -1, Integer.MAX_VALUE, mFilePath );
			if( bitmap != null ) {
				mSphericalMediaPlayer.asPhoto(bitmap);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is registered only while a remote delete is pending; a destroyed screen
		// no longer waits for that reply.
		if (!mDeleteResponse && mRemote) {
			RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(this);
		}
		// Releases the player whatever state the delete or decode work is in.
		mSphericalMediaPlayer.onDestroy();
	}

	private void handleIntent(Intent intent) {
		mIntentUri = intent.getData();
		if (mIntentUri == null) {

		}
		// Collects name, URL, path and size for downloadFile, which registers this object with the
		// download manager.
		mFileInfo = new FileInfo();
		mFileInfo.fileType = 1;

		mRemote = intent.getBooleanExtra(KEY_REMOTE, false);
		// Remote photos are identified by name and URL; local ones by directory and name, with the
		// file itself taken from the intent data below.
		if( mRemote ) {
			mCurrentName = intent.getStringExtra(KEY_PHOTO_CURRENT);
			mActionbarTitle = mCurrentName;
			mUrl = intent.getStringExtra(KEY_URL_STRING);
			mFileInfo.url = mUrl;
		} else {
			mCurrentPath = intent.getStringExtra(KEY_PHOTO_PATH);
			mCurrentName = intent.getStringExtra(KEY_PHOTO_CURRENT);
			mActionbarTitle = mCurrentName;
		}
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		// Only file: URIs set mFilePath; for other schemes it stays null and loadImage shows
		// nothing.
		if (mIntentUri.getScheme().compareTo("file") == 0) {
			mFilePath = mIntentUri.getPath();
			mFileInfo.path = mFilePath;
		}
		
		// Defaults to 0 when the extra is missing, so the storage checks then compare 0 against
		// the margin.
		mFileSize = intent.getLongExtra(KEY_FILE_SIZE, 0);
		mFileInfo.lsize = mFileSize;
		mFileInfo.name = mCurrentName;
		invalidateOptionsMenu();
	}

	@SuppressLint("NewApi")
	private void setActionBarMidtitleAndUpIndicator(String title, int upIndicatorResId) {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				actionBar.setHomeAsUpIndicator(upIndicatorResId);
			}
			actionBar.setTitle(R.string.back);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			TextView textview = new TextView(this);
			textview.setText(title);
			textview.setTextColor(Color.WHITE);
			textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
			actionBar.setCustomView(textview, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home acts as back; true is returned for every item, so no item passes on to the base
		// class.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_image:
		case R.id.back_text:
			// Both back controls close the screen.
			if (mIsFullScreen) {
				finish();
			} else {
				finish();
			}
			break;
		case R.id.displaymode_panorama:
			// Hides the mode button while the switcher is open over it.
			mDisplayModeViews[0].setVisibility(View.INVISIBLE);
			mDisplayModeSwitcher.showSwitcher();
			break;
		case R.id.displaymode_vr:{
			int mode;
			// 101: normal display, 102: VR (dual) display
			if (mDisplayModeViews[1].isSelected()) {
				mode = 101;
				mDisplayModeViews[1].setSelect(false);
			} else {
				mode = 102;
				mDisplayModeViews[1].setSelect(true);
				if (!mIsFullScreen) {
					fullScreen();
				}
			}
			mSphericalMediaPlayer.setDisplayMode(mode);
			Config.instance().setPlayerDisplayMode(mode);
			}
			break;
		case R.id.interactivemode_touch:
			// Touch can only be turned off while motion is on; turning it on is always allowed, so
			// one mode stays selected.
			if (!mInteractiveModeTouchView.isSelected()
					|| mInteractiveModeMotionView.isSelected()) {
				mInteractiveModeTouchView.setSelect(!mInteractiveModeTouchView.isSelected());
				updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
						mInteractiveModeMotionView.isSelected());
			}
			break;
		case R.id.interactivemode_motion:
			if (!mInteractiveModeMotionView.isSelected()
					|| mInteractiveModeTouchView.isSelected()) {
				// Motion cannot be turned off while the display mode is 102 (VR).
				if (mInteractiveModeMotionView.isSelected()
						&& mSphericalMediaPlayer.getDisplayMode() == 102) {
					break;
				}
				mInteractiveModeMotionView.setSelect(!mInteractiveModeMotionView.isSelected());
				updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
						mInteractiveModeMotionView.isSelected());
			}
			break;
		}
	}

	@Override
	public void onProjectModeChange(int projectionMode) {
		changeProjectionModeViews(projectionMode);
		if (mDisplayModeSwitcher != null) {
			mDisplayModeSwitcher.closePopup();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onClick(MotionEvent e) {
		// In full screen a tap toggles the bars; doHideShowSystembar reads the old mShowCtrlBar
		// before it is flipped. Outside full screen a tap toggles the mode panel.
		if (mIsFullScreen) {
			doHideShowSystembar();
			mShowCtrlBar = !mShowCtrlBar;
		} else {
			if (mPlayerModeView.getVisibility() == View.VISIBLE) {
				mPlayerModeView.setVisibility(View.GONE);
				mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
			} else {
				mPlayerModeView.setVisibility(View.VISIBLE);
				mPlayerSettingView.setImageResource(R.drawable.ic_player_setting_ing);
			}
		}
		if (mDisplayModeSwitcher != null) {
			mDisplayModeSwitcher.closePopup();
		}
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false lets touch events continue to the player.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape enters full screen and portrait leaves it; other orientations change nothing.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fullScreen();
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			exitFullScreen();
		}
	}
	
	/**
	 * Recycles bitmaps that an LruCache evicts, ignoring null and non-bitmap entries and any
	 * exception from recycle.
	 */
	class WeakListener implements LruCache.OnWeakRemoveListener {
		@Override
		public void onWeakRemove(Object object) {
			try {
				if (object == null)
					return;
				if (object instanceof Bitmap) {
					Bitmap bitmap = (Bitmap) object;
					bitmap.recycle();
				}
			} catch (Exception e) {
			}
		}

	}
	
	/**
	 * Queues an asynchronous decode unless the thread is missing or a request for the same URL is
	 * already running; every path returns null.
	 */
	private Bitmap getMediaBitmap(Context context, String url, Handler handler) {
		BitmapDecodeReq req = new BitmapDecodeReq(context, url, handler);
		// A request is skipped when one for the same URL is already running on the decode thread,
		// matched by matches.
		if (mDecodeWorkThread == null || mDecodeWorkThread.isDuplicateWorking(req)) {
			return null;
		}
		
		mDecodeWorkThread.addReq(req);
		return null;
	}
	
	/**
	 * The decode job run on mDecodeWorkThread. mFilePath is a copy of the URL, sent as the start
	 * message's object.
	 */
	private class BitmapDecodeReq implements WorkReq, Match4Req {
		public Context mContext;
		public String mUrl;
		public Handler mHandler;
		public String mFilePath;
		public boolean mCancel = false;

		public BitmapDecodeReq(Context context, String url, Handler handler) {
			mHandler = handler;
			mContext = context;
			mUrl = url;
			mFilePath = mUrl;
		}

		@Override
		public boolean matches(WorkReq req) {
			if (req instanceof BitmapDecodeReq) {
				BitmapDecodeReq bdr = (BitmapDecodeReq) req;
				if (mUrl.equals(bdr.mUrl)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void execute() {
			// Runs on the decode thread, so all UI changes go through mHandler messages.
			sendMessage(DECODE_START);
			// A null bitmap is sent too: DECODE_FINISH then hides the progress bar and keeps the
			// picture.
			Bitmap bitmap = Util.makeBitmap(-1, Integer.MAX_VALUE, mUrl);
			Message msg = new Message();
			msg.what = DECODE_FINISH;
			msg.obj = bitmap;
			mHandler.sendMessage(msg);
		}

		private void sendMessage(int what) {
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = what;
				msg.obj = mFilePath;
				mHandler.sendMessage(msg);
			}
		}

		@Override
		public void cancel() {
			mCancel = true;
		}
	}
	
	public void shareImage( String filepath ) {
		// Sharing needs a network connection; the share itself is keyed by mCurrentName and type
		// 1.
		if (!com.zentatia.vpai.util.Util.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.error_network_not_available), Toast.LENGTH_SHORT).show();
			return;
		}
		
		PanoShotShareUtils.shareFiles(this, mCurrentName, 1);
	}
	
	@SuppressWarnings("unused")
	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	/**
	 * Acts only in full screen: closes the mode panel and popup first, then hides both bars.
	 */
	public void hidePlayerSystembar() {
		if (mIsFullScreen) {
			if (mPlayerModeView.getVisibility() == View.VISIBLE) {
				mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
				mPlayerModeView.setVisibility(View.GONE);
				mDisplayModeSwitcher.closePopup();
			}
			mPlayerSystembar.setVisibility(View.INVISIBLE);
			mTitleLayoutView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void doHideShowSystembar() {
		// When the bars count as shown they are hidden; otherwise they are shown and the
		// six-second hide timer is re-armed. The earlier message is removed first, so only one
		// timer is pending.
		if (mShowCtrlBar) {
			if (mPlayerModeView.getVisibility() == View.VISIBLE) {
				mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
				mPlayerModeView.setVisibility(View.GONE);
				mDisplayModeSwitcher.closePopup();
			}
			mPlayerSystembar.setVisibility(View.INVISIBLE);
			mTitleLayoutView.setVisibility(View.INVISIBLE);
		} else {
			mPlayerSystembar.bringToFront();
			mPlayerSystembar.setVisibility(View.VISIBLE);
			mTitleLayoutView.setVisibility(View.VISIBLE);
			mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR, SHOW_PLAY_CTRL_DELAY_TIME);
		}
	}

	/**
	 * Setting mShowCtrlBar to false first makes doHideShowSystembar show the bars; the timer it
	 * arms later fires outside full screen, so hidePlayerSystembar leaves them visible.
	 */
	public void exitFullScreen() {
		mIsFullScreen = false;
		mShowCtrlBar = false;
		doHideShowSystembar();
		
		// Clears the flags that fullScreen set, whether or not they are still set.
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    	uiOptions &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	    }
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    	uiOptions &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
	    }
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    	uiOptions &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	    }
	    getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private void fullScreen() {
		// Sets the navigation, full-screen and sticky-immersive flags where the API level supports
		// them, then arms the six-second auto-hide of the bars.
		mIsFullScreen = true;

	    int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	    }
		
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	    	uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
	    }
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    	uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	    }
	    getWindow().getDecorView().setSystemUiVisibility(uiOptions);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR, SHOW_PLAY_CTRL_DELAY_TIME);
	}
	
	private void downloadFile() {
		long availBlockNum = com.zentatia.vpai.util.Util.getAvailableSpace(Config.VPAI_CAMERA_PATH);
		// Repeats the storage check with the size stored in mFileInfo, which handleIntent set from
		// the same extra as mFileSize.
		if (mFileInfo.lsize > (availBlockNum - 300000000)) {
			Toast.makeText(this, getString(R.string.download_low_storage), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// cancel a running download of the same file
		DownloadTask task = HttpDownloadManager.instance().getDownloadTask(mFileInfo.url);
		if (task != null) {
			HttpDownloadManager.instance().cancelDownload(task);
		}
		
		// An existing local copy stops the download, after any running task for this URL has been
		// cancelled.
		if (com.zentatia.vpai.util.Util.isFileExist(mFileInfo.getFullPath())) {
			Resources resources = getResources();
			Toast.makeText(getApplicationContext(), resources.getString(R.string.already_downloaded), Toast.LENGTH_SHORT).show();
			return;
		}

		task = new DownloadTask(mFileInfo.name, mFileInfo.url, mOnDownloadListener);
		// The FileInfo is registered in the manager's info map under the new task before the
		// download is requested.
		Map<DownloadTask, FileInfo> infoMap = HttpDownloadManager.instance().getDownloadInfos();
		infoMap.put(task, mFileInfo);
		HttpDownloadManager.instance().requestDownload(task);
	}
	
	/**
	 * Each callback posts its view changes to mHandler so they run on the main thread.
	 */
	private HttpDownloadManager.OnDownloadListener mOnDownloadListener = new HttpDownloadManager.OnDownloadListener() {

		@Override
		public void onDownloadStart(final DownloadTask task) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadProgressbar.setVisibility(View.VISIBLE);
					mDownloadProgressbarText.setVisibility(View.VISIBLE);
					int progress = 0;
					mDownloadProgressbar.setProgress(progress);
					mDownloadProgressbarText.setText(progress + "%");
				}
			});
		}

		@Override
		public void onDownloadEnd(final DownloadTask task, final boolean isSuccess) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadProgressbar.setVisibility(View.GONE);
					mDownloadProgressbarText.setVisibility(View.GONE);
					int resId = isSuccess ? R.string.download_success : R.string.download_error;
					String message = getResources().getString(resId);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onDownloadProgress(final DownloadTask task, int progress) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadProgressbar.setVisibility(View.VISIBLE);
					mDownloadProgressbarText.setVisibility(View.VISIBLE);
					// Reads progress from the task when the runnable runs, not from the callback
					// parameter.
					int progress = task.getProgress();
					mDownloadProgressbar.setProgress(progress);
					mDownloadProgressbarText.setText(progress + "%");
				}
			});
		}
	};
	
	private void deleteCurrentFile() {
		// Builds a new dialog only when none is showing, so repeated taps do not stack dialogs.
		if (mDeleteDialog == null || !mDeleteDialog.isShowing()) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
			dlg.setTitle(R.string.delete_dlg_title);
			dlg.setMessage(R.string.delete_dlg_msg);
			dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProgressBar.setVisibility(View.VISIBLE);
							// The listener is registered and mDeleteResponse cleared before
							// sending, so the reply or the timeout can resolve the request.
							if (mRemote) {
								RemoteCameraConnectManager.instance().addOnRemoteFileListChange(PhotoActivity.this);
								mDeleteResponse = false;
								doDeleteRemoteFile();
							} else {
								// Local deletion uses the intent URI path and, on success, also
								// removes the image from the system media records.
								String path = mIntentUri.getPath();
								File file = new File(path);
								if (delFile(file)) {
									SystemMediaUtils.deleteImage(PhotoActivity.this, path);
									Toast.makeText(mContext, getString(R.string.tip_delete_success), Toast.LENGTH_SHORT).show();
									mProgressBar.setVisibility(View.INVISIBLE);
									finish();
								} else {
									mProgressBar.setVisibility(View.INVISIBLE);
									Toast.makeText(mContext, getString(R.string.tip_delete_fail), Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
					mDeleteDialog.dismiss();
				}
		
			});
			dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mDeleteDialog.dismiss();
				}
			});
			mDeleteDialog = dlg.create();
			mDeleteDialog.show();
		}
	}
		
	private boolean delFile(File f) {
		// A file that does not exist counts as deleted; an exception during deletion reports
		// failure.
		boolean ret = true;
		try {
			if (f.exists()) {
				ret = f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	private void doDeleteRemoteFile() {
		// Sends {"action":"deletefiles","list":[{"filename":name}]} over the web socket and arms a
		// 20000 ms timeout. The timer is armed even when no request manager exists, and the
		// timeout then reports failure.
		mHandler.post(new Runnable() {
			public void run() {
				try {
					JSONObject jso  = new JSONObject(); 
					jso.put("action", "deletefiles");
					JSONArray items = new JSONArray(); 
					JSONObject filejso = new JSONObject();
					filejso.put("filename", mCurrentName);
					items.put(filejso);
					jso.put("list", items);
					if( HttpRequestManager.instance() != null ) {
						HttpRequestManager.instance().requestWebSocket(jso.toString());
					}
					mHandler.removeMessages(MSG_DELETE_FILE_FINISH_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(MSG_DELETE_FILE_FINISH_TIMEOUT, 20000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRemoteFileListChange(int ret, List<FileInfo> list) {
		
	}

	@Override
	public void onDeleteFileResponse(int ret) {
		Message msg = new Message();
		msg.what = MSG_DELETE_FILE_FINISH;
		msg.arg1 = ret;
		mHandler.sendMessage(msg);
	}

}
