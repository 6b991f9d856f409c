package com.zaldevel.media;

import android.view.View;

import com.zaldevel.imagebrowser.MyPageAdapter;

import java.util.ArrayList;

/**
 * Pager adapter of ImagePlayerActivity: the same page-view adapter as MyPageAdapter.
 */
public class ImagePlayerAdapter extends MyPageAdapter {

    public ImagePlayerAdapter(ArrayList<View> pages) {
        super(pages);
    }
}
