/*
 * Draws a vertical strip of 27 labels, A to Z and then "#", and turns touches on it into list
 * jumps. Each label gets an equal share of the view's height. The touch's y picks a label, which
 * is looked up in alphaIndexer to find a list position. While the finger is down, the label is
 * highlighted and shown in the overlay; release clears both. Jumps and the overlay need
 * setAlphaIndexer and init; without them, touches only redraw the bar.
 */
package com.zaldevel.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * The letter bar beside the contact list: touching a letter scrolls the list to the first
 * contact of that letter and shows the letter in the overlay (fast_position).
 */
public class QuickAlphabeticBar extends View {
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Empty until setAlphaIndexer is called, and it may be set to null. A letter that is not in
     * the map gives no jump.
     */
    private HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
    private ListView listView;
    private TextView overlay;
    /**
     * Index into LETTERS of the touched label, or -1 while nothing is touched.
     */
    private int chosen = -1;
    private final Paint paint = new Paint();

    public QuickAlphabeticBar(Context context) {
        this(context, null);
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        // Sets a 12sp text size, so the labels follow the system font scale.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Letter -> position of its first contact in the list. */
    public void setAlphaIndexer(HashMap<String, Integer> alphaIndexer) {
        this.alphaIndexer = alphaIndexer;
    }

    /** The list that the bar scrolls and the overlay that shows the touched letter. */
    public void init(ListView listView, TextView overlay) {
        this.listView = listView;
        this.overlay = overlay;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a 540 px bar gives 20 px cells. Each baseline sits a quarter cell above its
        // cell's bottom, so "A" is drawn at y 15.
        float cell = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen ? Color.rgb(0x2F, 0x8F, 0xE0) : Color.DKGRAY);
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps y to a label. For example, y 250 on a 540 px bar gives 250 / 540 × 27 = 12.5, so
        // index 12, "M". Math.max prevents division by a zero height.
        int index = (int) (event.getY() / Math.max(1, getHeight()) * LETTERS.length);
        // A finger dragged above or below the bar is clamped to "A" or "#".
        index = Math.max(0, Math.min(LETTERS.length - 1, index));
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // Only a change of label scrolls and redraws, so moving within one cell does nothing.
            if (index != chosen) {
                chosen = index;
                Integer position = alphaIndexer == null ? null : alphaIndexer.get(LETTERS[index]);
                if (position != null && listView != null) {
                    listView.setSelection(position);
                }
                if (overlay != null) {
                    overlay.setText(LETTERS[index]);
                    overlay.setVisibility(View.VISIBLE);
                }
                invalidate();
            }
            // Returning true for DOWN keeps the later MOVE and UP events coming to this view.
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Clearing chosen means the next touch, even on the same label, jumps again.
            chosen = -1;
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
            invalidate();
            return true;
        default:
            return super.onTouchEvent(event);
        }
    }
}
