/*
 * Draws an index bar whose entries are the sections of the first SectionIndexer adapter found in
 * this view's window, and turns touches into entry indexes. The entries are fetched again on every
 * draw and every touch, so the bar follows the list's data without being told. onDraw splits the
 * height into equal cells, one per entry, and highlights the chosen entry. onTouchEvent maps the
 * touch's y to a cell, reports each change of cell to the listener and clears the choice on
 * release.
 */
package com.zaldevel.citylist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

import com.zaldevel.commutils.R;

/**
 * Vertical index bar beside the city list. It shows the groups of the list in the same window whose
 * adapter is a SectionIndexer (CustomAdapter), so that index i is always group i of the data; touching
 * or dragging over an entry reports its index.
 */
public class MySideBar extends View {
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(int index);
    }

    private OnTouchingLetterChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index of the highlighted entry, or -1 while no finger is down; the listener fires only when
     * this changes.
     */
    private int choose = -1;

    public MySideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    private String[] getLetters() {
        // The search starts from the root view each time, so a list that gets its adapter after
        // layout appears on the next draw.
        SectionIndexer indexer = findIndexer(getRootView());
        if (indexer != null) {
            Object[] sections = indexer.getSections();
            String[] letters = new String[sections.length];
            for (int i = 0; i < sections.length; i++) {
                String s = String.valueOf(sections[i]);
                // Long group names (the located-city group) are cut to two characters.
                letters[i] = s.length() > 2 ? s.substring(0, 2) : s;
            }
            return letters;
        }
        // No list with sections yet: nothing to show or report.
        return new String[0];
    }

    private static SectionIndexer findIndexer(View v) {
        if (v instanceof AbsListView) {
            Adapter a = ((AbsListView) v).getAdapter();
            // A list with header or footer views wraps its adapter, and unwrapping reaches the
            // adapter that holds the sections.
            if (a instanceof WrapperListAdapter)
                a = ((WrapperListAdapter) a).getWrappedAdapter();
            if (a instanceof SectionIndexer)
                return (SectionIndexer) a;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // The search is depth-first, and the first indexer found in child order wins.
                SectionIndexer found = findIndexer(g.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String[] letters = getLetters();
        if (letters.length == 0)
            return;
        // Each entry gets an equal slice of the height: 27 entries on a 540 px bar give 20 px
        // cells.
        float cell = (float) getHeight() / letters.length;
        float size = getResources().getDimension(R.dimen.SideBarTextSize);
        // Text is capped at 80% of a cell so crowded entries do not overlap; with 20 px cells the
        // size is at most 16 px.
        paint.setTextSize(Math.min(size, cell * 0.8f));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            // Subtracting half of ascent plus descent moves the baseline so the glyphs sit centred
            // in their cell.
            canvas.drawText(letters[i], getWidth() / 2f, cell * i + cell / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getLetters().length;
        int action = event.getAction();
        // Release or cancel clears the highlight and background but reports nothing to the
        // listener.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            setBackgroundColor(Color.TRANSPARENT);
            invalidate();
            return true;
        }
        setBackgroundColor(Color.parseColor("#33000000"));
        if (count > 0 && getHeight() > 0) {
            // Scales y to an entry index: y 270 on a 540 px bar with 27 entries gives 13. The
            // clamp keeps a drag above or below the bar on the first or last entry.
            int index = (int) (event.getY() / getHeight() * count);
            index = Math.max(0, Math.min(count - 1, index));
            if (index != choose) {
                choose = index;
                if (listener != null)
                    listener.onTouchingLetterChanged(index);
            }
        }
        // Returning true for every event keeps the later move and up events coming to this view.
        invalidate();
        return true;
    }
}
