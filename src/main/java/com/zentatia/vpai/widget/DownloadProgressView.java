/*
 * Shows download progress as a bar and a percent label, with animated show and hide.
 * showPopupWindow scales and fades the view in from a tenth of its size. hidePopupWindow scales
 * and fades it out and then sets it GONE, and hideWindow only fades it before setting it GONE.
 * mDoingPopup is set while any of these animations runs. Until the running animation ends or
 * setUnVisibility clears the flag, the three methods, and switchShow through them, ignore calls.
 */
package com.zentatia.vpai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatia.vpai.R;

public class DownloadProgressView extends RelativeLayout {
	private static final String TAG = "Vpai_DownloadProgressView";
	private Context mContext;
	private ProgressBar mProgressBar = null;
	private TextView mTextView;
	/**
	 * Set while a show or hide animation runs, and blocks the start of another one.
	 */
	private boolean mDoingPopup = false;
	private float mFromX;
	private float mFromY;
	private float mToX;
	private float mToY;
	public interface PopupAnimationListener {
		public void onAnimationEnd();
	}

	public DownloadProgressView(Context context) {
		super(context);
		initView(context);
	}

	public DownloadProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public DownloadProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	/**
	 * Reused by every hidePopupWindow call, which empties and refills it.
	 */
	AnimationSet mHideAnimationSet = new AnimationSet(true);

	private void initView(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.downloadprogressview, this);
		mTextView = (TextView) findViewById(R.id.id_progress_msg);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		// Progress is on a 0 to 100 scale to match the percent label.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mTextView.setText("");
	}

	public void initTranslateAnimation(float toX, float toY) {
		mToX = toX;
		mToY = toY;
		mFromX = 0;
		mFromY = 0;
	}

	/**
	 * Example: 42 sets the bar to 42 and the label to "42 %".
	 */
	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
		mTextView.setText(progress + " %");
	}

	public int getProgress() {
		return mProgressBar.getProgress();
	}

	public boolean showPopupWindow(final PopupAnimationListener listener) {
		// Runs only while hidden with no animation running; otherwise nothing changes.
		if (getVisibility() != VISIBLE && !mDoingPopup) {
			mDoingPopup = true;
			mProgressBar.setProgress(0);

			// Both axes grow from 0.1 to full size.
			ScaleAnimation scale = new ScaleAnimation(0.1f, 1, 0.1f, 1);

			AlphaAnimation showAlpha = new AlphaAnimation(0.1f, 1f);

			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(scale);
			animationSet.addAnimation(showAlpha);
			animationSet.setDuration(500);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mDoingPopup = false;
					// Removes the finished animation from the view before the caller is told.
					clearAnimation();
					if (listener != null) {
						listener.onAnimationEnd();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			DownloadProgressView.this.startAnimation(animationSet);
			setVisibility(VISIBLE);
			setFocusable(true);
		}
		return false;
	}

	public boolean hidePopupWindow(final PopupAnimationListener listener) {
		// Runs only while visible with no animation running.
		if (getVisibility() == VISIBLE && !mDoingPopup) {
			mDoingPopup = true;

			int[] location = new int[2];
			getLocationOnScreen(location);

			mToX = mToX - (location[0] + this.getWidth()) / 2;
			mToY = mToY - (location[1] + this.getHeight()) / 2;

			ScaleAnimation scale = new ScaleAnimation(1, 0.1f, 1, 0.1f);

			AlphaAnimation hide_Alpha = new AlphaAnimation(1f, 0);
			// Reset and emptied first, so each call holds one scale and one alpha animation
			// instead of piling up those added by earlier calls.
			mHideAnimationSet.reset();
			mHideAnimationSet.getAnimations().clear();
			mHideAnimationSet.addAnimation(scale);
			mHideAnimationSet.addAnimation(hide_Alpha);

			mHideAnimationSet.setDuration(500);
			mHideAnimationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mDoingPopup = false;
					// GONE is set only at the end, so the shrink and fade are seen before the view
					// leaves the layout.
					setVisibility(GONE);
					clearAnimation();
					if (listener != null) {
						listener.onAnimationEnd();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			DownloadProgressView.this.startAnimation(mHideAnimationSet);
			// Returns true only when a hide was started.
			return true;
		}
		return false;
	}

	/**
	 * Hides at once and clears the flag, so a show or hide can start again even if an animation
	 * was cut short.
	 */
	public void setUnVisibility() {
		setVisibility(GONE);
		mDoingPopup = false;
	}

	public void hideWindow() {
		if (getVisibility() == VISIBLE && !mDoingPopup) {
			mDoingPopup = true;
			int[] location = new int[2];
			getLocationOnScreen(location);
			mFromX = location[0];
			mFromY = location[1];

			// Fades only to 0.1, and the end callback then sets GONE; unlike the other two
			// animations, it calls no listener and does not run clearAnimation.
			AlphaAnimation hide_Alpha = new AlphaAnimation(1f, 0.1f);

			AnimationSet animationSet = new AnimationSet(true);
			animationSet.addAnimation(hide_Alpha);

			animationSet.setDuration(500);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mDoingPopup = false;
					setVisibility(GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			DownloadProgressView.this.startAnimation(animationSet);
		}
	}

	/**
	 * Chooses by current visibility; a call made while an animation runs reaches a guarded method
	 * and does nothing.
	 */
	public void switchShow() {
		if (getVisibility() == VISIBLE) {
			hidePopupWindow(null);
		} else {
			showPopupWindow(null);
		}
	}
}
