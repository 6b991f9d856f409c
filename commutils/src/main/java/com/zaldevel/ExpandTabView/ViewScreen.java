/*
 * Builds the single-list filter panel that ExpandTabView shows. The constructor flattens groups
 * and their children into one row list and a parallel isTitle list, and the click handler uses
 * isTitle to tell a group title from a choosable row. Its ItemAdapter, borrowed from ViewCity,
 * highlights the chosen row; show and hide do nothing, so the highlight lasts between openings.
 */
package com.zaldevel.ExpandTabView;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldevel.commutils.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Filter panel for ExpandTabView: one list with "不限" first, then each group's title followed by
 * its children. Choosing "不限" or a child reports its text; tapping a group title performs this
 * view's click, which the owner uses to offer the combined filter.
 */
public class ViewScreen extends LinearLayout implements ViewBaseAction {
    private static final String NO_LIMIT = "不限";

    public interface OnSelectListener {
        void getValue(String showText);
    }

    /**
     * Has the same length and indexes as the row list; true marks a group title.
     */
    private final List<Boolean> isTitle = new ArrayList<Boolean>();
    private final ViewCity.ItemAdapter adapter;
    private OnSelectListener listener;

    public ViewScreen(Context context, ArrayList<String> groups, SparseArray<LinkedList<String>> children) {
        super(context);
        List<String> rows = new ArrayList<String>();
        rows.add(NO_LIMIT);
        isTitle.add(false);
        // For example, groups A and B with children a1 and a2 only under key 0 give rows 不限, A,
        // a1, a2, B and isTitle false, true, false, false, true.
        for (int i = 0; i < groups.size(); i++) {
            rows.add(groups.get(i));
            isTitle.add(true);
            List<String> list = children.get(i);
            // A group without children still gets its title row.
            if (list == null)
                continue;
            for (String child : list) {
                rows.add(child);
                isTitle.add(false);
            }
        }
        LayoutInflater.from(context).inflate(R.layout.view_distance, this, true);
        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new ViewCity.ItemAdapter(context, rows, R.drawable.choose_plate_item_selector) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // Title rows replace whatever background the base adapter chose, so they never
                // look selected.
                if (isTitle.get(position))
                    tv.setBackgroundResource(R.drawable.choose_eara_item_selector);
                return tv;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isTitle.get(position)) {
                    // Fires this view's own OnClickListener and leaves both the highlighted row
                    // and the select listener untouched.
                    performClick();
                    return;
                }
                adapter.setSelected(position);
                if (listener != null)
                    listener.getValue(adapter.items.get(position));
            }
        });
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }
}
