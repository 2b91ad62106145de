// Stand-in for Othershe CalendarView (com.othershe.calendarview), which no registry serves.
// A month grid with arrows to page between months; one day at a time is chosen, and only days in
// the enabled range can be chosen. Dates are "y.m.d" or "y.m" strings.
package com.othershe.calendarview.weiget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.othershe.calendarview.bean.DateBean;
import com.othershe.calendarview.listener.OnPagerChangeListener;
import com.othershe.calendarview.listener.OnSingleChooseListener;
import com.othershe.calendarview.utils.CalendarUtil;

import java.util.Calendar;

/**
 * A LinearLayout paged with arrow buttons that shows solar days only; the library's CalendarView
 * is a ViewPager swiped between months and can also show lunar dates.
 */
public class CalendarView extends LinearLayout {
    private int[] start = {1900, 1};
    private int[] end = {2100, 12};
    private int[] page = CalendarUtil.getCurrentDate();
    private int[] selected;
    private int enabledFrom = 0;
    private int enabledTo = Integer.MAX_VALUE;
    private OnPagerChangeListener pagerChangeListener;
    private OnSingleChooseListener singleChooseListener;
    private final TextView title;
    private final LinearLayout grid;
    private LinearLayout row;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout bar = new LinearLayout(context);
        bar.addView(arrow("‹", -1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.DKGRAY);
        bar.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(arrow("›", 1));
        addView(bar);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);
    }

    public CalendarView setStartEndDate(String startDate, String endDate) {
        start = parse(startDate);
        end = parse(endDate);
        return this;
    }

    public CalendarView setInitDate(String date) {
        page = parse(date);
        return this;
    }

    public CalendarView setSingleDate(String date) {
        selected = parse(date);
        return this;
    }

    public CalendarView setDisableStartEndDate(String startDate, String endDate) {
        enabledFrom = key(parse(startDate));
        enabledTo = key(parse(endDate));
        return this;
    }

    public void setOnPagerChangeListener(OnPagerChangeListener listener) {
        pagerChangeListener = listener;
    }

    public void setOnSingleChooseListener(OnSingleChooseListener listener) {
        singleChooseListener = listener;
    }

    public void init() {
        draw();
    }

    public void toSpecifyDate(int year, int month, int day) {
        page = new int[]{year, month};
        selected = new int[]{year, month, day};
        draw();
    }

    private TextView arrow(String text, final int step) {
        TextView arrow = cellView(text);
        arrow.setPadding(40, 20, 40, 20);
        arrow.setOnClickListener(v -> turn(step));
        return arrow;
    }

    private void turn(int step) {
        int month = page[0] * 12 + page[1] - 1 + step;
        if (month < start[0] * 12 + start[1] - 1 || month > end[0] * 12 + end[1] - 1) {
            return;
        }
        int year = month / 12;
        month = month % 12 + 1;
        int day = selected == null ? 1 : selected[2];
        toSpecifyDate(year, month, Math.min(day, daysIn(year, month)));
        if (pagerChangeListener != null) {
            pagerChangeListener.onPagerChanged(new int[]{year, month, day});
        }
    }

    private void draw() {
        // This stub draws the title and weekday row itself; with the library, the app shows the
        // month on its own and puts a separate WeekView above the calendar.
        title.setText(page[0] + "年" + page[1] + "月");
        grid.removeAllViews();
        row = null;
        for (char weekday : "日一二三四五六".toCharArray()) {
            cell(String.valueOf(weekday)).setTextColor(Color.GRAY);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.set(page[0], page[1] - 1, 1);
        for (int i = 1; i < calendar.get(Calendar.DAY_OF_WEEK); i++) {
            cell("");
        }
        for (int day = 1; day <= daysIn(page[0], page[1]); day++) {
            final int[] date = {page[0], page[1], day};
            TextView cell = cell(String.valueOf(day));
            int dateKey = key(date);
            if (dateKey < enabledFrom || dateKey > enabledTo) {
                cell.setTextColor(Color.LTGRAY);
                continue;
            }
            boolean chosen = selected != null && dateKey == key(selected);
            cell.setTextColor(chosen ? Color.WHITE : Color.DKGRAY);
            cell.setBackgroundColor(chosen ? Color.parseColor("#3F8CFF") : Color.TRANSPARENT);
            cell.setOnClickListener(v -> {
                selected = date;
                draw();
                if (singleChooseListener != null) {
                    singleChooseListener.onSingleChoose(v, new DateBean(date));
                }
            });
        }
        while (row.getChildCount() < 7) {
            cell("");
        }
    }

    private TextView cell(String text) {
        if (row == null || row.getChildCount() == 7) {
            row = new LinearLayout(getContext());
            grid.addView(row);
        }
        TextView cell = cellView(text);
        row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return cell;
    }

    private TextView cellView(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 20, 0, 20);
        return view;
    }

    private static int daysIn(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static int[] parse(String date) {
        String[] parts = date.split("\\.");
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i]);
        }
        return values;
    }

    private static int key(int[] date) {
        return date[0] * 10000 + date[1] * 100 + date[2];
    }
}
