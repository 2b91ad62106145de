// Stand-in for Android-PickerView (com.bigkoo.pickerview), which no registry serves:
// a year-month-day picker dialog, opening on today.
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {
    private final Context context;
    private final OnTimeSelectListener listener;

    public TimePickerView(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void show() {
        final Calendar calendar = Calendar.getInstance();
        // The view argument is null here, while Android-PickerView passes the clicked view.
        new DatePickerDialog(context, (view, year, month, day) -> {
            calendar.set(year, month, day);
            listener.onTimeSelect(calendar.getTime(), null);
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
