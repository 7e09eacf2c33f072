/*
 * Hosts the main screen: a VPaiViewPager with three IPagerView pages (gallery, camera control and
 * cloud), plus tab buttons and an action bar that follow the selected page. initViews builds
 * everything and creates the shared HTTP, OTG, remote camera and download managers;
 * onActivityDestroy releases the HTTP, download and remote camera ones. Activity start, stop,
 * pause and destroy reach every page, while resume, menus, results and back presses go only to the
 * current page, and key events go to the camera page. A back press the page does not consume opens
 * a quit dialog that tears everything down and ends the process.
 */
package com.zentatia.vpai;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.vpai.account.LoginHelper;
import com.zentatia.vpai.account.LoginRegistActivity;
import com.zentatia.vpai.camera.CameraControlView;
import com.zentatia.vpai.camera.RemoteCameraConnectManager;
import com.zentatia.vpai.cloud.CloudView;
import com.zentatia.vpai.gallery.GalleryContainer;
import com.zentatia.vpai.util.HttpDownloadManager;
import com.zentatia.vpai.util.HttpRequestManager;
import com.zentatia.vpai.util.NetworkListener;
import com.zentatia.vpai.util.OTGSupportPhoneManager;
import com.zentatia.vpai.util.UMengUtils;
import com.zentatia.vpai.widget.IPagerView;
import com.zentatia.vpai.widget.TabPageView;
import com.zentatia.vpai.widget.VPaiViewPager;
import com.velbevia.VELBEVIA;

import java.util.ArrayList;
import java.util.List;

public class VPaiMainView extends IPagerView implements View.OnClickListener {
	private static final String TAG = "VPai_VPaiMainView";

	private VPaiViewPager mViewPager;
	private MainPagerAdapter mPagerAdapter;
	/**
	 * Page order is set once in initViews: 0 gallery, 1 camera control, 2 cloud. mTabPageViews,
	 * mTitleRes and the tab click handler use the same indexes, so all of them must change
	 * together.
	 */
	private List<IPagerView> mListViews = new ArrayList<IPagerView>();
	private TabPageView[] mTabPageViews = new TabPageView[3];
	private int[] mTitleRes = new int[3];
	private MainActivity mMainActivity;

	private GalleryContainer mGallery;
	private CameraControlView mCameraControlView;
	private CloudView mCloudView;
	private View mNaviBarView;// navi bar
	private RadioGroup mGalleryTab;
	private View mGalleryTabView;

	/**
	 * Null until the pager first reports a selection; the menu, back and result handlers check for
	 * null before delegating.
	 */
	private IPagerView mCurrentPagerView;

	public NetworkListener.ServerInfo mConnectedServerInfo; // connected server

	/**
	 * Set by the first onActivityDestroy, so any later call, such as one after the quit dialog has
	 * already run it, does nothing.
	 */
	private boolean mIsDestroy = false;

