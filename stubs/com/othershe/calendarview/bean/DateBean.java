// Stand-in for Othershe CalendarView (com.othershe.calendarview), which no registry serves.
package com.othershe.calendarview.bean;

public class DateBean {
    private final int[] solar;

    public DateBean(int[] solar) {
        this.solar = solar;
    }

    /**
     * {year, month 1-12, day}
     */
    public int[] getSolar() {
        return solar;
    }
}
