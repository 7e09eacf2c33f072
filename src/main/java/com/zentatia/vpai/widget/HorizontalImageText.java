/*
 * A tab view made of an image and a label, configured from three XML resource attributes. The
 * constructors read a normal icon, a selected icon and a text id, then initView inflates the child
 * layout and shows the normal state. setSelect swaps the icon and the label colour and stores the
 * flag, which isSelected reports. changeView replaces all three ids at runtime and redraws them
 * for the stored selection state.
 */
package com.zentatia.vpai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatia.vpai.R;

/**
 * 底部TAB
 */
public class HorizontalImageText extends RelativeLayout {

    private Context mContext;
    /**
     * Drawable ids for the two states and a string id for the label; each stays -1 until set from
     * XML or by changeView.
     */
    private int mStatusNormalID = -1;
    private int mStatusSelectID = -1;
    private int mTextID = -1;

    private ImageView mImageView;
    private TextView mTextView;
    /**
     * Set only by setSelect; changeView reads it so that new content keeps the current selection
     * state.
     */
    private boolean mSelected = false;

    public HorizontalImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.HorizontalImageTextStyle);
        // -1 marks an attribute that was not set.
        mStatusNormalID = a.getResourceId(R.styleable.HorizontalImageTextStyle_status_normal, -1);
        mStatusSelectID = a.getResourceId(R.styleable.HorizontalImageTextStyle_status_select, -1);
        mTextID = a.getResourceId(R.styleable.HorizontalImageTextStyle_status_text, -1);
        a.recycle();
        // Runs after the ids are read, because initView uses them to set the first icon and text.
        initView();
    }

    /**
     * Parses attributes the same way as the two-argument constructor; defStyle only reaches the
     * superclass.
     */
    public HorizontalImageText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.HorizontalImageTextStyle);
        mStatusNormalID = a.getResourceId(R.styleable.HorizontalImageTextStyle_status_normal, -1);
        mStatusSelectID = a.getResourceId(R.styleable.HorizontalImageTextStyle_status_select, -1);
        mTextID = a.getResourceId(R.styleable.HorizontalImageTextStyle_status_text, -1);
        a.recycle();
        initView();
    }

    /**
     * Whichever branch runs, the label colour comes from tab_text_selected or tab_text_normal.
     */
    public void setSelect(boolean isSelect) {
        mSelected = isSelect;
        if (isSelect) {
            if (mStatusNormalID != -1) {
                mImageView.setImageResource(mStatusSelectID);
            }
            mTextView.setTextColor(getContext().getResources().getColor(
                    R.color.tab_text_selected));
        } else {
            if (mStatusNormalID != -1) {
                mImageView.setImageResource(mStatusNormalID);
            }
            mTextView.setTextColor(getContext().getResources().getColor(
                    R.color.tab_text_normal));
        }
    }

    /**
     * Reports this view's own flag, which only setSelect changes; View.setSelected does not update
     * it because it is not overridden here.
     */
    @Override
    public boolean isSelected() {
        return mSelected;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root makes the image and text its children, so the
        // findViewById calls below find them.
        inflater.inflate(R.layout.horizontal_image_text_view, this);

        mImageView = (ImageView) findViewById(R.id.imagetext_imageview);
        if (mStatusNormalID != -1) {
            mImageView.setImageResource(mStatusNormalID);
        }
        mTextView = (TextView) findViewById(R.id.imagetext_text);
        // Without a text id the label is set to GONE, so it takes no space in the layout.
        if (mTextID != -1) {
            mTextView.setText(mTextID);
        } else {
            mTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the new ids without the -1 checks used in initView, so it expects real resource ids.
     * With mSelected true, the selected icon and selected colour are shown at once.
     */
    public void changeView(int statusNormalID, int statusSelectID, int textID) {
        mStatusNormalID = statusNormalID;
        mStatusSelectID = statusSelectID;
        mTextID = textID;
        mTextView.setText(mTextID);
        if (mSelected) {
            mImageView.setImageResource(mStatusSelectID);
            mTextView.setTextColor(getContext().getResources().getColor(
                    R.color.tab_text_selected));
        } else {
            mImageView.setImageResource(mStatusNormalID);
            mTextView.setTextColor(getContext().getResources().getColor(
                    R.color.tab_text_normal));
        }

    }

}
