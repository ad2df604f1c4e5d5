package com.almero.app.beta.todo.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.almero.app.beta.todo.R;

/**
 * A dialog that shows a {@link CalendarTypeDatePicker} with OK and Cancel buttons. OK reports
 * the chosen date to an {@link OnDateSetListener2} and then the dialog dismisses itself; Cancel
 * only dismisses it.
 */
public class CalendarTypeDatePickerDialog extends AlertDialog {

    /**
     * Receives the date chosen in the dialog.
     */
    public interface OnDateSetListener2 {
        /**
         * Asks whether to switch to the user's own calendar. This dialog never calls it.
         */
        boolean onChangeCalendarToMyCalendar();

        /**
         * Called when the user confirms a date.
         *
         * @param view      the picker the date was read from
         * @param month     0-based month
         * @param lunarflag always 0 from this dialog (Gregorian date)
         */
        void onDateSet(CalendarTypeDatePicker view, int year, int month, int monthday, int lunarflag);
    }

    private final CalendarTypeDatePicker mDatePicker;
    private final OnDateSetListener2 mListener;

    /**
     * Creates the dialog showing the given date. The four flags and the last argument are
     * accepted for the caller's signature and not used.
     *
     * @param listener   told about the chosen date when OK is pressed; may be null
     * @param month      0-based month
     */
    public CalendarTypeDatePickerDialog(Context context, OnDateSetListener2 listener,
            int year, int month, int dayOfMonth,
            boolean flag1, boolean flag2, boolean flag3, boolean flag4, Object extra) {
        super(context);
        mListener = listener;

        mDatePicker = new CalendarTypeDatePicker(getContext());
        mDatePicker.init(year, month, dayOfMonth);
        setView(mDatePicker);

        setTitle(context.getString(R.string.date_picker_dialog_title));

        // AlertDialog dismisses the dialog after a button's listener returns, so the listener
        // below runs before the dismissal.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportDate();
                    }
                });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                (DialogInterface.OnClickListener) null);
    }

    /**
     * Returns the picker shown by this dialog.
     */
    public CalendarTypeDatePicker getDatePicker() {
        return mDatePicker;
    }

    private void reportDate() {
        if (mListener == null) {
            return;
        }
        // Commits a value still being typed into a spinner field before it is read.
        mDatePicker.clearFocus();
        mListener.onDateSet(mDatePicker, mDatePicker.getYear(), mDatePicker.getMonth(),
                mDatePicker.getDayOfMonth(), 0);
    }
}
