/*
 * Text helpers for report display: HTML and ECMAScript escaping, number formatting, hour and
 * day-month date formatting in a given time zone, path abbreviation with an ellipsis, pluralising,
 * truncation and fixed-locale lower-casing. The number format and both date formatters are
 * instance fields, so one instance shares that mutable state across calls.
 */
package com.atlassian.fisheye.reports.util;

import com.atlassian.fisheye.reports.data.Path;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;

public class StringUtil
{

    private NumberFormat format;

    private SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat weekFormat = new SimpleDateFormat("d MMM");

    private final String ellipsis = "...";

    public StringUtil()
    {
        // Default-locale format with zero to one fraction digits, so 3.0 prints "3" and 3.14
        // prints "3.1".
        format = DecimalFormat.getInstance();
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(1);
    }

    public String encode(String toEncode)
    {
        return StringEscapeUtils.escapeHtml4(toEncode);
    }

    public String format(int toFormat)
    {
        return format.format(toFormat);
    }

    public String format(double toFormat)
    {
        return format.format(toFormat);
    }

    public String formatDay(Date date, TimeZone tz)
    {
        // The zone is set on the shared formatter on every call, so no zone carries over from an
        // earlier call.
        dayFormat.setTimeZone(tz);
        return dayFormat.format(date);
    }

    public String formatWeek(Date date, TimeZone tz)
    {
        weekFormat.setTimeZone(tz);
        return weekFormat.format(date);
    }

    public String getAbbreviatedPath(String path, int maxChars)
    {
        return getAbbreviatedPath(new Path(path), maxChars);
    }

    public String getAbbreviatedPath(Path path, int maxChars)
    {
        if (path == null)
        {
            return "/";
        }
        if (path.isRoot())
        {
            return path.getPath();
        }
        
        // Drops the first character before splitting, so "/a/b/c" gives [a, b, c].
        ArrayList<String> components = new ArrayList<String>(Arrays.asList(path.getPath().substring(1).split("/")));
        if (components.size() <= 2)
        {
            return path.getPath();
        }

        int len = path.getPath().length();
        if (len <= maxChars)
        {
            return path.getPath();
        }

        // Remove elements till the path reaches appropriate length
        int insertEllipsesAt = components.size() / 2;
        // Removes middle names until the length fits, keeping at least two. For "/aa/bb/cc/dd"
        // with maxChars 8: cc goes (len 9), then bb (len 6), giving "/aa/.../dd".
        while (len > maxChars && components.size() > 2)
        {
            int midPoint = (components.size() / 2);
            // Keeps the lowest midpoint seen, so the ellipsis sits where the removed run began.
            insertEllipsesAt = Math.min(insertEllipsesAt, midPoint);
            String s = components.remove(midPoint);
            // Each removed name also takes its preceding slash.
            len -= s.length() + 1;
        }

        // Insert ellipses
        components.add(insertEllipsesAt, ellipsis);
        // Null entries are skipped when joining, so only the ellipsis is printed.
        components.add(insertEllipsesAt,null);

        StringBuilder abbreviated = new StringBuilder();
        for (String s : components)
        {
            if(s != null)
                abbreviated.append("/").append(s);
        }

        return abbreviated.toString();
    }

    public String pluralise(String singular, String plural, int num)
    {
        // The absolute value makes -1 singular too.
        if (Math.abs(num) == 1)
        {
            return singular;
        }
        return plural;
    }

    public String pluralise(String singular, String plural, double num)
    {
        // Only exactly 1.0 or -1.0 is singular, so 1.5 gives the plural.
        if (Math.abs(num) == 1)
        {
            return singular;
        }
        return plural;
    }

    public String truncate(String toTruncate, int size)
    {
        if (toTruncate.length() <= size)
        {
            return toTruncate;
        }
        else
        {
            // A negative size fails the length test and makes substring throw.
            return toTruncate.substring(0, size);
        }
    }

    public String toLowerCase(String target)
    {
        // The fixed locale keeps results independent of the default locale.
        return target.toLowerCase(Locale.US);
    }

    public String escapeJavascript(String in) throws IOException
    {
        return StringEscapeUtils.escapeEcmaScript(in);
    }

}
