/*
 * Shows a three-item picker of display modes: panorama, fisheye and asteroid. showSwitcher makes
 * the picker visible and hides the optional other view, and closePopup reverses that. closePopup
 * runs on a tap on an item or on a touch reported to onTouch. A tap marks the item as selected
 * through setCurrentMode, closes the picker and reports the matching DISPLAY_MODE constant to the
 * listener. Item indexes run from 0 to 2, while the reported modes run from 1 to 3.
 */
package com.zentatia.vpai.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentatia.vpai.R;
import com.zentatia.vpai.gallery.Util;

public class DisplayModeSwitcher extends LinearLayout implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "Vpai_DisplayModeSwitcher";
    private Context mContext;

    public final static int DISPLAY_MODE_PANORAMA = 1;
    public final static int DISPLAY_MODE_FISHEYE = 2;
    public final static int DISPLAY_MODE_ASTEROID = 3;

    private static final int SWITCHER_POPUP_ANIM_DURATION = 200;

    private DisplayModeSwitchListener mListener;

    private View mPopup;
    private View mOtherParentView = null;

    private boolean mNeedsAnimationSetup;
    private float mTranslationX = 0f;
    private float mTranslationY = 0f;
    private Animator.AnimatorListener mHideAnimationListener;
    private Animator.AnimatorListener mShowAnimationListener;

    /**
     * Items in index order: 0 panorama, 1 fisheye, 2 asteroid; setCurrentMode indexes into this
     * array.
     */
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];

    private Drawable mIndicator;

    private int mCurrentIndex;
    /**
     * Index of the selected item, -1 until setCurrentMode is first called.
     */
    private int mCurrentSelected;

    /**
     * True from showSwitcher until the next hidePopup.
     */
    private boolean mShowingPopup;
    private int mItemHeight;
    private int mItemWidth;

    public static interface DisplayModeSwitchListener {
        public void onDisplayModeSelected(int mode);
    }

    public DisplayModeSwitcher(Context context) {
        super(context);
        initView(context);
    }

    public DisplayModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DisplayModeSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.displsy_mode_switcher, this);

        // Requires an Activity context; any other Context makes this cast throw.
        Activity activity = (Activity)mContext;
        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        mItemHeight = Util.dip2px(mContext, 50);
        // Takes a quarter of the screen width plus 20, in integer arithmetic, and passes it
        // through Util.dip2px; a 1080-pixel-wide screen gives dip2px(290).
        mItemWidth = Util.dip2px(mContext, screenWidth / 4 + 20);
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(mItemWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Replaces any layout params set from XML with this width and a wrap_content height.
        setLayoutParams(lp);

        mPopup = findViewById(R.id.mode_switcher_content);
        mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.panorama_mode);
        mDisplayModeViews[0].setOnClickListener(this);
        mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_fisheye);
        mDisplayModeViews[1].setOnClickListener(this);
        mDisplayModeViews[2] = (HorizontalImageText) findViewById(R.id.displaymode_asteroid);
        mDisplayModeViews[2].setOnClickListener(this);
        mCurrentSelected = -1;
    }

    @Override
    public void onClick(View v) {
        // Each case sets the index, closes the picker and then notifies; the mode sent is always
        // the index plus one, so fisheye is index 1 and mode 2.
        switch (v.getId()) {
            case R.id.displaymode_fisheye:
                setCurrentMode(1);
                closePopup();
                if (mListener != null) {
                    mListener.onDisplayModeSelected(DISPLAY_MODE_FISHEYE);
                }
                break;

            case R.id.displaymode_asteroid:
                setCurrentMode(2);
                closePopup();
                if (mListener != null) {
                    mListener.onDisplayModeSelected(DISPLAY_MODE_ASTEROID);
                }
                break;
            case R.id.panorama_mode:
                setCurrentMode(0);
                closePopup();
                if (mListener != null) {
                    mListener.onDisplayModeSelected(DISPLAY_MODE_PANORAMA);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on a view that has this as its listener closes the picker, and the event is
        // consumed.
        closePopup();
        return true;
    }

    public void setOnDisplayModeSwitchListener(DisplayModeSwitchListener l) {
        mListener = l;
    }

    /**
     * Takes an item index from 0 to 2, not a DISPLAY_MODE value; 3 or above runs past the array
     * and throws.
     */
    public void setCurrentMode(int index) {
        mCurrentSelected = index;
        changeDisplayModeStatus(mCurrentSelected);
    }

    private void changeDisplayModeStatus(int pos) {
        // All items are cleared first, so exactly one item is left selected.
        for (HorizontalImageText v : mDisplayModeViews) {
            v.setSelect(false);
        }
        mDisplayModeViews[pos].setSelect(true);
    }

    /**
     * View swapped with this one: it is hidden while the picker shows and shown again when the
     * picker closes.
     */
    public void setOtherParentView(View view) {
        mOtherParentView = view;
    }

    public void showSwitcher() {
        mShowingPopup = true;
        setVisibility(VISIBLE);
        if (mOtherParentView != null) {
            mOtherParentView.setVisibility(INVISIBLE);
        }
    }

    public void closePopup() {
        // Does nothing if the picker is not showing, so repeated calls have no extra effect.
        if (showsPopup()) {
            hidePopup();
        }
    }

    public boolean showsPopup() {
        return mShowingPopup;
    }

    private void hidePopup() {
        setVisibility(INVISIBLE);
        mShowingPopup = false;
        if (mOtherParentView != null) {
            mOtherParentView.setVisibility(VISIBLE);
        }
    }

    private void popupAnimationSetup() {
        mPopup.setScaleX(0.3f);
        mPopup.setScaleY(0.3f);
        mPopup.setTranslationX(mTranslationX);
        mPopup.setTranslationY(mTranslationY);
        mNeedsAnimationSetup = false;
    }

    private boolean animateHidePopup() {
        if (mHideAnimationListener == null) {
            mHideAnimationListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Make sure we weren't just toggling it closed.
                    if (!showsPopup()) {
                        if (mPopup != null) {
                            mPopup.setVisibility(INVISIBLE);
                            mPopup = null;
                        }
                    }
                }
            };
        }
        mPopup.animate().alpha(0).scaleX(0.3f).scaleY(0.3f).translationX(mTranslationX)
                .translationY(mTranslationY).setDuration(SWITCHER_POPUP_ANIM_DURATION)
                .setListener(mHideAnimationListener);
        animate().alpha(1).setDuration(SWITCHER_POPUP_ANIM_DURATION).setListener(null);

        return true;
    }

    private boolean animateShowPopup() {
        if (mNeedsAnimationSetup) {
            popupAnimationSetup();
        }

        if (mShowAnimationListener == null) {
            mShowAnimationListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Make sure we weren't just toggling it closed.
                    if (showsPopup()) {
                        setVisibility(INVISIBLE);
                        mPopup.requestLayout();
                    }
                }
            };
        }
        mPopup.animate().alpha(1).scaleX(1).scaleY(1).translationX(0).translationY(0)
                .setDuration(SWITCHER_POPUP_ANIM_DURATION).setListener(null);
        animate().alpha(0).setDuration(SWITCHER_POPUP_ANIM_DURATION)
                .setListener(mShowAnimationListener);

        return true;
    }

}
