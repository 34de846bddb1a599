/*
 * Shows a system date picker that starts on the date given to setInitDateAndListener, or on today
 * when none is given, and passes the picked date to the listener.
 */
package net.pellavex.garcon.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private OnDateListener onDateListener;
    /**
     * Set to the current moment on creation; the picked day is written into this same instance, so
     * its time of day carries over to the returned Date.
     */
    private Calendar calendar = Calendar.getInstance();
    private Date initialDate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (initialDate != null) {
            calendar.setTime(initialDate);
        }

        // определяем начальную дату
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // создаем DatePickerDialog и возвращаем его
        return new DatePickerDialog(getActivity(),
                this, year, month, day);
    }

    // обработчик выбора даты
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // month is zero-based, matching Calendar.MONTH. The listener is called without a null
        // check, so it must be set before the dialog is shown.
        calendar.set(year, month, day);
        Date choiceDate = calendar.getTime();
        onDateListener.onSelectedDate(choiceDate);
    }

    public void setInitDateAndListener(OnDateListener onDateListener, Date initDate) {
        this.onDateListener = onDateListener;
        this.initialDate = initDate;
    }

    public interface OnDateListener {
        void onSelectedDate(Date date);
    }
}
