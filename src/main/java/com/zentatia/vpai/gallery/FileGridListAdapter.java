/*
 * Binds a list of FileInfo entries to three-column grid cells and date headers for a sticky-header
 * grid, loading thumbnails over the network when built as remote and from local files or the
 * thumbnail cache otherwise. getView reuses cells through a ViewHolder and redraws each cell's
 * thumbnail, video badge, download status, time, size and selection from its entry on every bind.
 * setSelectMode and setCurrentPosition change shared display state and redraw the whole grid, as
 * does onThumbnailCacheDone when a relevant cached thumbnail arrives. getHeaderId and
 * getHeaderView group cells under each entry's header id and label the group with its modification
 * date.
 */
package com.zentatia.vpai.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentatia.common.ThumbnailCacheManager;
import com.zentatia.common.util.FileMediaType;
import com.zentatia.vpai.R;
import com.zentatia.vpai.util.VPaiPicasso;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FileGridListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter, ThumbnailCacheManager.ThumbnailCacheListener {
	final static private String TAG = "Vpai_FileGridListAdapter";
	
	public final static int UNSELECT = 0;
	
	public static final int COLOR_UNSELECT = 0xFFFFFFFF;
	public static final int COLOR_SELECTED = 0xFFC71585;
	
	/**
	 * Used only for header labels; it holds the day part alone, so all cells of one header show
	 * the same label.
	 */
	private final SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
	
	private Context mContext = null;
	private LayoutInflater mInflater;
	/**
	 * Chooses network loading by URL when true, local file or cache loading when false; fixed at
	 * construction.
	 */
	private boolean mRemote = false;
	
	private List<FileInfo> mFileInfos = null;
	
	private boolean mSelectMode = false;
	/**
	 * Position whose text colors are left untouched in getView; -1 means no position is current.
	 */
	private int mCurrentPosition = -1;
	private int mGridItemHeight;
	
	/**
	 * The context must be an Activity, since the window manager is reached through a cast that
	 * throws otherwise. Example: a 1080 px wide screen at density 3 gives 360 + 60 = 420 px per
	 * cell.
	 */
	public FileGridListAdapter(Context context, List<FileInfo> files, boolean remote) {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		mFileInfos = files;
		mRemote = remote;
		
		int screenWidth = ((Activity) mContext).getWindowManager()
                .getDefaultDisplay().getWidth(); 
		// three columns, plus room for the text below the thumbnail
		mGridItemHeight = (screenWidth /3) + dip2px(20f);
	}
	
	public void setSelectMode(boolean mode) {		
		mSelectMode = mode;
		// Clearing the current position means that after a mode switch no cell keeps its previous
		// text color.
		mCurrentPosition = -1;
		this.notifyDataSetChanged();		
	}
	
	public void setCurrentPosition(int position) {
		mCurrentPosition = position;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list shows an empty grid rather than failing.
		return mFileInfos == null ? 0 : mFileInfos.size();
	}

	@Override
	public Object getItem(int position) {		
		return mFileInfos == null ? null : mFileInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup par) {
		// Unlike getCount, this indexes the list directly, so it relies on the grid asking only
		// for positions below getCount.
		FileInfo finfo = (FileInfo) mFileInfos.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_item, null);
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, this.mGridItemHeight));
			viewHolder = new ViewHolder();
			viewHolder.container = convertView.findViewById(R.id.item_container);
			viewHolder.date_text = (TextView) convertView.findViewById(R.id.item_date);
			viewHolder.size_text = (TextView) convertView.findViewById(R.id.item_size);
			viewHolder.progress_text = (TextView) convertView.findViewById(R.id.download_progress);
			viewHolder.thumbImageView = (ImageView) convertView.findViewById(R.id.item_img);
			viewHolder.videoTypeView = (ImageView) convertView.findViewById(R.id.item_type);
			viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.select_box);
			viewHolder.f_progressbar = (SquareProgressBar) convertView.findViewById(R.id.download_progressbar);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.container.setBackgroundResource(R.drawable.press_selector);
				
		if (mRemote) {
			// fall back to the full file when there is no thumbnail
			String url = finfo.thumbnailUrl;
			if (url == null)
				url = finfo.url;
			VPaiPicasso.networkPicasso(mContext).load(url)
										.resize(320, 320)
										.centerCrop()
						                .placeholder(R.drawable.download_loading)
						                .error(R.drawable.download_loading)
						                .into(viewHolder.thumbImageView);
		} else {
			// TYPE_LOCAL_VIDEO cache requests are keyed by full path; onThumbnailCacheDone redraws once a
			// matching result arrives.
			if (finfo.fileType == 2) {
				String url = finfo.getFullPath();
				String key = url;
				Bitmap bitmap = ThumbnailCacheManager.instance().getThumbnail(url, key, ThumbnailCacheManager.TYPE_LOCAL_VIDEO);
				// A thumbnail not cached yet clears a recycled cell until the cache redraws it.
				viewHolder.thumbImageView.setImageBitmap(bitmap);
			} else {
				String localUrl = "file://" + finfo.getFullPath();
				VPaiPicasso.localPicasso(mContext).load(localUrl).resize(320, 320).centerCrop().into(viewHolder.thumbImageView);
			}
		}
		
		if (FileMediaType.getMediaType(finfo.name) == 2) {
			viewHolder.videoTypeView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.videoTypeView.setVisibility(View.GONE);
		}
		
		// Three exclusive states; each branch sets both the bar and the text so a recycled cell
		// never keeps another entry's status. A progress of 0 shows a waiting message instead of
		// "0%".
		if (finfo.downloading) {
			viewHolder.f_progressbar.setVisibility(View.VISIBLE);
			viewHolder.f_progressbar.setProgress(finfo.downloadProgress);
			
			viewHolder.progress_text.setVisibility(View.VISIBLE);
			if (finfo.downloadProgress == 0) {
				viewHolder.progress_text.setText(R.string.wait_for_download);
			} else {
				viewHolder.progress_text.setText(finfo.downloadProgress + "%");			
			}
		} else if (finfo.downloaded) {
			// INVISIBLE rather than GONE keeps the cell layout the same size in every state.
			viewHolder.f_progressbar.setVisibility(View.INVISIBLE);
			
			viewHolder.progress_text.setVisibility(View.VISIBLE);
			viewHolder.progress_text.setText(R.string.download_completed);
		} else {
			viewHolder.progress_text.setVisibility(View.INVISIBLE);
			viewHolder.f_progressbar.setVisibility(View.INVISIBLE);
			
			viewHolder.progress_text.setText("");
		}
		
		// When the name yields no time, the modification time is shown as time of day only; the
		// applied pattern replaces the one given to the constructor.
		String dataStr = Util.name2TimeString(finfo.name);
		if (dataStr == null) {
			long modifyTime = finfo.modifytime;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.applyPattern("HH:mm:ss");
			dataStr = sdf.format(new Date(modifyTime));
		}
		viewHolder.date_text.setText(dataStr);
		
		// The computed size text is stored back into the entry so later binds reuse it.
		if (finfo.size == null || (finfo.size != null && finfo.size.isEmpty())) {
			finfo.size = Util.fileSizeMsg(finfo.lsize);
		}
		viewHolder.size_text.setText(finfo.size);
		
		if (mCurrentPosition != position) {
			viewHolder.size_text.setTextColor(Color.WHITE);
			viewHolder.date_text.setTextColor(Color.WHITE);
		}
				
		if (mSelectMode) {
			viewHolder.checkbox.setVisibility(View.VISIBLE);				
			viewHolder.checkbox.setChecked(finfo.selected);
			
			if(finfo.selected) {
				viewHolder.size_text.setTextColor(mContext.getResources().getColor(R.color.text_color_file_selected));
				viewHolder.date_text.setTextColor(mContext.getResources().getColor(R.color.text_color_file_selected));
			} else {
				viewHolder.size_text.setTextColor(Color.WHITE);
				viewHolder.date_text.setTextColor(Color.WHITE);
			}
		} else {
			viewHolder.checkbox.setVisibility(View.GONE);						
		}
		return convertView;
	}
	
	/**
	 * Rounds to the nearest pixel: 20 dp at density 2.0 gives 40.5, truncated to 40.
	 */
	private int dip2px(float dpValue) {
		final float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public void onThumbnailCacheDone(String url, final String key, int type, Bitmap image) {
		// In remote mode any result of type 1 or 2 redraws the grid without checking the key; in
		// local mode only type 3 results for a path in the list do.
		if ((mRemote) && (type == 1 || type == 2)) {
			(this).notifyDataSetChanged();
		} else if (!mRemote && type == 3) {
			for (final FileInfo finfo : mFileInfos) {
				if (url.equals(finfo.getFullPath())) {
					(this).notifyDataSetChanged();
					// One redraw refreshes every visible cell, so matching further entries adds
					// nothing.
					break;
				}
			}
		}
	}

	private class ViewHolder {		
		View container;
		TextView date_text;
		TextView size_text;
		TextView progress_text;
		ImageView thumbImageView;
		ImageView videoTypeView;
		CheckBox checkbox;
		SquareProgressBar f_progressbar;
	}

	@Override
	public long getHeaderId(int position) {
		// Entries that return the same header id are grouped under one header.
		FileInfo finfo = (FileInfo) mFileInfos.get(position);
		return finfo.getHeaderId();
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		FileInfo finfo = (FileInfo) mFileInfos.get(position);
		HeaderViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_header, null);
			holder = new HeaderViewHolder();
			holder.mTitleview = (TextView) convertView.findViewById(R.id.title_date);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		Date date = new Date(finfo.modifytime);
		holder.mTitleview.setText(mSdf.format(date));
		return convertView;
	}
	
	private class HeaderViewHolder{
		TextView mTitleview;
	}
}
