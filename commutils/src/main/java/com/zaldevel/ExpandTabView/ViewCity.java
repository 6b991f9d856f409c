/*
 * Shows a two-list choice panel that ExpandTabView opens in its drop-down. A group tap runs
 * showGroup, which highlights the group and swaps the child adapter's list to that group's
 * children. A child tap records the group and child as the last choice and reports the child's
 * text to the listener. Both lists use ItemAdapter, whose selected index decides the highlighted
 * row.
 */
package com.zaldevel.ExpandTabView;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldevel.commutils.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Two-level choice panel for ExpandTabView: groups on the left, the children of the chosen group on
 * the right. Choosing a child reports its text.
 */
public class ViewCity extends LinearLayout implements ViewBaseAction {

    public interface OnSelectListener {
        void getValue(String showText);
    }

    private final ArrayList<String> groups;
    /**
     * Children of group i are stored under key i; a group with no key gets an empty child list.
     */
    private final SparseArray<LinkedList<String>> children;
    private final ItemAdapter groupAdapter;
    private final ItemAdapter childAdapter;
    private OnSelectListener listener;
    /** The group and child of the last choice. */
    private int chosenGroup = 0;
    /**
     * -1 means nothing is chosen yet, so the first showGroup(0) highlights no child.
     */
    private int chosenChild = -1;

    public ViewCity(Context context, ArrayList<String> groups, SparseArray<LinkedList<String>> children) {
        super(context);
        this.groups = groups;
        this.children = children;
        LayoutInflater.from(context).inflate(R.layout.view_region, this, true);
        ListView groupList = (ListView) findViewById(R.id.listView);
        ListView childList = (ListView) findViewById(R.id.listView2);
        groupAdapter = new ItemAdapter(context, groups, R.drawable.choose_eara_item_selector);
        // The child list starts empty; showGroup fills it.
        childAdapter = new ItemAdapter(context, new ArrayList<String>(), R.drawable.choose_plate_item_selector);
        groupList.setAdapter(groupAdapter);
        childList.setAdapter(childAdapter);
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGroup(position);
            }
        });
        childList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The child list always shows the group last passed to showGroup, so the group
                // adapter's selected index is the group this child belongs to.
                chosenGroup = groupAdapter.selected;
                chosenChild = position;
                childAdapter.setSelected(position);
                if (listener != null)
                    listener.getValue(childAdapter.items.get(position));
            }
        });
        // Does nothing when groups is empty, which leaves both lists blank.
        showGroup(0);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    private void showGroup(int position) {
        if (position < 0 || position >= groups.size())
            return;
        groupAdapter.setSelected(position);
        List<String> list = children.get(position);
        // The list must be swapped before setSelected, because its notifyDataSetChanged redraws
        // the rows from items.
        childAdapter.items = list != null ? list : new ArrayList<String>();
        // A child stays highlighted only in the group it was chosen in. With chosenGroup 2 and
        // chosenChild 3, opening group 1 highlights nothing, and going back to group 2 highlights
        // row 3 again.
        childAdapter.setSelected(position == chosenGroup ? chosenChild : -1);
    }

    @Override
    public void show() {
        // Reopening shows the group of the last choice.
        showGroup(chosenGroup);
    }

    @Override
    public void hide() {
    }

    /** One choose_item row per string; the selected row has the selected background. */
    static class ItemAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final int normalBg;
        List<String> items;
        /**
         * -1 marks that no row is highlighted.
         */
        int selected = -1;

        ItemAdapter(Context context, List<String> items, int normalBg) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.normalBg = normalBg;
        }

        void setSelected(int position) {
            selected = position;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) (convertView != null ? convertView
                    : inflater.inflate(R.layout.choose_item, parent, false));
            tv.setText(items.get(position));
            // Every row's background is set on each call, so a recycled row never keeps an old
            // highlight.
            tv.setBackgroundResource(position == selected ? R.drawable.choose_item_selected : normalBg);
            return tv;
        }
    }
}
