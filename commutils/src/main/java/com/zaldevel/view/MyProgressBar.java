package com.zaldevel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin loading bar across the top of a screen. Each finished loading step adds its share with
 * addCurprogress; toProgress runs a thread that moves the shown bar up to that target
 * (startThread is true while it runs). When the bar reaches 100 it hides itself.
 */
public class MyProgressBar extends View {

    private static final int MAX = 100;

    /** True while the animation thread runs. */
    public volatile boolean startThread = false;

    private volatile int mTarget = 0;
    private volatile int mShown = 0;
    private final Paint mPaint = new Paint();

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(0x33, 0x99, 0xee));
    }

    /** Raises the target by delta (capped at 100). */
    public synchronized void addCurprogress(int delta) {
        mTarget = Math.min(MAX, mTarget + delta);
    }

    /** Starts moving the shown bar to the target; it keeps following later additions. */
    public synchronized void toProgress() {
        if (startThread) {
            return;
        }
        startThread = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // The stop decision is taken under the lock, so a step added meanwhile
                        // is either seen here or finds startThread false and starts a new run.
                        synchronized (MyProgressBar.this) {
                            if (mShown >= mTarget) {
                                startThread = false;
                                break;
                            }
                        }
                        mShown++;
                        postInvalidate();
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    startThread = false;
                }
                if (mShown >= MAX) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(View.GONE);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * mShown / (float) MAX, getHeight(), mPaint);
    }
}
