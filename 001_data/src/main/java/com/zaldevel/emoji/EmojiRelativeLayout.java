package com.zaldevel.emoji;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zaldevel.ewm.R;
import com.zaldevel.imagebrowser.MyPageAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The emoji panel under an input box (layout emoji_list). It has a tool row (ll_top: emoji,
 * delete, keyboard, close) and the emoji pages (ll_facechoose with the ViewPager vp_contains,
 * 20 emoji and a delete key a page). A chosen emoji is inserted at the cursor as its code,
 * shown as its image.
 */
public class EmojiRelativeLayout extends RelativeLayout implements View.OnClickListener {
    private static final int FACES_PER_PAGE = 20;
    private static final int COLUMNS = 7;

    private EditText editText;
    /** Another panel of the screen that gives way to the emoji pages (chat "more" panel). */
    private LinearLayout otherPanel;
    /** Whether the tool row shows above the soft keyboard. */
    private boolean toolRowWithInput = true;
    private View toolRow;
    private View facePanel;
    private ViewPager pager;
    private final List<String> codes = new ArrayList<String>();
    private final List<Integer> images = new ArrayList<Integer>();

    public EmojiRelativeLayout(Context context) {
        this(context, null);
    }

    public EmojiRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.emoji_list, this);
        toolRow = findViewById(R.id.ll_top);
        facePanel = findViewById(R.id.ll_facechoose);
        pager = (ViewPager) findViewById(R.id.vp_contains);
        findViewById(R.id.iv_face_emoji1).setOnClickListener(this);
        findViewById(R.id.iv_DelInput).setOnClickListener(this);
        findViewById(R.id.iv_OpenInput).setOnClickListener(this);
        findViewById(R.id.iv_CloseInput).setOnClickListener(this);
        toolRow.setVisibility(View.GONE);
        facePanel.setVisibility(View.GONE);
    }

    /** Binds the input box; the tool row shows above the keyboard. */
    public void initEnojiView(EditText edit) {
        initEnojiView(edit, true);
    }

    /** Binds the input box; toolRowWithInput: whether the tool row shows above the keyboard. */
    public void initEnojiView(EditText edit, boolean toolRowWithInput) {
        this.editText = edit;
        this.toolRowWithInput = toolRowWithInput;
        // Touching the box goes back to typing.
        edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && facePanel.getVisibility() == View.VISIBLE) {
                    facePanel.setVisibility(View.GONE);
                    if (!EmojiRelativeLayout.this.toolRowWithInput) {
                        toolRow.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        initPages();
    }

    /** Binds the input box of a screen whose other panel closes when the emoji pages open. */
    public void initEnojiView(EditText edit, LinearLayout otherPanel) {
        this.otherPanel = otherPanel;
        initEnojiView(edit, false);
    }

    /** The keyboard opened: the emoji pages give way to it. */
    public void showEmojiView() {
        facePanel.setVisibility(View.GONE);
        toolRow.setVisibility(toolRowWithInput ? View.VISIBLE : View.GONE);
    }

    /** The keyboard closed: the tool row goes too, unless the emoji pages are open. */
    public void hideInputEmojiView() {
        if (facePanel.getVisibility() != View.VISIBLE) {
            toolRow.setVisibility(View.GONE);
        }
    }

    /** Closes the panel; true if the emoji pages were open. */
    public boolean hideEmojiView() {
        boolean wasOpen = facePanel.getVisibility() == View.VISIBLE;
        facePanel.setVisibility(View.GONE);
        toolRow.setVisibility(View.GONE);
        return wasOpen;
    }

    /** Opens the emoji pages with the tool row. */
    public void showAllOtherEmojiView() {
        openFaces(true);
    }

    /** Opens the emoji pages alone. */
    public void showOtherEmojiView() {
        openFaces(false);
    }

    private void openFaces(boolean withToolRow) {
        hideKeyboard();
        if (otherPanel != null) {
            otherPanel.setVisibility(View.GONE);
        }
        toolRow.setVisibility(withToolRow ? View.VISIBLE : View.GONE);
        facePanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_face_emoji1) {
            openFaces(true);
        } else if (id == R.id.iv_DelInput) {
            deleteFace();
        } else if (id == R.id.iv_OpenInput) {
            facePanel.setVisibility(View.GONE);
            if (editText != null) {
                editText.requestFocus();
                inputManager().showSoftInput(editText, 0);
            }
        } else if (id == R.id.iv_CloseInput) {
            hideKeyboard();
            hideEmojiView();
        }
    }

    private InputMethodManager inputManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void hideKeyboard() {
        if (editText != null) {
            inputManager().hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** Inserts an emoji code at the cursor, replacing any selection. */
    private void insertFace(String code) {
        if (editText == null) {
            return;
        }
        Editable text = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            start = end = text.length();
        }
        text.replace(Math.min(start, end), Math.max(start, end),
                EmojiConversionUtil.getInstace().addFace(getContext(), code));
    }

    /** Deletes the selection, or the emoji or the character before the cursor. */
    private void deleteFace() {
        if (editText == null) {
            return;
        }
        Editable text = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            start = end = text.length();
        }
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
            return;
        }
        if (end == 0) {
            return;
        }
        start = end - 1;
        for (ImageSpan span : text.getSpans(end - 1, end, ImageSpan.class)) {
            if (text.getSpanEnd(span) == end) {
                start = Math.min(start, text.getSpanStart(span));
            }
        }
        text.delete(start, end);
    }

    private void initPages() {
        if (!codes.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Integer> face : EmojiConversionUtil.getInstace().getFaces(getContext()).entrySet()) {
            codes.add(face.getKey());
            images.add(face.getValue());
        }
        final ArrayList<View> pages = new ArrayList<View>();
        for (int first = 0; first < codes.size(); first += FACES_PER_PAGE) {
            pages.add(newPage(first, Math.min(first + FACES_PER_PAGE, codes.size())));
        }
        pager.setAdapter(new MyPageAdapter(pages));
    }

    /** One page: the emoji first..end-1, then the delete key. */
    private View newPage(final int first, final int end) {
        GridView grid = new GridView(getContext());
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return end - first + 1;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.emoji_item_face, parent, false);
                }
                ImageView face = (ImageView) convertView.findViewById(R.id.item_iv_face);
                face.setImageResource(position == end - first ? R.drawable.face_del_ico
                        : images.get(first + position));
                return convertView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == end - first) {
                    deleteFace();
                } else {
                    insertFace(codes.get(first + position));
                }
            }
        });
        return grid;
    }
}
