package com.zaldevel.ExpandTabView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.zaldevel.commutils.R;

import java.util.ArrayList;

/**
 * A row of toggle tabs; each tab opens its own panel in a drop-down below the row. Opening a tab
 * closes the one that was open; tapping the open tab again or the dimmed area below the panel
 * closes it.
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {
    private final ArrayList<ToggleButton> tabs = new ArrayList<ToggleButton>();
    private final ArrayList<View> panels = new ArrayList<View>();
    private PopupWindow popup;
    private int openIndex = -1;

    public ExpandTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Builds one tab per title; panels.get(i) is the drop-down of tab i. */
    public void setValue(ArrayList<String> titles, ArrayList<View> panels) {
        removeAllViews();
        tabs.clear();
        this.panels.clear();
        this.panels.addAll(panels);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < titles.size(); i++) {
            ToggleButton tab = (ToggleButton) inflater.inflate(R.layout.toggle_button, this, false);
            addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            tabs.add(tab);
            setTitle(titles.get(i), i);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTabClick(index);
                }
            });
        }
    }

    public String getTitle(int position) {
        if (position < 0 || position >= tabs.size())
            return "";
        CharSequence t = tabs.get(position).getText();
        return t == null ? "" : t.toString();
    }

    public void setTitle(String title, int position) {
        if (position < 0 || position >= tabs.size())
            return;
        ToggleButton tab = tabs.get(position);
        tab.setTextOn(title);
        tab.setTextOff(title);
        tab.setText(title);
    }

    /** Closes the open drop-down; returns whether one was open. */
    public boolean onPressBack() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
            return true;
        }
        return false;
    }

    private void onTabClick(int index) {
        boolean wasOpen = openIndex == index;
        onPressBack();
        if (!wasOpen)
            open(index);
    }

    private void open(int index) {
        if (index >= panels.size() || panels.get(index) == null) {
            tabs.get(index).setChecked(false);
            return;
        }
        View panel = panels.get(index);
        if (panel.getParent() instanceof ViewGroup)
            ((ViewGroup) panel.getParent()).removeView(panel);
        // The panel sits on a dimmed area that closes the drop-down when tapped.
        FrameLayout shade = new FrameLayout(getContext());
        shade.setBackgroundColor(Color.parseColor("#80000000"));
        shade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressBack();
            }
        });
        shade.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        popup = new PopupWindow(shade, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Not focusable: Back reaches the activity, which calls onPressBack; taps on the tabs
        // still reach the tabs.
        popup.setFocusable(false);
        popup.setOnDismissListener(this);
        openIndex = index;
        for (int i = 0; i < tabs.size(); i++)
            tabs.get(i).setChecked(i == index);
        if (panel instanceof ViewBaseAction)
            ((ViewBaseAction) panel).show();
        popup.showAsDropDown(this);
    }

    @Override
    public void onDismiss() {
        if (openIndex >= 0 && openIndex < tabs.size()) {
            tabs.get(openIndex).setChecked(false);
            View panel = panels.get(openIndex);
            if (panel instanceof ViewBaseAction)
                ((ViewBaseAction) panel).hide();
        }
        openIndex = -1;
    }
}
