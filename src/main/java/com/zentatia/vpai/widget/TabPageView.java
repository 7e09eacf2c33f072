/*
 * A tab view with an icon and a label, built from three XML attributes: a normal icon, a selected
 * icon and the label text. The constructors read these ids, and initView inflates the child layout
 * and shows the normal state. setTabSelect swaps the icon and the label colour but stores no
 * selection flag, so the caller has to track which tab is selected.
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

public class TabPageView extends RelativeLayout {

    private ImageView mTabImageView;
    private TextView mTextView;
    /**
     * Resource ids read from the TabPage attributes; -1 when an attribute is absent.
     */
    private int mTabPageNormalID = -1;
    private int mTabPageSelectID = -1;
    private int mTextID = -1;

    public TabPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TabPage);
        // -1 means the attribute is absent.
        mTabPageNormalID = a.getResourceId(R.styleable.TabPage_tab_normal, -1);
        mTabPageSelectID = a.getResourceId(R.styleable.TabPage_tab_select, -1);
        mTextID = a.getResourceId(R.styleable.TabPage_tab_text, -1);
        a.recycle();
        initView();
    }

    /**
     * Same attribute parsing as the two-argument constructor; defStyle is passed only to the
     * superclass.
     */
    public TabPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TabPage);
        mTabPageNormalID = a.getResourceId(R.styleable.TabPage_tab_normal, -1);
        mTabPageSelectID = a.getResourceId(R.styleable.TabPage_tab_select, -1);
        mTextID = a.getResourceId(R.styleable.TabPage_tab_text, -1);
        a.recycle();
        initView();
    }

    /**
     * Nothing is stored, so a repeated call with the same value just reapplies the same icon and
     * colour.
     */
    public void setTabSelect(boolean isSelect) {
        if (isSelect) {
            if (mTabPageNormalID != -1) {
                mTabImageView.setImageResource(mTabPageSelectID);
            }
            mTextView.setTextColor(getContext().getResources().getColor(
                    R.color.tab_text_selected));
        } else {
            if (mTabPageNormalID != -1) {
                mTabImageView.setImageResource(mTabPageNormalID);
            }
            mTextView.setTextColor(getContext().getResources().getColor(
                    R.color.tab_text_normal));
        }
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view as root, so tab_imageview and tab_text resolve among its
        // children.
        inflater.inflate(R.layout.tab_page_view, this);
        
        mTabImageView = (ImageView) findViewById(R.id.tab_imageview);
        if (mTabPageNormalID != -1) {
            mTabImageView.setImageResource(mTabPageNormalID);
        }
        mTextView = (TextView) findViewById(R.id.tab_text);
        // A missing text id hides the label with GONE rather than showing empty text.
        if (mTextID != -1) {
            mTextView.setText(mTextID);
        } else {
            mTextView.setVisibility(View.GONE);
        }
    }

}
