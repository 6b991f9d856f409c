package com.zaldevel.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.zaldevel.ewm.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the emoji codes in a text into images. The table of codes ships as the asset file
 * emoji.txt, one "code,drawable name" pair a line (e.g. "[e01101],emoji_01101"); its order is the
 * order of the emoji panel. Codes that the table does not hold stay plain text.
 */
public class EmojiConversionUtil {
    private static final String TABLE_FILE = "emoji.txt";
    /** Side of an emoji image in the text, in dp. */
    private static final int FACE_SIZE_DP = 20;

    private static EmojiConversionUtil instance;

    /** Code -> drawable id, in panel order. */
    private final Map<String, Integer> faces = new LinkedHashMap<String, Integer>();
    private Pattern codePattern;
    private boolean loaded;

    private EmojiConversionUtil() {
    }

    public static synchronized EmojiConversionUtil getInstace() {
        if (instance == null) {
            instance = new EmojiConversionUtil();
        }
        return instance;
    }

    /** The emoji table: code -> drawable id, in panel order. */
    public Map<String, Integer> getFaces(Context context) {
        load(context);
        return Collections.unmodifiableMap(faces);
    }

    /** Returns the text with every known emoji code shown as its image. A null text gives "". */
    public SpannableString getExpressionString(Context context, String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        load(context);
        if (codePattern == null) {
            return spannable;
        }
        Matcher matcher = codePattern.matcher(spannable);
        while (matcher.find()) {
            Integer resId = faces.get(matcher.group());
            spannable.setSpan(newFaceSpan(context, resId), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /** One emoji code shown as its image, ready to insert into an EditText. */
    public SpannableString addFace(Context context, String code) {
        load(context);
        SpannableString spannable = new SpannableString(code);
        Integer resId = faces.get(code);
        if (resId != null) {
            spannable.setSpan(newFaceSpan(context, resId), 0, code.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    private ImageSpan newFaceSpan(Context context, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId);
        int size = (int) (FACE_SIZE_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        drawable.setBounds(0, 0, size, size);
        return new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
    }

    /** Reads the table once. A line whose drawable is unknown is skipped. */
    private synchronized void load(Context context) {
        if (loaded) {
            return;
        }
        loaded = true;
        StringBuilder regex = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(TABLE_FILE), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    int comma = line.lastIndexOf(',');
                    if (comma <= 0) {
                        continue;
                    }
                    String code = line.substring(0, comma).trim();
                    String name = line.substring(comma + 1).trim();
                    try {
                        faces.put(code, R.drawable.class.getField(name).getInt(null));
                    } catch (Exception e) {
                        continue;
                    }
                    if (regex.length() > 0) {
                        regex.append('|');
                    }
                    regex.append(Pattern.quote(code));
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // no table: texts stay as they are
        }
        if (regex.length() > 0) {
            codePattern = Pattern.compile(regex.toString());
        }
    }
}
