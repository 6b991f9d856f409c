/*
 * Relative layout that reports layout passes to a listener and flags the soft keyboard as visible
 * when the bottom edge sits above the one recorded at the first pass.
 */
package com.zaldevel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeLayout extends RelativeLayout {

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnResizeListener {
        void OnResize(int w, int h, int oldw, int oldh, boolean isKeyboardVisible);
    }

    private OnResizeListener mListener;

    public void setOnResizeListener(OnResizeListener l) {
        mListener = l;
    }

    private int currentH = 0;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mListener != null) {
            // The first pass with a listener only records b. Later, e.g. first b=1800 then b=1000,
            // the call passes true, and b back at 1800 passes false.
            if (currentH == 0) {
                currentH = b;
            } else if (currentH > b) {
                mListener.OnResize(l, t, r, b, true);
            } else {
                mListener.OnResize(l, t, r, b, false);
            }
        }
    }
}
