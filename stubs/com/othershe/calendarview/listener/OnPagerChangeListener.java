// Stand-in for Othershe CalendarView (com.othershe.calendarview), which no registry serves.
package com.othershe.calendarview.listener;

public interface OnPagerChangeListener {
    /**
     * date: {year, month 1-12, the chosen day number carried over to that month}
     */
    void onPagerChanged(int[] date);
}
