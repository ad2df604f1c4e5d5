package com.almero.app.beta.todo.picker;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;

/**
 * A view for choosing a Gregorian date. It wraps a framework {@link DatePicker} built in code
 * and exposes its date. Months are 0-based throughout, as in {@link java.util.Calendar} and
 * {@code android.text.format.Time}.
 */
public class CalendarTypeDatePicker extends FrameLayout {

    private final DatePicker mDatePicker;

    /**
     * Creates the picker and its inner {@link DatePicker}.
     */
    public CalendarTypeDatePicker(Context context) {
        super(context);
        mDatePicker = new DatePicker(context);
        addView(mDatePicker, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Shows the given date.
     *
     * @param month 0-based month
     */
    public void init(int year, int month, int dayOfMonth) {
        mDatePicker.init(year, month, dayOfMonth, null);
    }

    /** Returns the selected year. */
    public int getYear() {
        return mDatePicker.getYear();
    }

    /** Returns the selected month, 0-based. */
    public int getMonth() {
        return mDatePicker.getMonth();
    }

    /** Returns the selected day of the month. */
    public int getDayOfMonth() {
        return mDatePicker.getDayOfMonth();
    }
}
