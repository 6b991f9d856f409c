/*
 * Shows a modal date dialog of three number pickers and, when the positive button is pressed,
 * writes the chosen date into the target TextView. The pickers start from the parsed initial value
 * or from the current date. The year is clamped into minYear..maxYear, and the day is clamped to
 * the length of the chosen month. One shared listener on the year and month pickers re-limits the
 * day picker whenever either changes, and daysIn supplies the month length both at setup and on
 * each change.
 */
package com.zaldevel.mydatapick;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date dialog (layout timepicker: year, month and day pickers). "OK" writes the date as
 * yyyy-MM-dd into the target TextView.
 */
public class MyDataPick {

    /**
     * @param initialValue "" or a yyyy-MM-dd date to start from (today otherwise)
     * @param minYear      first selectable year
     * @param maxYear      last selectable year
     */
    public static void showDataPick(Context context, String initialValue, String title,
            final TextView target, int minYear, int maxYear) {
        Calendar cal = Calendar.getInstance();
        // An empty value skips parsing, and only a non-null parse result replaces the current time
        // in cal.
        Date initial = CommFunClass.IsEmpty(initialValue) ? null
                : CommFunClass.getDateFarmat(initialValue, "yyyy-MM-dd");
        if (initial != null) {
            cal.setTime(initial);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.timepicker, null);
        final NumberPicker year = (NumberPicker) view.findViewById(R.id.year);
        final NumberPicker month = (NumberPicker) view.findViewById(R.id.month);
        final NumberPicker day = (NumberPicker) view.findViewById(R.id.day);
        year.setMinValue(minYear);
        year.setMaxValue(maxYear);
        // Clamps the start year into the picker range; for example, an initial 2030 with maxYear
        // 2025 starts at 2025.
        year.setValue(Math.max(minYear, Math.min(maxYear, cal.get(Calendar.YEAR))));
        month.setMinValue(1);
        month.setMaxValue(12);
        // Calendar months run 0..11, while the picker shows 1..12.
        month.setValue(cal.get(Calendar.MONTH) + 1);
        day.setMinValue(1);
        // The limit uses the picker's year, which may differ from cal's after clamping; for
        // example, 2024-02-29 with maxYear 2023 gives a maximum of 28, so the day starts at
        // min(29, 28) = 28.
        day.setMaxValue(daysIn(year.getValue(), month.getValue()));
        day.setValue(Math.min(cal.get(Calendar.DAY_OF_MONTH), day.getMaxValue()));

        // Keep the day within the chosen month.
        NumberPicker.OnValueChangeListener fixDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // NumberPicker pulls a current value above the new maximum down to it, so day 31
                // becomes 30 when April is chosen.
                day.setMaxValue(daysIn(year.getValue(), month.getValue()));
            }
        };
        year.setOnValueChangedListener(fixDays);
        month.setOnValueChangedListener(fixDays);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the pickers when the button is pressed; 2024, 3 and 5 become
                        // "2024-03-05".
                        target.setText(String.format("%04d-%02d-%02d",
                                year.getValue(), month.getValue(), day.getValue()));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static int daysIn(int year, int month) {
        Calendar c = Calendar.getInstance();
        // Clearing drops the current time fields, and day 1 exists in every month, so the month
        // cannot roll over; getActualMaximum then covers leap years, for example 2024, month 2
        // gives 29.
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
