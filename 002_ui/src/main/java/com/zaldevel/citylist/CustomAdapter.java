package com.zaldevel.citylist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zaldevel.commutils.R;
import com.zaldevel.view.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the city picker, grouped by ItemEntity.getTitle(). A row that starts a group shows the
 * group title above it. The groups are the sections (SectionIndexer), which MySideBar lists, and
 * the title of the group at the top of the list is shown in the pinned header (PinnedHeaderListView
 * asks for it as it scrolls, so the scroll callbacks here have nothing left to do).
 */
public class CustomAdapter extends BaseAdapter implements AbsListView.OnScrollListener, SectionIndexer,
        PinnedHeaderListView.PinnedHeaderAdapter {
    private final LayoutInflater inflater;
    private final List<ItemEntity> data;

    public CustomAdapter(Context context, List<ItemEntity> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Whether the row at position is the first of its group. Row 0 (the located city) and row 1
     * (the first city) always are; this is the rule CityActivity builds its letter positions by,
     * so that section i is where its letter i jumps to.
     */
    private boolean isGroupStart(int position) {
        if (position <= 1)
            return true;
        String prev = data.get(position - 1).getTitle();
        return prev != null && !prev.equals(data.get(position).getTitle());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.city_item, parent, false);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView content = (TextView) convertView.findViewById(R.id.content);
        TextView areaname = (TextView) convertView.findViewById(R.id.areaname);
        ItemEntity item = data.get(position);
        if (isGroupStart(position)) {
            title.setVisibility(View.VISIBLE);
            title.setText(item.getTitle());
        } else {
            title.setVisibility(View.GONE);
        }
        content.setText(item.getContent());
        areaname.setText(item.getAreaName());
        return convertView;
    }

    @Override
    public Object[] getSections() {
        List<String> sections = new ArrayList<String>();
        for (int i = 0; i < getCount(); i++) {
            if (isGroupStart(i))
                sections.add(data.get(i).getTitle());
        }
        return sections.toArray(new String[sections.size()]);
    }

    @Override
    public int getPositionForSection(int section) {
        int s = -1;
        for (int i = 0; i < getCount(); i++) {
            if (isGroupStart(i) && ++s == section)
                return i;
        }
        return getCount() > 0 ? getCount() - 1 : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int s = -1;
        for (int i = 0; i <= position && i < getCount(); i++) {
            if (isGroupStart(i))
                s++;
        }
        return Math.max(s, 0);
    }

    /**
     * How the pinned header looks when position is the first visible row: gone for an empty list,
     * pushed up when the next row starts another group, else visible.
     */
    @Override
    public int getPinnedHeaderState(int position) {
        if (position < 0 || getCount() == 0)
            return PINNED_HEADER_GONE;
        if (position + 1 < getCount() && isGroupStart(position + 1))
            return PINNED_HEADER_PUSHED_UP;
        return PINNED_HEADER_VISIBLE;
    }

    /** Shows in the pinned header (commutils layout city_item_header) the group title of position. */
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        if (position < 0 || position >= getCount())
            return;
        TextView tv = (TextView) header.findViewById(R.id.header);
        tv.setText(data.get(position).getTitle());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
