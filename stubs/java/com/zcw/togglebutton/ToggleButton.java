/*
 * Stand-in for the ToggleButton widget library (com.zcw.togglebutton), which no registry serves
 * here: a switch drawn as a rounded track with a round spot, on or off, toggled by a tap.
 * It reads the tb* attributes of R.styleable.ToggleButton.
 */
package com.zcw.togglebutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zentatia.vpai.R;

public class ToggleButton extends View {
    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mOnColor = Color.parseColor("#4EBB7F");
    private int mOffBorderColor = Color.parseColor("#DADBDA");
    private int mOffColor = Color.WHITE;
    private int mSpotColor = Color.WHITE;
    private float mBorderWidth = 2;
    private boolean mToggleOn;
    private OnToggleChanged mListener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToggleButton);
        mOnColor = a.getColor(R.styleable.ToggleButton_tbOnColor, mOnColor);
        mOffBorderColor = a.getColor(R.styleable.ToggleButton_tbOffBorderColor, mOffBorderColor);
        mOffColor = a.getColor(R.styleable.ToggleButton_tbOffColor, mOffColor);
        mSpotColor = a.getColor(R.styleable.ToggleButton_tbSpotColor, mSpotColor);
        mBorderWidth = a.getDimension(R.styleable.ToggleButton_tbBorderWidth, mBorderWidth);
        mToggleOn = a.getBoolean(R.styleable.ToggleButton_tbAsDefaultOn, false);
        a.recycle();
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    private void toggle() {
        mToggleOn = !mToggleOn;
        // The spot jumps straight to its new side, where the library's widget slides it over with
        // a spring animation.
        invalidate();
        if (mListener != null) {
            mListener.onToggle(mToggleOn);
        }
    }

    public void setToggleOn() {
        mToggleOn = true;
        invalidate();
    }

    public void setToggleOff() {
        mToggleOn = false;
        invalidate();
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        mRect.set(0, 0, w, h);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mToggleOn ? mOnColor : mOffBorderColor);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        if (!mToggleOn) {
            mRect.inset(mBorderWidth, mBorderWidth);
            mPaint.setColor(mOffColor);
            canvas.drawRoundRect(mRect, r - mBorderWidth, r - mBorderWidth, mPaint);
        }
        mPaint.setColor(mSpotColor);
        float cx = mToggleOn ? w - r : r;
        canvas.drawCircle(cx, r, r - mBorderWidth * 2, mPaint);
    }
}
