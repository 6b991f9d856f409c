/*
 * Draws a full background circle and a progress arc that starts at twelve o'clock and sweeps
 * clockwise in proportion to progress / max. The stroke style also shows a centred percentage.
 * Every attribute is read once in the constructor into a final field. mProgress is the only
 * changing state: setProgress writes it from any thread, and onDraw reads it once per draw.
 */
package com.zaldevel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zaldevel.commutils.R;

/**
 * Round progress ring with the percentage in the middle. Attributes: roundColor,
 * roundProgressColor, roundWidth, textColor, textSize, max, textIsDisplayable, style (STROKE: a
 * ring arc, FILL: a filled sector).
 */
public class RoundProgressBar extends View {

    /**
     * Any style value other than this one draws a filled sector and no text.
     */
    private static final int STROKE = 0;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final int mRoundColor;
    private final int mProgressColor;
    private final float mRoundWidth;
    private final int mTextColor;
    private final float mTextSize;
    private final int mMax;
    private final boolean mTextDisplayable;
    private final int mStyle;
    /**
     * volatile, so the UI thread sees progress written by other threads.
     */
    private volatile int mProgress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
        mRoundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
        mProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.rgb(0x33, 0x99, 0xee));
        // These defaults are raw pixels, since getDimension does not convert its fallback value.
        mRoundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
        mTextColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.WHITE);
        mTextSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
        mMax = a.getInteger(R.styleable.RoundProgressBar_max, 100);
        mTextDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        mStyle = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
        a.recycle();
    }

    /**
     * Sets the progress (0..max). May be called from any thread: it redraws with postInvalidate.
     */
    public void setProgress(int progress) {
        // The value is clamped into range; for example, with max 100, 150 becomes 100 and -3
        // becomes 0.
        mProgress = Math.max(0, Math.min(progress, mMax));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is inset by half the stroke so the ring stays inside the view; for example, a
        // width of 200 and a stroke of 10 give 95.
        float radius = Math.min(cx, cy) - mRoundWidth / 2f;
        // Read once, so the arc and the text use the same value even if setProgress runs during
        // the draw.
        int progress = mProgress;

        // Clears any shader so the solid colours below apply.
        mPaint.setShader(null);
        mPaint.setColor(mRoundColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mRoundWidth);
        canvas.drawCircle(cx, cy, radius, mPaint);

        mPaint.setColor(mProgressColor);
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // For example, 25 of 100 gives 90 degrees; -90 starts the arc at the top.
        float sweep = 360f * progress / mMax;
        if (mStyle == STROKE) {
            canvas.drawArc(mOval, -90, sweep, false, mPaint);
        } else if (progress > 0) {
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawArc(mOval, -90, sweep, true, mPaint);
        }

        if (mTextDisplayable && mStyle == STROKE) {
            // The percentage is taken against max with integer division; for example, 50 of 200
            // gives "25%", and 1 of 3 gives "33%".
            String text = (100 * progress / mMax) + "%";
            mPaint.setStrokeWidth(0);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mTextColor);
            mPaint.setTextSize(mTextSize);
            float tw = mPaint.measureText(text);
            // The text is centred horizontally by its measured width; a baseline half the text
            // size below the centre roughly centres it vertically.
            canvas.drawText(text, cx - tw / 2f, cy + mTextSize / 2f, mPaint);
        }
    }
}
