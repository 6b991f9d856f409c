package com.zaldevel.imagebrowser;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pager adapter over a list of ready-made page views. The list is the caller's: after changing
 * it, the caller calls notifyDataSetChanged().
 */
public class MyPageAdapter extends PagerAdapter {

    private final ArrayList<View> mPages;

    public MyPageAdapter(ArrayList<View> pages) {
        mPages = pages;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = mPages.get(position);
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** Pages are rebuilt on every change, so a removed or replaced view does not linger. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
