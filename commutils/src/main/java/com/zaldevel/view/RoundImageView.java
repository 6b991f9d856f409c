/*
 * Paints the drawable through a BitmapShader, so only the circle or the rounded rectangle is
 * filled. The image is scaled to cover the view, and the overflow is cut evenly from both sides.
 * Circle mode shrinks the measured size to a square of the smaller side, while the rectangle keeps
 * ImageView's measurement. A drawable that is not a BitmapDrawable is rendered into a new bitmap
 * on every draw.
 */
package com.zaldevel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.zaldevel.commutils.R;

/**
 * ImageView that shows its picture centre-cropped in a circle (attribute type="circle", the
 * default) or in a rounded rectangle (type="round", corner radius borderRadius, default 10dp).
 */
public class RoundImageView extends ImageView {

    /**
     * Any type value other than this one draws the rounded rectangle.
     */
    private static final int TYPE_CIRCLE = 0;

    private final int mType;
    private final int mBorderRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // The 10dp default is converted to pixels for the current screen density.
        mBorderRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_borderRadius,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                        getResources().getDisplayMetrics()));
        mType = a.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);
        // The TypedArray is shared and must be recycled once its values are read.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mType == TYPE_CIRCLE) {
            // For example, a measured size of 200x120 becomes 120x120.
            int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            setMeasuredDimension(size, size);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so only the shader shape is drawn.
        Bitmap bmp = toBitmap(getDrawable());
        int w = getWidth();
        int h = getHeight();
        if (bmp == null || w == 0 || h == 0) {
            return;
        }
        // Centre-crop the bitmap onto the view.
        float scale = Math.max((float) w / bmp.getWidth(), (float) h / bmp.getHeight());
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((w - bmp.getWidth() * scale) / 2f, (h - bmp.getHeight() * scale) / 2f);
        // CLAMP is used because after a cover scale the bitmap already fills the shape.
        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mMatrix);
        mPaint.setShader(shader);
        if (mType == TYPE_CIRCLE) {
            canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mPaint);
        } else {
            mRect.set(0, 0, w, h);
            canvas.drawRoundRect(mRect, mBorderRadius, mBorderRadius, mPaint);
        }
    }

    private Bitmap toBitmap(Drawable d) {
        if (d == null) {
            return null;
        }
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            // A recycled bitmap cannot be drawn, so returning null makes onDraw skip drawing.
            if (b != null && !b.isRecycled()) {
                return b;
            }
            return null;
        }
        // Drawables without an intrinsic size (such as a ColorDrawable, which reports -1) use the
        // view's size instead.
        int dw = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getWidth();
        int dh = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getHeight();
        if (dw <= 0 || dh <= 0) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, dw, dh);
        d.draw(c);
        return b;
    }
}
