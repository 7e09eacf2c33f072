package com.zentatia.vpai.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zentatia.vpai.R;

/**
 * A download's progress over a thumbnail: the part still to come is shaded, from the top down.
 * Attributes: progress (0 to 100) and full (shade the whole cell before any progress).
 */
public class SquareProgressBar extends View {
    private final Paint mPaint = new Paint();
    private int mProgress;
    private boolean mFull;

    public SquareProgressBar(Context context) {
        this(context, null);
    }

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareProgressBar);
        mProgress = a.getInt(R.styleable.SquareProgressBar_progress, 0);
        mFull = a.getBoolean(R.styleable.SquareProgressBar_full, true);
        a.recycle();
        mPaint.setColor(Color.argb(0x99, 0, 0, 0));
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mProgress == 0 && !mFull) {
            return;
        }
        float shaded = getHeight() * (100 - mProgress) / 100f;
        canvas.drawRect(0, 0, getWidth(), shaded, mPaint);
    }
}