	private AlertDialog mQuitDialog;

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// Switches the active page: the old page is deactivated before the page at position is
		// activated, the matching tab is highlighted, and the action bar title is swapped.
		// position also indexes the three-element tab and title arrays, so the pager must not hold
		// more than three pages.
		@Override
		public void onPageSelected(int position) {
			if (mCurrentPagerView != null) {
				mCurrentPagerView.onDeactivate();
			}
			mCurrentPagerView = mListViews.get(position);

			mCurrentPagerView.onActivate();

			for (TabPageView view : mTabPageViews) {
				view.setTabSelect(false);
			}
			mTabPageViews[position].setTabSelect(true);

			ActionBar bar = ((Activity) getContext()).getActionBar();
			if(bar != null) {
				bar.setDisplayShowTitleEnabled(false);
				// The gallery page shows the local/OSS radio group as the bar's custom view. Other
				// pages get a fresh white TextView with their title from mTitleRes, sized in
				// pixels from R.dimen.title_size.
				if (position != 0) {
					TextView tv = new TextView(getContext());
					tv.setText(mTitleRes[position]);
					tv.setTextColor(Color.WHITE);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
					bar.setCustomView(tv, new ActionBar.LayoutParams(
							ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER));
					bar.setDisplayShowCustomEnabled(true);
				} else {
					bar.setCustomView(mGalleryTabView, new ActionBar.LayoutParams(
							ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
							Gravity.CENTER));
					bar.setDisplayShowCustomEnabled(true);
				}
			}

			// Invalidating the menu makes onCreateOptionsMenu run again, now for the newly
			// selected page.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				((Activity) getContext()).invalidateOptionsMenu();
		}
	};

	/**
	 * Each constructor casts the context to MainActivity, so this view must live in a
	 * MainActivity; any other context throws ClassCastException before initViews runs.
	 */
	public VPaiMainView(Context context) {
		super(context);
		mMainActivity = (MainActivity)context;
		initViews();
	}

	public VPaiMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMainActivity = (MainActivity)context;
		initViews();
	}

	public VPaiMainView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mMainActivity = (MainActivity)context;
		initViews();
	}

	/**
	 * The current page fills the menu using the activity's inflater rather than the one passed in.
	 * On the camera page the bar shows the up button with the chat icon, which
	 * onOptionsItemSelected treats as the history entry; other pages hide it. Before any
	 * selection, the camera menu is inflated directly.
	 */
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		if (mCurrentPagerView != null) {
			mCurrentPagerView.onCreateOptionsMenu(((Activity) getContext()).getMenuInflater(), menu);
			ActionBar bar = ((Activity) getContext()).getActionBar();
			if (mCurrentPagerView instanceof CameraControlView) {
				if (bar != null) {
					bar.setDisplayHomeAsUpEnabled(true);
					bar.setHomeAsUpIndicator(R.drawable.ic_pano_chat);
				}
			} else {
				if (bar != null) {
					bar.setDisplayHomeAsUpEnabled(false);
				}
			}
		} else {
			((Activity) getContext()).getMenuInflater().inflate(R.menu.camera_control_view, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button is handled here for every page. A logged-in user gets the history web
		// page with their uid as a query parameter; anyone else gets a warning toast and the login
		// screen. Other items go to the current page, and false is returned if it declines them.
		if (item.getItemId() == android.R.id.home) {
			// check if is logged, if not, transfer to login activity
			if (LoginHelper.getInstance().isLogin(mMainActivity)) {
				String url = "http://api.pano.example/home/vr/demo5/pageType/history"
						+ "?from=1"
						+ "&uid=" + LoginHelper.getInstance().getUid(mMainActivity);
				WebActivity.start(mMainActivity, null, url);
			} else {
				Toast.makeText(mMainActivity, R.string.warning_un_login_before_share, Toast.LENGTH_LONG).show();
				mMainActivity.startActivity(new Intent(mMainActivity, LoginRegistActivity.class));
			}
			return true;
		} else if (mCurrentPagerView != null) {
			if (mCurrentPagerView.onOptionsItemSelected(item))
				return true;
		}

		return false;
	}

	@Override
	public void onActivate() {

	}

	@Override
	public void onDeactivate() {

	}

	@Override
	public void onActivityPause() {
		for (IPagerView ipv : mListViews) {
			ipv.onActivityPause();
		}
	}

	@Override
	public void onActivityResume() {
		// Only the visible page is resumed, while pause, start and stop reach every page.
		int index = mViewPager.getCurrentItem();
		IPagerView ipv = mListViews.get(index);
		if (ipv != null) {
			ipv.onActivityResume();
		}
	}

	@Override
	public void onActivityDestroy() {
		if (mIsDestroy)
			return;

		mIsDestroy = true;
		for (IPagerView ipv : mListViews) {
			ipv.onActivityDestroy();
		}
		HttpRequestManager.destroy();
		HttpDownloadManager.destroy();
		RemoteCameraConnectManager.destroy();
	}

	public void onActivityStart() {
		for (IPagerView ipv : mListViews) {
			ipv.onActivityStart();
		}
	}

	public void onActivityStop() {
		for (IPagerView ipv : mListViews) {
			ipv.onActivityStop();
		}
	}

	@Override
	public boolean onBackPressed() {
		// The current page gets the first chance to consume back; otherwise the quit dialog opens.
		// The result is always false, and the app is only closed through the dialog's confirm
		// button.
		if (mCurrentPagerView == null || !mCurrentPagerView.onBackPressed()) {
			mQuitDialog.show();
		}
		return false;
	}

	@Override
	public void refresh() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mCurrentPagerView != null)
			mCurrentPagerView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		// Tab ids map to the fixed page indexes. The smooth-scrolled page change reaches
		// onPageSelected, which updates the tabs and the action bar.
		switch (view.getId()) {
		case R.id.my_gallery:
			mViewPager.setCurrentItem(0, true);
			break;
		case R.id.camera_preview:
			mViewPager.setCurrentItem(1, true);
			break;
		case R.id.cloud:
			mViewPager.setCurrentItem(2, true);
			break;
		}
	}

	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void setPagerViewEnable(boolean enable) {
		mViewPager.setSlideEnable(enable);
	}

	/**
	 * Pages are the view objects themselves, so isViewFromObject is an identity check. The views
	 * are built once in initViews; instantiateItem and destroyItem only attach them to or detach
	 * them from the pager, so they keep their state while off screen.
	 */
	private class MainPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mListViews.get(position));
			return mListViews.get(position);
		}
	}

	/**
	 * Order matters here. The tab views and title ids must exist before the page listener can
	 * index them, the pages must be in mListViews before the adapter is set, and
	 * mCameraControlView must exist before RemoteCameraConnectManager.create receives it.
	 */
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.main_view, this);

		HttpRequestManager.create();

		OTGSupportPhoneManager.create(getContext());

		findViewById(R.id.my_gallery).setOnClickListener(this);
		findViewById(R.id.camera_preview).setOnClickListener(this);
		findViewById(R.id.cloud).setOnClickListener(this);

		mNaviBarView = findViewById(R.id.navi_bar);
		mTabPageViews[0] = (TabPageView)findViewById(R.id.my_gallery);
		mTabPageViews[1] = (TabPageView)findViewById(R.id.camera_preview);
		mTabPageViews[2] = (TabPageView)findViewById(R.id.cloud);

		mTitleRes[0] = R.string.tab_my_gallery;
		mTitleRes[1] = R.string.tab_camera_preview;
		mTitleRes[2] = R.string.tab_cloud;

		mGallery = new GalleryContainer(getContext());
		mGallery.initData();
		mGallery.setParentView(this);
		mCameraControlView = new CameraControlView(getContext());
		mCameraControlView.init(this, mMainActivity);
		mCloudView = new CloudView(getContext());
		mCloudView.init(getContext());
		mListViews.add(mGallery);
		mListViews.add(mCameraControlView);
		mListViews.add(mCloudView);

		mViewPager = (VPaiViewPager)findViewById(R.id.viewpager);
		mPagerAdapter = new MainPagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);

		ActionBar bar = ((Activity) getContext()).getActionBar();
		if (bar != null) {
			// The bar starts with the up button showing the chat icon, matching the camera page
			// selected below.
			bar.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.action_bar));
			bar.setDisplayShowHomeEnabled(false);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeAsUpIndicator(R.drawable.ic_pano_chat);
			bar.setDisplayShowTitleEnabled(true);
			bar.show();
		}

		mGalleryTabView = inflater.inflate(R.layout.photo_list_tab, null);
		mGalleryTab = (RadioGroup) mGalleryTabView.findViewById(R.id.gallery_tab);
		mGalleryTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.gallery_local:
					mGallery.showLocalGallery();
					break;
				case R.id.gallery_oss:
					mGallery.showOssGallery();
					break;
				}
			}
		});
		// Checking the local tab fires the listener, so the gallery starts on its local list.
		mGalleryTab.check(R.id.gallery_local);

		// Starts on the camera page. The change from index 0 fires onPageSelected, which sets
		// mCurrentPagerView, the highlighted tab and the camera title.
		mViewPager.setCurrentItem(1);

		// Built once here and reused by every onBackPressed; the neutral cancel button only
		// dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK);
		builder.setTitle(R.string.quit_title);
		builder.setMessage(R.string.quit_message);
		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Tears down the pages and managers, records UMeng data, finishes the activity and
				// deinits VELBEVIA. Only then is the process killed, since nothing after
				// killProcess is certain to run.
				onActivityDestroy();
				UMengUtils.recordBeforeKilled(getContext());
				((MainActivity)getContext()).finish();
				VELBEVIA.deInitHostSide();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		builder.setNeutralButton(R.string.cancel, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		mQuitDialog = builder.create();

		RemoteCameraConnectManager.create(getContext(), mCameraControlView);

		HttpDownloadManager.create();
	}

	public void setNaviBarVisibility(int visibility){
		mNaviBarView.setVisibility(visibility);
	}

	/**
	 * Fills location with the screen point at the centre of the gallery tab. For example, a 120 by
	 * 80 tab whose top-left corner is at (40, 1000) gives (100, 1040). location must hold at least
	 * two ints.
	 */
	public void getGalleryLocationOnScreen(int[] location) {
		mTabPageViews[0].getLocationOnScreen(location);
		location[0] += mTabPageViews[0].getWidth() / 2;
		location[1] += mTabPageViews[0].getHeight() / 2;
	}

	/**
	 * The flag is inverted, so the camera view receives true when the screen turns on.
	 */
	public void onScreenEvent(boolean screenOff) {
		if (mCameraControlView != null)
			mCameraControlView.onScreenEvent(!screenOff);
	}

	public void onBatteryLow(boolean low) {
		if (mCameraControlView != null)
			mCameraControlView.onBatteryLow(low);
	}

	/**
	 * Keys go to the camera view whatever page is showing; false means the key was not handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mCameraControlView != null) {
			return mCameraControlView.onKeyDown(keyCode, event);
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (mCameraControlView != null) {
			return mCameraControlView.onKeyUp(keyCode, event);
		}
		return false;
	}
}
