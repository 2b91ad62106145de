/*
 * A bottom-sheet date picker built on CalendarView. The caller passes an initial date as {year,
 * month, day} with a 1-based month. Days before that date are disabled. When limitRange is true,
 * only the initial date and the following dayLimit days can be chosen. The chosen date is kept in
 * three fields that the calendar's swipe and tap listeners update and mirror into a text label.
 * Confirm hands those fields to the optional listener and closes the dialog.
 */
package com.rentafen.icommunity.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.rentafen.icommunity.R;
import com.othershe.calendarview.bean.DateBean;
import com.othershe.calendarview.listener.OnPagerChangeListener;
import com.othershe.calendarview.listener.OnSingleChooseListener;
import com.othershe.calendarview.weiget.CalendarView;

import java.util.Calendar;

public class DatePickerDialog extends Dialog {

    private Activity activity;

    private CalendarView calendarView;

    private TextView dateText;

    private OnDateSelectListener dateSelectListener;

    /**
     * True narrows the selectable range and also makes month swipes leave the chosen date alone.
     */
    private boolean limitRange = false;
    /**
     * Days after the initial date that stay selectable when limitRange is set. For example,
     * starting on the 28th of a 30-day month allows up to the 4th of the next month.
     */
    private int dayLimit = 6;

    /**
     * Read at indices 0 to 2 in onCreate, so it must hold at least three values, with a 1-based
     * month.
     */
    private int[] initialDate;
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    public DatePickerDialog(Activity activity, boolean limitRange, int[] initialDate) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.limitRange = limitRange;
        this.initialDate = initialDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_picker);
        initCalendar();
        bindListeners();
        adjustWindow();
        setCanceledOnTouchOutside(true);
    }

    private void initCalendar() {
        dateText = findViewById(R.id.date_text);
        calendarView = findViewById(R.id.calendar);

        selectedYear = initialDate[0];
        selectedMonth = initialDate[1];
        selectedDay = initialDate[2];

        // CalendarView takes dates as "year.month.day" text. The numbers are joined without zero
        // padding.
        calendarView.setSingleDate(selectedYear
                + "." + selectedMonth + "." + selectedDay);

        calendarView.setDisableStartEndDate(initialDate[0]
                + "." + initialDate[1] + "." + initialDate[2], "2049.12.31");

        if (limitRange) {
            Calendar calendar = Calendar.getInstance();
            // Calendar months are 0-based, hence the minus one here and the plus one when reading
            // back. add carries overflow into the month and year.
            calendar.set(initialDate[0], initialDate[1] - 1, initialDate[2]);
            calendar.add(Calendar.DATE, dayLimit);
            int[] limit = new int[]{
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH)
            };

            // Replaces the range set just above with the shorter one.
            calendarView.setDisableStartEndDate(initialDate[0]
                    + "." + initialDate[1] + "." + initialDate[2], limit[0] + "." + limit[1] + "." + limit[2]);
        }

        dateText.setText(selectedYear + "年" + selectedMonth + "月" + selectedDay + "日");
        // Month paging runs from the initial month to the end of 2049. init must come after all
        // the settings so that they apply.
        calendarView.setStartEndDate(selectedYear + "." + selectedMonth, "2049.12")
                .setInitDate(selectedYear + "." + selectedMonth);
        calendarView.init();
    }

    private void adjustWindow() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mScreenHeight = displayMetrics.heightPixels;
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = 0;
        layoutParams.y = mScreenHeight;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        onWindowAttributesChanged(layoutParams);
    }

    private void bindListeners() {
        calendarView.setOnPagerChangeListener(new OnPagerChangeListener() {
            @Override
            public void onPagerChanged(int[] date) {
                // With a limited range, swiping months does not change the chosen date; only a tap
                // does.
                if (limitRange) {
                    return;
                }
                int dayInMonth = getDaysInMonth(date[0], date[1]);

                selectedYear = date[0];
                selectedMonth = date[1];
                selectedDay = date[2];
                // The swipe reports the previous day number, which may not exist in the new month.
                // For example, day 31 landing in a 30-day month jumps the calendar to the 30th and
                // keeps 30.
                if (date[2] > dayInMonth) {
                    calendarView.toSpecifyDate(date[0], date[1], dayInMonth);
                    selectedDay = dayInMonth;
                }
                dateText.setText(date[0] + "年" + date[1] + "月" + selectedDay + "日");
            }
        });
        calendarView.setOnSingleChooseListener(new OnSingleChooseListener() {
            @Override
            public void onSingleChoose(View view, DateBean date) {
                int[] solar = date.getSolar();
                selectedYear = solar[0];
                selectedMonth = solar[1];
                selectedDay = solar[2];
                dateText.setText(solar[0] + "年" + solar[1] + "月" + solar[2] + "日");
            }
        });

        // Confirm dismisses even when no listener is set, so the choice is then dropped.
        findViewById(R.id.fl_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dateSelectListener != null) {
                    dateSelectListener.onDateSelected(selectedYear, selectedMonth, selectedDay);
                }
                dismiss();
            }
        });
    }

    public void setDateSelectListener(OnDateSelectListener listener) {
        this.dateSelectListener = listener;
    }

    public interface OnDateSelectListener {
        void onDateSelected(int year, int month, int day);
    }

    /**
     * Setting day 1 and rolling the day back by one wraps to the last day of the same month
     * without changing the month. For example, February of a leap year gives 29.
     */
    private int getDaysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.roll(Calendar.DAY_OF_MONTH, -1);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }
}
