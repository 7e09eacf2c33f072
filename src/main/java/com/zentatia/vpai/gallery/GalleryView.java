/*
 * Shows a grid of files from a scanned directory and lets the user open them, select several,
 * share them or delete them. A FileScanner reports results through onResultList, which posts
 * SCAN_FINISHED_END to mHandler; the handler then refills mFileList in place, and that list is the
 * adapter's backing data. Selection state is kept in three places that must change together:
 * mSelectMode, mSelectFileList, and each FileInfo.selected flag, which setSelectMode then passes
 * to the adapter. Deletion runs on a DeleteThread, which shows and hides the progress dialog and
 * posts a result toast through mHandler, and rescans only on success. setParentView must be called
 * before anything shows or hides the bottom bar, because setVisibilityBottomBar uses mVPaiMainView
 * without a null check.
 */
package com.zentatia.vpai.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatia.common.ThumbnailCacheManager;
import com.zentatia.common.share.PanoShotShareUtils;
import com.zentatia.common.util.FileMediaType;
import com.zentatia.vpai.Config;
import com.zentatia.vpai.MainActivity;
import com.zentatia.vpai.R;
import com.zentatia.vpai.VPaiMainView;
import com.zentatia.vpai.camera.SystemMediaUtils;
import com.zentatia.vpai.util.UMengUtils;
import com.socks.library.KLog;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class GalleryView extends RelativeLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "Vpai_GalleryView";

	private static final String CAMERA_PATH = Config.VPAI_CAMERA_PATH;
	private Context mContext;
	private VPaiMainView mVPaiMainView;
	private ProgressDialog mProgressDialog;
	private DeleteThread mDeleteThread;
	private AlertDialog mDeleteDialog;
	private StickyGridHeadersGridView mGridView;
	private FileGridListAdapter mGridViewFileAdapter;
	private TextView mNoFile;
	/**
	 * This is the same list instance given to the adapter in initView, so it is only ever cleared
	 * and refilled, never reassigned; a new list would leave the adapter showing stale data.
	 */
	private List<FileInfo> mFileList = new ArrayList<FileInfo>();
	/**
	 * Holds references to entries of mFileList, not copies. isSelectAll compares only the two
	 * sizes.
	 */
	private List<FileInfo> mSelectFileList = new ArrayList<FileInfo>();
	private FileScanner mFileScanner;
	/**
	 * Set by the scanner's onResult. It is read by refresh, by ".." navigation and by the photo
	 * viewer extra.
	 */
	private String mCurrentPath = CAMERA_PATH;
	private View mFooterView;
	private View mSelectedBarView;
	private boolean mSelectMode = false;
	private ImageView mSelectView;
	private boolean isSharing = false;
	public static final int SCAN_FINISHED = 997;
	public static final int SCAN_FINISHED_END = 998;
	public static final int SHOW_PROGRESS_DIALOG = 999;
	public static final int DISMISS_PROGRESS_DIALOG = 1000;
	public static final int REFRESH_PATH = 1001;
	/**
	 * Built without an explicit Looper, so it handles messages on the thread that constructed the
	 * view. This lets the scanner and DeleteThread hand results back to that thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A finished scan always ends selection mode and clears all flags, because the old
			// selection may refer to entries that are no longer listed.
			case SCAN_FINISHED_END:
				List<FileInfo> fileList = (List<FileInfo>) msg.obj;
				mFileList.clear();
				mFileList.addAll(fileList);
				if (mFileList.size() > 0) {
					mNoFile.setVisibility(View.GONE);
				} else {
					mNoFile.setVisibility(View.VISIBLE);
					mNoFile.setText(getContext().getString(R.string.no_file));
				}
				KLog.d(TAG, "SCAN_FINISHED_END size=" + mFileList.size());
				mGridViewFileAdapter.notifyDataSetChanged();
				mSelectMode = false;
				mSelectFileList.clear();
				cleanListSelected();
				setSelectMode(mSelectMode);
				// Rebuilding the menu re-runs onCreateOptionsMenu, so the "multiple" item's title
				// follows mSelectMode.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					((MainActivity) getContext()).invalidateOptionsMenu();
				break;
			case SHOW_PROGRESS_DIALOG:
				mProgressDialog.show();
				break;
			case DISMISS_PROGRESS_DIALOG:
				mProgressDialog.dismiss();
				break;
			case REFRESH_PATH:
				refresh();
				break;
			default:
				break;
			}
		}
	};

	private View mCurPhoneFilesView = null;

	public GalleryView(Context context) {
		super(context);
		initView(context);
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		inflater.inflate(R.menu.phone_files, menu);
		MenuItem item = menu.findItem(R.id.multiple);
		item.setTitle(mSelectMode ? R.string.menu_unselect
				: R.string.menu_select);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.multiple:
			// Both entering and leaving select mode clear the selection, so select mode always
			// starts with nothing chosen.
			mSelectMode = !mSelectMode;
			item.setTitle(mSelectMode ? R.string.menu_unselect
					: R.string.menu_select);
			mSelectFileList.clear();
			cleanListSelected();
			setSelectMode(mSelectMode);
			setVisibilityBottomBar(mSelectMode);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				((MainActivity) getContext()).invalidateOptionsMenu();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	public void onActivate() {
		UMengUtils.recordPageStart("Vpai_PhoneFilesView");
		// Removing any pending refresh first means several activations within 500 ms lead to a
		// single rescan.
		mHandler.removeMessages(REFRESH_PATH);
		mHandler.sendEmptyMessageDelayed(REFRESH_PATH, 500);
	}

	public void onDeactivate() {
		UMengUtils.recordPageEnd("Vpai_PhoneFilesView");
		mSelectMode = false;
		mSelectFileList.clear();
		cleanListSelected();
		setSelectMode(mSelectMode);
		setVisibilityBottomBar(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			((MainActivity) getContext()).invalidateOptionsMenu();
	}

	public void onActivityPause() {
		setVisibilityBottomBar(false);
	}
	
	public void onActivityResume() {
		// Resume always rescans the camera path, not mCurrentPath, so a resume returns the user to
		// the top folder.
		runFileList(CAMERA_PATH, 1);
	}
	
	public void onActivityStart() {
	}
	
	public void onActivityStop() {
		mSelectMode = false;
		mSelectFileList.clear();
		cleanListSelected();
		setSelectMode(mSelectMode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			((MainActivity) getContext()).invalidateOptionsMenu();
	}

	public void onActivityDestroy() {
		// Unregisters the adapter from the shared cache singleton so the cache no longer calls
		// back into this destroyed view's adapter.
		ThumbnailCacheManager.instance()
				.removeThumbnailCacheListener(mGridViewFileAdapter);
		setVisibilityBottomBar(false);
	}

	/**
	 * Back is consumed first by an overlay view registered through setCurPhoneFilesView, then by
	 * select mode. Otherwise it returns false and the host handles back. isSharing is cleared in
	 * every case.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if (isSharing) {
			isSharing = false;
		}
		if (mCurPhoneFilesView != null) {
			mCurPhoneFilesView.setVisibility(View.GONE);
			setCurPhoneFilesView(null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				((MainActivity) getContext()).invalidateOptionsMenu();
			handled = true;
		} else if (mSelectMode) {
			quitSelectionMode();
			handled = true;
		}
		return handled;
	}
	
	public void quitSelectionMode() {
		mSelectMode = false;
		mSelectFileList.clear();
		cleanListSelected();
		setSelectMode(mSelectMode);
		setVisibilityBottomBar(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			((MainActivity) getContext()).invalidateOptionsMenu();
	}
	
	public void refresh() {
		runFileList(mCurrentPath);
	}

	private void initView(Context context) {
		mContext = context;

		LayoutInflater factory = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as the root attaches the layout's children directly to this
		// RelativeLayout, so the findViewById calls below search them.
		factory.inflate(R.layout.phone_list, this);

		mNoFile = (TextView) findViewById(R.id.phone_no_file);
		mGridView = (StickyGridHeadersGridView) findViewById(R.id.gridview);
		mGridViewFileAdapter = new FileGridListAdapter(getContext(), mFileList,
				false);
		mGridView.setAdapter(mGridViewFileAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
		ThumbnailCacheManager.instance().addThumbnailCacheListener(
				mGridViewFileAdapter);
		
		// bottomBar
		mSelectedBarView = findViewById(R.id.id_selected_bar);
		findViewById(R.id.id_share).setOnClickListener(this);
		mSelectView = (ImageView) mSelectedBarView.findViewById(R.id.id_select);
		mSelectView.setOnClickListener(this);
		findViewById(R.id.id_delete).setOnClickListener(this);

		mProgressDialog = new ProgressDialog(getContext());
		mProgressDialog
				.setMessage(getContext().getString(R.string.deleting_files));
		mProgressDialog.setCancelable(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 2);
		builder.setTitle(mContext.getString(R.string.delete_dlg_title));
		builder.setMessage(mContext.getString(R.string.delete_dlg_msg));
		builder.setPositiveButton(mContext.getString(R.string.delete),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The selection is copied before mSelectFileList is cleared just below.
						// The thread works on its own list while the UI selection resets at once.
						dialog.dismiss();
						List<FileInfo> list = new ArrayList<FileInfo>();
						list.addAll(mSelectFileList);
						mDeleteThread = new DeleteThread(list);
						mDeleteThread.start();
						mSelectMode = false;
						mSelectFileList.clear();
						cleanListSelected();
						setSelectMode(mSelectMode);
					}
				});
		builder.setNegativeButton(mContext.getString(R.string.cancle_file),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// The dialog is built once here and shown again each time delete is pressed with a
		// non-empty selection.
		mDeleteDialog = builder.create();
		// The first scan starts during construction, before the host has called setParentView or
		// onActivate.
		runFileList(CAMERA_PATH, 1);
		
		LayoutParams ly = new LayoutParams(LayoutParams.MATCH_PARENT,
				Util.dip2px(context, 45));
		mFooterView = new View(context);
		mFooterView.setLayoutParams(ly);
	}

	private boolean runFileList(String filePath) {
		return runFileList(filePath, 1);
	}
	
	/**
	 * Returns false only for a null or empty path; for example, ".." at the filesystem root gives
	 * getParent() == null and nothing happens. A scan starts only when type is 1; any other type
	 * just creates the scanner and returns true.
	 */
	private boolean runFileList(String filePath, int type) {
		boolean ret = false;
		if (!TextUtils.isEmpty(filePath)) {
			KLog.d(TAG, "runFileList, path=" + filePath);
			if (mFileScanner == null) {
				// The scanner is created once and reused, so later calls share the callbacks and
				// mCurrentPath updates.
				mFileScanner = new FileScanner() {
					@Override
					public void onResult(int type, String path,
							ArrayList<FileInfo> list) {
						mCurrentPath = path;
						mFileScanner.generateHeaderId(list);
					}

					@Override
					public void onResultList(List<FileInfo> list) {
						// Drops any result still queued so that only the newest list is applied.
						// The handler then applies it on the view's thread.
						mHandler.removeMessages(SCAN_FINISHED_END);
						Message msg = new Message();
						msg.what = SCAN_FINISHED_END;
						msg.obj = list;
						mHandler.sendMessage(msg);
					}

				};
			}
			if (type == 1)
				mFileScanner.startScanner(filePath, false);
			ret = true;
		}
		return ret;
	}

	/**
	 * Photos (type 1) open PhotoActivity with the folder and file name; videos (type 2) open
	 * VideoActivity; any other type goes to an external ACTION_VIEW app with read permission
	 * granted. If no activity can handle the intent, the exception is only printed.
	 */
	private void openFile(FileInfo finfo) {
		Intent intent = null;
		File f = new File(finfo.getFullPath());
		if (finfo.fileType == 1) {
			intent = new Intent(getContext(), PhotoActivity.class);
			intent.putExtra("key_photo_path", mCurrentPath);
			intent.putExtra("key_photo_current", finfo.name);
			intent.putExtra("key_file_size", finfo.lsize);
			intent.setDataAndType(Uri.fromFile(f),
					FileMediaType.getOpenMIMEType(finfo.fileType));
		} else if (finfo.fileType == 2) {
			intent = new Intent(getContext(), VideoActivity.class);
			intent.setDataAndType(Uri.fromFile(f),
					FileMediaType.getOpenMIMEType(finfo.fileType));
			intent.putExtra("key_file_size", finfo.lsize);
		} else {
			intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(f),
					FileMediaType.getOpenMIMEType(finfo.fileType));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		try {
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only a non-null view triggers a menu rebuild here; onBackPressed clears the view and
	 * rebuilds the menu itself.
	 */
	public void setCurPhoneFilesView(View view) {
		mCurPhoneFilesView = view;
		if (view != null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			((MainActivity) getContext()).invalidateOptionsMenu();
	}

	/**
	 * Deletes a fixed list of files and folders off the UI thread, stopping at the first failure
	 * or when cancelled.
	 */
	private class DeleteThread extends Thread {
		private boolean mCancel = false;
		private List<FileInfo> mDeleteList;

		public DeleteThread(List<FileInfo> list) {
			mDeleteList = list;
		}

		@Override
		public void run() {
			// Becomes false at the first failure or cancellation, and the loop then stops.
			// Anything deleted before that point stays deleted.
			boolean allDeleted = true;
			mHandler.removeMessages(SHOW_PROGRESS_DIALOG);
			mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
			for (final FileInfo info : mDeleteList) {
				if (mCancel) {
					allDeleted = false;
					break;
				}
				// The ".." parent entry stands for navigation, not a real item, so it is never
				// deleted.
				if (info.name.equals("..")) {
					continue;
				}
				String path = info.getFullPath();

				final File file = new File(path);
				KLog.d(TAG, "Delete path=" + path);

				// A path that no longer exists matches neither branch. It is skipped and still
				// counts as a success.
				if (file.exists() && file.isDirectory()) {
					if (delDir(file))
						continue;
					else {
						allDeleted = false;
						break;
					}
				}

				if (file.exists() && file.isFile()) {
					if (delFile(info, file)) {
						continue;
					} else {
						allDeleted = false;
						break;
					}
				}
			}
			// The progress dialog is dismissed whatever the outcome, before the result toast is
			// posted.
			mHandler.removeMessages(DISMISS_PROGRESS_DIALOG);
			mHandler.sendEmptyMessage(DISMISS_PROGRESS_DIALOG);

			final boolean deleted = allDeleted;
			// The toast, the rescan and the bottom-bar change touch views, so they are posted to
			// mHandler's thread. The list is rescanned only when every item was deleted.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (deleted) {
						Toast.makeText(getContext(), R.string.tip_delete_success, Toast.LENGTH_SHORT).show();
						KLog.d(TAG, "Delete successed");
						runFileList(mCurrentPath);
					} else {
						Toast.makeText(getContext(), R.string.tip_delete_fail, Toast.LENGTH_SHORT).show();
						KLog.d(TAG, "Delete unsuccessed");
					}
					setVisibilityBottomBar(false);
				}
			});
		}

		public void setCancel(boolean value) {
			mCancel = value;
		}

		/**
		 * Returns false at once when cancelled. Otherwise it returns File.delete's result. For
		 * photos and videos the system media entry is removed even if the file delete failed. Any
		 * exception counts as failure.
		 */
		private boolean delFile(FileInfo info, File f) {
			boolean b = false;
			if (mCancel)
				return false;
			b = true;
			try {
				if (f.exists()) {
					b = f.delete();
					if (info.fileType == 1) {
						SystemMediaUtils.deleteImage(mContext, info.getFullPath());
					} else if (info.fileType == 2) {
						SystemMediaUtils.deleteVideo(mContext, info.getFullPath());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}

		/**
		 * Removes a directory depth-first and returns false at the first child it cannot remove or
		 * on cancel. For example, a/b/c.jpg is handled as recurse into b, delete c.jpg, delete b,
		 * then delete a.
		 */
		private boolean delDir(File f) {
			final boolean ret = false;
			boolean b = true;
			try {
				if (f.exists()) {
					File[] files = f.listFiles();
					// If listFiles returns null, reading its length throws. The catch below then
					// makes the result false.
					for (int i = 0; i < files.length; i++) {
						if (mCancel)
							return ret;
						if (files[i].exists() && files[i].isDirectory()) {
							if (delDir(files[i])) {
								continue;
							} else {
								return ret;
							}
						}
						// A child folder removed by the recursion above no longer exists, so this
						// delete is skipped for it.
						if (files[i].exists() && (!files[i].delete())) {
							return ret;
						}
					}
					if (mCancel)
						return ret;
					if (f.exists())
						b = f.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
				b = false;
			}
			return b;
		}
	}

	private void cleanListSelected() {
		for (FileInfo info : mFileList) {
			info.selected = false;
		}
	}

	private void setSelectMode(boolean mode) {
		mGridViewFileAdapter.setSelectMode(mode);
	}

	private boolean isSelectAll() {
		// An empty list never counts as all selected. For example, 3 files with 3 selected gives
		// true, and 0 with 0 gives false.
		return mFileList.size() == 0 ? false : (mFileList.size() == mSelectFileList
				.size());
	}

	public void initData() {
		// Creates the camera folder and any missing parents if it is absent; the result of mkdirs
		// is ignored.
		File testFile = new File(CAMERA_PATH);
		if (!testFile.exists()) {
			testFile.mkdirs();
		}
	}

	public void setParentView(VPaiMainView parenView) {
		mVPaiMainView = parenView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_share:
			// Sharing accepts exactly one video, or one to six photos, and never the two mixed.
			// For example, 2 photos and 1 video are rejected as unsupported, and 7 photos hit the
			// limit message. Other file types are not counted but still go to shareFiles.
			int ptoNum = 0, vedioNum = 0;
			// 根据文件类型判断share类型
			for (FileInfo fileInfo : mSelectFileList) {
				if (fileInfo.fileType == 1) {
					ptoNum++;
				} else if (fileInfo.fileType == 2) {
					vedioNum++;
				}
			}

			if (ptoNum == 0 && vedioNum == 0) {
				Toast.makeText(getContext(),
						getContext()
								.getString(R.string.error_select_more_one_file),
						Toast.LENGTH_SHORT).show();
				break;
			}

			if (ptoNum == 0) {
				if (vedioNum > 1) {
					Toast.makeText(
							getContext(),
							getContext().getString(
									R.string.share_file_mimetype_not_supported),
							Toast.LENGTH_SHORT).show();
					break;
				}
			} else {
				if (vedioNum != 0) {
					Toast.makeText(
							getContext(),
							getContext().getString(
									R.string.share_file_mimetype_not_supported),
							Toast.LENGTH_SHORT).show();
					break;
				} else if (ptoNum > 6) {
					Toast.makeText(
							getContext(),
							getContext().getString(
									R.string.msg_input_photo_limit_count6),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}

			// The network check runs only after the file-type rules have passed.
			if (!com.zentatia.vpai.util.Util.isNetworkAvailable(mContext)) {
				Toast.makeText(mContext,
						mContext.getString(R.string.error_network_not_available),
						Toast.LENGTH_SHORT).show();
				break;
			}

			PanoShotShareUtils.shareFiles(mContext, mSelectFileList);
			// Share is reached from select mode, so this toggle normally ends select mode and
			// hides the bar.
			mSelectMode = mSelectMode ? false : true;
			setVisibilityBottomBar(mSelectMode);
			mSelectFileList.clear();
			cleanListSelected();
			setSelectMode(mSelectMode);
			((Activity) getContext()).invalidateOptionsMenu();
			break;
		case R.id.id_select:
			// Acts as a toggle: if not everything is selected, it selects every entry; otherwise
			// it clears all. The icon shows the new state; the options menu is not rebuilt here.
			if (!isSelectAll()) {
				mSelectFileList.clear();
				for (FileInfo info : mFileList) {
					info.selected = true;
					mSelectFileList.add(info);
				}

				mSelectView.setImageDrawable(getResources().getDrawable(
						R.drawable.select_all_pressed));
			} else {
				mSelectFileList.clear();
				for (FileInfo info : mFileList) {
					info.selected = false;
				}

				mSelectView.setImageDrawable(getResources().getDrawable(
						R.drawable.select_all_normal));
			}

			mGridViewFileAdapter.notifyDataSetChanged();

			break;
		case R.id.id_delete:
			// While isSharing is set, delete does nothing; in the code shown here only
			// onBackPressed clears the flag.
			if (!isSharing) {
				if (mSelectFileList.size() == 0) {
					Toast.makeText(
							getContext(),
							getContext().getString(
									R.string.error_select_more_one_file),
							Toast.LENGTH_SHORT).show();
				} else {
					if (!mDeleteDialog.isShowing()) {
						mDeleteDialog.show();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final FileInfo finfo = (FileInfo) mGridViewFileAdapter.getItem(position);
		if (!mSelectMode) {

			// The ".." entry moves up to the parent of mCurrentPath instead of opening a file.
			if (finfo.name.equals("..")) {
				runFileList(new File(mCurrentPath).getParent());
			} else {
				String path = finfo.getFullPath();

				File f = new File(path);
				if (f.isDirectory()) {
					runFileList(path);
				} else {
					openFile(finfo);
					mGridViewFileAdapter.setCurrentPosition(position);
				}
			}
		} else {
			// The menu is rebuilt only when the all-selected state flips, for example when
			// selecting the last of 5 files.
			boolean old = isSelectAll();
			if (mSelectFileList.contains(finfo)) {
				finfo.selected = false;
				mSelectFileList.remove(finfo);
				mGridViewFileAdapter.setCurrentPosition(position);
			} else {
				finfo.selected = true;
				mSelectFileList.add(finfo);
				mGridViewFileAdapter.setCurrentPosition(position);
			}
			boolean now = isSelectAll();
			if (old != now && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				((MainActivity) getContext()).invalidateOptionsMenu();
		}
	}

	/**
	 * A long press toggles select mode; entering it preselects the pressed item. It always returns
	 * true so the press is consumed, and a null item does nothing.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(mGridViewFileAdapter.getItem(position)!=null){
			FileInfo finfo = (FileInfo) mGridViewFileAdapter.getItem(position);
			if (mSelectMode) {
				mSelectMode = false;
				mSelectFileList.clear();
				cleanListSelected();
				setSelectMode(mSelectMode);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					((MainActivity) getContext()).invalidateOptionsMenu();
			} else {
				mSelectMode = true;
				mSelectFileList.clear();
				cleanListSelected();
				finfo.selected = true;
				mSelectFileList.add(finfo);
				setSelectMode(mSelectMode);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					((MainActivity) getContext()).invalidateOptionsMenu();
			}
			setVisibilityBottomBar(mSelectMode);
		}
		
		return true;
	}

	/**
	 * The selection bar and the host's navigation bar are shown one at a time, never both.
	 */
	public void setVisibilityBottomBar(boolean show) {
		if (show) {
			mSelectedBarView.setVisibility(View.VISIBLE);
			mVPaiMainView.setNaviBarVisibility(View.GONE);
		} else {
			mSelectedBarView.setVisibility(View.GONE);
			mVPaiMainView.setNaviBarVisibility(View.VISIBLE);
		}
	}
}
