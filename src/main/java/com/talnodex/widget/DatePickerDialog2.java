/*
 * Holds the initial date and the listener, and only on build() assembles a row of NumberPickers
 * (year 1970–2100, month 1–12, optional day) inside an AlertDialog. Each build() call makes a
 * fresh dialog. OK turns the picked values into a Calendar at the start of that day in the default
 * time zone, plus a zero-padded string, and Cancel only notifies the listener.
 */
package com.talnodex.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Builds a year-month-day picker dialog (year-month only when the day is -1). OK reports the
 * picked day's start in milliseconds and as "yyyy-MM-dd" ("yyyy-MM" without a day).
 */
public class DatePickerDialog2 {

    public interface OnDateSetListener {
        void onDateSet(long timeInMillis, String dateStr);

        void onCancel();
    }

    private final Context context;
    private final int theme;
    private final String title;
    private final int year;
    private final int month;
    private final int day;
    private final OnDateSetListener listener;

    /** month is 0-based; day -1 picks a month only. theme is an AlertDialog theme (0 for default). */
    public DatePickerDialog2(Context context, int theme, String title, int year, int month, int day,
                             OnDateSetListener listener) {
        this.context = context;
        this.theme = theme;
        this.title = title;
        this.year = year;
        this.month = month;
        this.day = day;
        this.listener = listener;
    }

    private static NumberPicker picker(Context context, int min, int max, int value) {
        NumberPicker p = new NumberPicker(context);
        p.setMinValue(min);
        p.setMaxValue(max);
        // Clamps an out-of-range start value, e.g. year 2200 becomes 2100 and day 31 in a 30-day
        // month becomes 30.
        p.setValue(Math.max(min, Math.min(max, value)));
        // Without wrapping, scrolling past 12 cannot jump back to 1 while the year stays
        // unchanged.
        p.setWrapSelectorWheel(false);
        // Blocks the picker's editable text so values come only from the wheel and no keyboard
        // opens.
        p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        return p;
    }

    public Dialog build() {
        final boolean withDay = day != -1;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        final NumberPicker yearPicker = picker(context, 1970, 2100, year);
        // The picker shows months 1-based, so the 0-based month 0 appears as 1.
        final NumberPicker monthPicker = picker(context, 1, 12, month + 1);
        row.addView(yearPicker);
        row.addView(monthPicker);
        final NumberPicker dayPicker;
        if (withDay) {
            // The initial maximum follows the initial month, e.g. month 1 of a leap year gives 29.
            dayPicker = picker(context, 1, daysIn(year, month), day);
            row.addView(dayPicker);
            NumberPicker.OnValueChangeListener fixDays = new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // The month picker is 1-based while daysIn takes 0-based months. NumberPicker
                    // lowers the current value when the new maximum is below it, so day 31 becomes
                    // 30 on a switch to a 30-day month.
                    dayPicker.setMaxValue(daysIn(yearPicker.getValue(), monthPicker.getValue() - 1));
                }
            };
            yearPicker.setOnValueChangedListener(fixDays);
            monthPicker.setOnValueChangedListener(fixDays);
        } else {
            dayPicker = null;
        }
        // A theme of 0 falls back to the builder's default theme.
        AlertDialog.Builder builder = theme != 0 ? new AlertDialog.Builder(context, theme) : new AlertDialog.Builder(context);
        builder.setTitle(title).setView(row)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        int y = yearPicker.getValue();
                        int m = monthPicker.getValue() - 1;
                        // Without a day picker, the first of the month supplies the milliseconds.
                        int dd = dayPicker == null ? 1 : dayPicker.getValue();
                        Calendar c = Calendar.getInstance();
                        // Clearing first zeroes the time fields, so the result is the start of the
                        // day rather than the current time.
                        c.clear();
                        c.set(y, m, dd);
                        String text = dayPicker == null
                                ? String.format(Locale.US, "%04d-%02d", y, m + 1)
                                : String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, dd);
                        if (listener != null) {
                            listener.onDateSet(c.getTimeInMillis(), text);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                });
        return builder.create();
    }

    public Dialog create() {
        return build();
    }

    /**
     * month is 0-based, as Calendar expects; getActualMaximum accounts for leap years.
     */
    private static int daysIn(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
