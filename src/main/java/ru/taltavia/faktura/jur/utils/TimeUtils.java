/*
 * Converts dates between the string shapes used for display, server exchange, RSS feeds and
 * month-only values, and answers freshness and same-day questions. Each pattern lives in a shared
 * static SimpleDateFormat. Every parse method returns null on empty or unparseable text, and every
 * format method that takes a Date returns an empty string for null. Day arithmetic and day
 * comparison run on UTC calendars.
 */
package ru.taltavia.faktura.jur.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils
{
    /**
     * 3,600,000 ms, and ONE_DAY is 86,400,000 ms.
     */
    public static final long ONE_HOUR = 60 * 60 * 1000L;
    public static final long ONE_DAY = 24 * ONE_HOUR;
    public static final long ONE_SECOND_IN_NANOSECOND = 1000000000L;
    /**
     * Patterns with month names use the device locale, while the numeric patterns are fixed to
     * English.
     */
    private static final SimpleDateFormat SHORT_DATE_FORMAT = new SimpleDateFormat(
            "d MMMM", Locale.getDefault());
    private static final SimpleDateFormat COURSES_DATE_FORMAT = new SimpleDateFormat(
            "d MMMM yyyy", Locale.getDefault());
    private static final SimpleDateFormat VIEW_DATE_FORMAT = new SimpleDateFormat(
            "dd.MM.yyyy", Locale.ENGLISH);
    private static final SimpleDateFormat SERVER_OUT_DATE_FORMAT = new SimpleDateFormat(
            "dd.MM.yyyy", Locale.ENGLISH);
    private static final SimpleDateFormat SERVER_OUT_DATE_TIME_FORMAT = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm:ss", Locale.ENGLISH);
    private static final SimpleDateFormat SERVER_MONTH_FORMAT = new SimpleDateFormat(
            "MM.yyyy", Locale.ENGLISH);
    private static final SimpleDateFormat RSS_DATE_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final SimpleDateFormat GIS_DATE_FORMAT = new SimpleDateFormat(
            "dd.MM.yyyy", Locale.ENGLISH);
    private static TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Created on first use by parseDateFromServer.
     */
    private static SimpleDateFormat serverInDateFormat;

    /**
     * The preference under key s must hold a timestamp in epoch millis. The result is true when
     * that value is absent or older than time ms: with time ONE_DAY, a stamp stored 25 hours ago
     * gives true and one stored 2 hours ago gives false.
     */
    public static boolean checkNeedRequest(String s, long time)
    {
        SharedPreferences prefs = FakturaApp.getPrefs();
        if (!prefs.contains(s)) return true;
        long dateCreation = prefs.getLong(s, 0);
        return dateCreation < System.currentTimeMillis() - time;
    }

    public static Date parseGisDate(String string)
    {
        if (TextUtils.isEmpty(string)) return null;
        try
        {
            // The input is month.year, and day 15 is prepended so the result falls in the middle
            // of that month.
            return GIS_DATE_FORMAT.parse("15." + string);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static String getRssDate(String string)
    {
        Date date = null;
        try
        {
            date = RSS_DATE_FORMAT.parse(string);
        }
        catch (ParseException e)
        {
        }
        // An unparseable string leaves date null, which formatDate turns into an empty string.
        return formatDate(date);
    }

    public static String formatDate(Date d)
    {
        if (d == null) return "";
        return VIEW_DATE_FORMAT.format(d);
    }

    public static String formatUserDate(Date d)
    {
        if (d == null) return "";
        return COURSES_DATE_FORMAT.format(d);
    }

    public static String formatServerDate(Date d)
    {
        if (d == null) return "";
        return SERVER_OUT_DATE_FORMAT.format(d);
    }

    public static String formatDateMonth(Date d)
    {
        if (d == null) return "";
        return SERVER_MONTH_FORMAT.format(d);
    }

    public static Date parseServerDate(String date)
    {
        if (date == null) return null;
        try
        {
            return SERVER_OUT_DATE_FORMAT.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static Date parseDateMonthTime(String date)
    {
        if (TextUtils.isEmpty(date)) return null;
        try
        {
            return SERVER_MONTH_FORMAT.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static Date parseWithFormat(SimpleDateFormat format, String date)
    {
        if (TextUtils.isEmpty(date)) return null;
        try
        {
            return format.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static Date parseServerDateTime(String date)
    {
        if (date == null) return null;
        try
        {
            return SERVER_OUT_DATE_TIME_FORMAT.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static String formatServerDateTime(Date d)
    {
        if (d == null) return "";
        return SERVER_OUT_DATE_TIME_FORMAT.format(d);
    }

    public static String formatServerDateTime(long millis)
    {
        // DateFormat.format accepts a Number and reads it as epoch millis.
        return SERVER_OUT_DATE_TIME_FORMAT.format(millis);
    }

    public static Date parseDateFromServer(String date)
    {
        if (serverInDateFormat == null)
        {
            // SimpleDateFormat resolves two-digit years into a century window around the time this
            // format was created.
            serverInDateFormat = new SimpleDateFormat("dd.MM.yy", Locale.ENGLISH);
        }
        try
        {
            return serverInDateFormat.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isSameDay(@Nullable String date1, @Nullable String date2)
    {
        date1 = substringDate(date1);
        date2 = substringDate(date2);
        // Only the part before the last space is compared, ignoring case. A value with no space is
        // compared whole, and two null or empty values count as the same day.
        if (!TextUtils.isEmpty(date1))
        {
            return date1.equalsIgnoreCase(date2);
        }
        return TextUtils.isEmpty(date2);
    }

    public static String substringDate(@Nullable String date)
    {
        if (TextUtils.isEmpty(date))
        {
            return "";
        }
        int index = date.lastIndexOf(" ");
        if (index == -1)
        {
            return date;
        }
        return date.substring(0, index);
    }

    public static String substringTime(String date)
    {
        if (TextUtils.isEmpty(date)) return "";
        int index = date.lastIndexOf(" ");
        if (index == -1) return date;
        // The result keeps its leading space: "x 10:00" gives " 10:00".
        return date.substring(index, date.length());
    }

    public static String formatMonthAndYear(Context context, Calendar calendar)
    {
        Calendar now = Calendar.getInstance();
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY;
        // The year is shown only when it differs from the current year.
        flags |= now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR;
        String monthAndYear = DateUtils.formatDateTime(context, calendar.getTimeInMillis(), flags);
        // Uppercases the first character, since some locales give lowercase month names.
        return String.valueOf(
                Character.toUpperCase(monthAndYear.charAt(0)))
                + monthAndYear.substring(1);
    }

    public static Date getToday()
    {
        return Calendar.getInstance(UTC).getTime();
    }

    public static Date getYesterday()
    {
        Calendar instance = Calendar.getInstance(UTC);
        // In UTC, one day back is exactly 24 hours, with no daylight-saving shift.
        instance.add(Calendar.DAY_OF_YEAR, -1);
        return instance.getTime();
    }

    public static Date getDaysAgo(int days)
    {
        Calendar instance = Calendar.getInstance(UTC);
        // A negative value moves forward in time, and getDaysAgo(1) matches getYesterday.
        instance.add(Calendar.DAY_OF_YEAR, -days);
        return instance.getTime();
    }


    public static boolean isSameDay(long millis0, long millis1)
    {
        Calendar date0 = Calendar.getInstance(UTC), date1 = Calendar.getInstance(UTC);
        date0.setTimeInMillis(millis0);
        date1.setTimeInMillis(millis1);
        // Two instants match only on the same UTC calendar day, so two moments a minute apart
        // across UTC midnight differ.
        return date0.get(Calendar.YEAR) == date1.get(Calendar.YEAR) &&
                date0.get(Calendar.DAY_OF_YEAR) == date1.get(Calendar.DAY_OF_YEAR);
    }
}
