package com.zaldevel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Layout whose panel (the view given to setScrollEvent) slides down to uncover what lies behind
 * it and back up. The panel follows a vertical drag and, when released, snaps open or closed.
 * The slide distance is the height of this layout's first child when that is not the panel, else
 * half of this layout's height. The down arrow shows while closed, the up arrow while open;
 * tapping an arrow slides the panel.
 */
public class UpAndDownSlidinglayout extends RelativeLayout implements View.OnTouchListener {

    private View mPanel;
    private ImageView mIvDown;
    private ImageView mIvUp;
    private boolean mOpen;
    private float mDownY;
    private float mStartOffset;

    public UpAndDownSlidinglayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIvDown(ImageView ivDown) {
        mIvDown = ivDown;
        mIvDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slideTo(true);
            }
        });
        updateArrows();
    }

    public void setIvUp(ImageView ivUp) {
        mIvUp = ivUp;
        mIvUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                slideTo(false);
            }
        });
        updateArrows();
    }

    /** Makes panel the sliding view; drags on it move it. */
    public void setScrollEvent(View panel) {
        mPanel = panel;
        mPanel.setOnTouchListener(this);
    }

    private float maxOffset() {
        View first = getChildCount() > 0 ? getChildAt(0) : null;
        if (first != null && first != mPanel && first.getHeight() > 0) {
            return first.getHeight();
        }
        return getHeight() / 2f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getRawY();
                mStartOffset = mPanel.getTranslationY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float offset = mStartOffset + event.getRawY() - mDownY;
                mPanel.setTranslationY(Math.max(0, Math.min(offset, maxOffset())));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                slideTo(mPanel.getTranslationY() > maxOffset() / 2);
                return true;
            default:
                return false;
        }
    }

    private void slideTo(boolean open) {
        mOpen = open;
        if (mPanel != null) {
            mPanel.animate().translationY(open ? maxOffset() : 0).setDuration(200).start();
        }
        updateArrows();
    }

    private void updateArrows() {
        if (mIvDown != null) {
            mIvDown.setVisibility(mOpen ? View.GONE : View.VISIBLE);
        }
        if (mIvUp != null) {
            mIvUp.setVisibility(mOpen ? View.VISIBLE : View.GONE);
        }
    }
}
