package ru.taltavia.faktura.rangepicker.datepicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A picked range of days: start and end. A single day has both ends on the same day. An empty
 * selection still holds two dates, which the picker shows but doesn't mark.
 */
public class SelectedDate {

    private final Calendar startDate;
    private final Calendar endDate;
    private boolean empty;

    /**
     * -1 stands for "no date": a missing start becomes now, a missing end becomes the start.
     */
    public SelectedDate(Locale locale, long startMs, long endMs) {
        startDate = Calendar.getInstance(locale);
        endDate = Calendar.getInstance(locale);
        if (startMs != -1) {
            startDate.setTimeInMillis(startMs);
        }
        endDate.setTimeInMillis(endMs != -1 ? endMs : startDate.getTimeInMillis());
    }

    public SelectedDate(Calendar date) {
        this(date, date);
    }

    /**
     * The calendars are copied, so the two ends never share an instance.
     */
    public SelectedDate(Calendar startDate, Calendar endDate) {
        this.startDate = (Calendar) startDate.clone();
        this.endDate = (Calendar) endDate.clone();
    }

    public SelectedDate(SelectedDate date) {
        this(date.startDate, date.endDate);
        empty = date.empty;
    }

    /**
     * The live instance: changing it changes this selection.
     */
    public Calendar getStartDate() {
        return startDate;
    }

    /**
     * The live instance: changing it changes this selection.
     */
    public Calendar getEndDate() {
        return endDate;
    }

    /**
     * The first date of the range, that is the start date.
     */
    public Calendar getFirstDate() {
        return startDate;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public void setFirstYear(int year) {
        set(startDate, Calendar.YEAR, year);
    }

    public void setSecondYear(int year) {
        set(endDate, Calendar.YEAR, year);
    }

    public void setFirstMonth(int month) {
        set(startDate, Calendar.MONTH, month);
    }

    public void setSecondMonth(int month) {
        set(endDate, Calendar.MONTH, month);
    }

    /**
     * Sets the year or month and keeps the day inside the new month: 31 January moved to February
     * becomes the last day of February, not a day of March.
     */
    private static void set(Calendar calendar, int field, int value) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(field, value);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Compares calendar days, ignoring the time of day.
     *
     * @return negative, zero or positive as first is before, on or after the day of second
     */
    public static int compareDates(Calendar first, Calendar second) {
        int diff = first.get(Calendar.YEAR) - second.get(Calendar.YEAR);
        if (diff == 0) {
            diff = first.get(Calendar.DAY_OF_YEAR) - second.get(Calendar.DAY_OF_YEAR);
        }
        return diff;
    }
}
