/*
 * Static helpers that turn report modes and dates into period bounds. They use Calendar in the
 * caller's zone, so days and weeks follow local midnight and daylight-saving shifts. A period ends
 * on its last millisecond and the next one starts 1 ms later, so ranges include both ends.
 */
package com.atlassian.fisheye.reports.util;

import com.atlassian.fisheye.reports.ReviewCoverageServlet;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Report periods and dates, each taken in the given time zone.
 */
public class DateUtil
{
    private static final String DATE_PICKER_FORMAT = "yyyy-MM-dd";

    public static String toDatePickerFormat(Date date, TimeZone tz)
    {
        return datePickerFormat(tz).format(date);
    }

    /**
     * @throws IllegalArgumentException for text that is not a yyyy-MM-dd date
     */
    public static Date fromDatePickerFormat(String date, TimeZone tz)
    {
        try
        {
            // parse reads a date from the start of the text and ignores anything after it.
            return datePickerFormat(tz).parse(date);
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("Not a date: " + date, e);
        }
    }

    private static SimpleDateFormat datePickerFormat(TimeZone tz)
    {
        // A new SimpleDateFormat on each call, because the class keeps state while formatting and
        // parsing. It is lenient by default, so a day out of range for its month rolls over into
        // the next month.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PICKER_FORMAT);
        format.setTimeZone(tz);
        return format;
    }

    public static Date getStartOfDay(Date date, TimeZone tz)
    {
        return startOfDay(date, tz).getTime();
    }

    private static Calendar startOfDay(Date date, TimeZone tz)
    {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * The start of today, or for WEEK of the current week, which begins on the zone's first day of
     * the week.
     */
    public static Date getStartWRTMode(ReviewCoverageServlet.Mode mode, TimeZone tz)
    {
        Calendar cal = startOfDay(new Date(), tz);
        if (mode == ReviewCoverageServlet.Mode.WEEK)
        {
            // Steps back to the zone's first weekday. If today is Wednesday (4) and weeks start on
            // Sunday (1), it goes back (4 - 1 + 7) % 7 = 3 days. The + 7 keeps the result
            // non-negative: on a Sunday with weeks starting Monday (2), it goes back (1 - 2 + 7) %
            // 7 = 6 days.
            cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7));
        }
        return cal.getTime();
    }

    /**
     * The last millisecond of the period: of the start's day for DAY, of the seventh day for WEEK,
     * and of the current day for TODAY, whatever the start.
     */
    public static Date getEndPeriod(ReviewCoverageServlet.Mode mode, Date start, TimeZone tz)
    {
        Calendar cal = startOfDay(mode == ReviewCoverageServlet.Mode.TODAY ? new Date() : start, tz);
        // Adding calendar days rather than 24-hour spans keeps the end at local midnight across a
        // daylight-saving change. For example, WEEK from a start day gives midnight seven days
        // later, minus 1 ms.
        cal.add(Calendar.DAY_OF_MONTH, mode == ReviewCoverageServlet.Mode.WEEK ? 7 : 1);
        return new Date(cal.getTimeInMillis() - 1);
    }

    public static Date getStartNextPeriod(ReviewCoverageServlet.Mode mode, Date start, TimeZone tz)
    {
        return addPeriods(mode, start, tz, 1);
    }

    public static Date getStartPrevPeriod(ReviewCoverageServlet.Mode mode, Date start, TimeZone tz)
    {
        return addPeriods(mode, start, tz, -1);
    }

    // A period is one day, or seven for WEEK.
    private static Date addPeriods(ReviewCoverageServlet.Mode mode, Date start, TimeZone tz, int periods)
    {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(start);
        // start is not moved to midnight here, so any time of day it has is kept.
        cal.add(Calendar.DAY_OF_MONTH, periods * (mode == ReviewCoverageServlet.Mode.WEEK ? 7 : 1));
        return cal.getTime();
    }

    /**
     * The 52 weeks that end with the week starting at weekStart.
     */
    public static Range getYearRange(Date weekStart, TimeZone tz)
    {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTime(weekStart);
        // Going back 51 weeks and including the week at weekStart gives 52 weeks. The range ends
        // on the last millisecond of the week at weekStart.
        cal.add(Calendar.WEEK_OF_YEAR, -51);
        return new Range(cal.getTimeInMillis(), getEndPeriod(ReviewCoverageServlet.Mode.WEEK, weekStart, tz).getTime());
    }

    /**
     * Whole calendar days from start to today, each taken in its calendar's zone; "0" for today.
     */
    public static String computeStringDayDifference(Calendar today, Calendar start)
    {
        // Dates are compared, not instants, so 23:59 yesterday to 00:01 today counts as 1 day. A
        // start after today gives a negative number.
        return Long.toString(ChronoUnit.DAYS.between(localDate(start), localDate(today)));
    }

    private static LocalDate localDate(Calendar cal)
    {
        return LocalDate.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
    }

    /**
     * A span of time in milliseconds, both ends included.
     */
    public static class Range
    {
        private final long start;
        private final long end;

        public Range(long start, long end)
        {
            this.start = start;
            this.end = end;
        }

        public long getStart()
        {
            return start;
        }

        public long getEnd()
        {
            return end;
        }
    }
}
