/*
 * Holds the settings of one review coverage report request (repository, path, start date, period
 * mode, sort, committer filter and which review states to show) and derives the date labels the
 * page needs. setSort and setDir ignore null and fall back on unknown input. The day, next, prev
 * and end getters work out dates from start, mode and userTimeZone through DateUtil. getDayTime,
 * getNext and getPrev keep their first result, so start, mode and userTimeZone have to be set
 * before those are first read.
 */
package com.atlassian.fisheye.reports;

import com.atlassian.fisheye.reports.data.Sort;
import com.atlassian.fisheye.reports.util.DateUtil;
import com.google.common.base.Enums;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoverageReportParams
{
    static private final Logger log = LoggerFactory.getLogger(CoverageReportParams.class);

    private String repname;
    private String repositoryDisplayName;
    private String path;
    private Date start;
    private Sort sort = Sort.PERCENT;
    private Sort.Direction dir = Sort.Direction.DEFAULT;
    /**
     * Defaults to ALL_COMMITTERS, which isFiltered and getCommitterFilter treat as no committer
     * filter.
     */
    private String committerFilter = ALL_COMMITTERS;
    private ReviewCoverageServlet.Mode mode = ReviewCoverageServlet.Mode.DAY;
    /**
     * dayTime, next and prev stay null until their getter first computes them, and then hold that
     * string for the life of the object.
     */
    private String dayTime = null;
    private String next = null;
    private String prev = null;
    private String offset;
    /**
     * getDay sets userTimeZone on both formats. SimpleDateFormat keeps mutable state, so each
     * instance has its own copies.
     */
    private final SimpleDateFormat day = new SimpleDateFormat("MMM d yyyy");
    private final SimpleDateFormat week = new SimpleDateFormat("MMM d");
    private boolean showUnreviewed = true;
    private boolean showReviewed = true;
    private boolean showInReview = true;
    private boolean loggedInUser = false;
    private TimeZone userTimeZone = TimeZone.getDefault();

    private String baseUrl = null;

    /**
     * Only stored and returned here; setChartRange fills it.
     */
    private DateUtil.Range chart;

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl(final String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    /**
     * True when a real committer name is set or any of the three show flags is off. With the
     * defaults it is false; setShowReviewed(false) alone makes it true, and so does a null
     * committer plus any flag turned off.
     */
    public boolean isFiltered()
    {
        return (!ALL_COMMITTERS.equals(committerFilter) && committerFilter != null) || !showInReview || !showReviewed || !showUnreviewed;
    }

    public String getPluginKey()
    {
        return "com.atlassian.crucible.plugins.review-coverage-report";
    }

    public String getServletKey()
    {
        return "review-coverage-servlet";
    }

    public String getWebItemKey()
    {
        return "review-coverage-report-tab";
    }

    public boolean hasLoggedInUser()
    {
        return loggedInUser;
    }

    public void setLoggedInUser(final boolean loggedInUser)
    {
        this.loggedInUser = loggedInUser;
    }

    public String getOffset()
    {
        return offset;
    }

    public TimeZone getUserTimeZone()
    {
        return userTimeZone;
    }

    public void setUserTimeZone(final TimeZone userTimeZone)
    {
        this.userTimeZone = userTimeZone;
    }

    public String getRepname()
    {
        return repname;
    }

    public String getPath()
    {
        return path;
    }

    public String getSort()
    {
        // Returns the enum constant name, "PERCENT" unless setSort changed it.
        return sort.name();
    }

    public String getDir()
    {
        return dir.getName();
    }

    public String getCommitterFilter()
    {
        // A null filter reads back as ALL_COMMITTERS, so callers never see null here.
        return committerFilter == null ? ALL_COMMITTERS : committerFilter;
    }

    public void setRepname(final String repname)
    {
        this.repname = repname;
    }

    public void setPath(final String path)
    {
        this.path = path;
    }

    public void setStart(final Date start)
    {
        this.start = start;
    }

    public void setSort(final String sort)
    {
        if (sort != null)
        {
            try
            {
                // Upper-casing with Locale.US makes "percent" map to PERCENT whatever the default
                // locale is. Enums.stringConverter throws for a name with no constant, and the
                // catch below then keeps the previous sort.
                this.sort = Enums.stringConverter(Sort.class).apply(sort.toUpperCase(Locale.US));
            }
            catch (Exception e)
            {
                log.debug("Value '{}' cannot be converted to Sort enum. Ignoring.", sort);
            }
        }
    }

    public void setDir(final String dir)
    {
        if (dir != null)
        {
            // Any non-null value other than the REVERSE name, compared case-insensitively, resets
            // to DEFAULT; null keeps the current direction.
            this.dir = (dir.equalsIgnoreCase(Sort.Direction.REVERSE.getName())) ? Sort.Direction.REVERSE : Sort.Direction.DEFAULT;
        }
    }

    public void setCommitterFilter(final String committerFilter)
    {
        this.committerFilter = committerFilter;
    }

    public void setMode(final ReviewCoverageServlet.Mode mode)
    {
        this.mode = mode;
    }

    public Date getStart()
    {
        return start;
    }

    public ReviewCoverageServlet.Mode getMode()
    {
        return mode;
    }

    /**
     * Computed once and then cached, and never cleared. Set start and userTimeZone before the first
     * call.
     */
    public String getDayTime()
    {
        if (dayTime == null)
        {
            dayTime = DateUtil.toDatePickerFormat(start, userTimeZone);
        }
        return dayTime;
    }

    public String getNext()
    {
        if (next == null)
        {
            // Start of the following period for the current mode, formatted for the date picker;
            // cached like dayTime, so later changes to mode or start are not reflected.
            next = DateUtil.toDatePickerFormat(DateUtil.getStartNextPeriod(mode, start, userTimeZone), userTimeZone);
        }
        return next;
    }

    public String getPrev()
    {
        if (prev == null)
        {
            prev = DateUtil.toDatePickerFormat(DateUtil.getStartPrevPeriod(mode, start, userTimeZone), userTimeZone);
        }
        return prev;
    }

    public void setOffset(final String offset)
    {
        this.offset = offset;
    }

    public String getDay()
    {
        // The zone is applied on every call so that a setUserTimeZone made after earlier calls
        // still takes effect.
        day.setTimeZone(userTimeZone);
        week.setTimeZone(userTimeZone);
        if (mode == ReviewCoverageServlet.Mode.DAY)
        {
            return day.format(start);
        }
        else
        {
            // For every mode other than DAY this gives a range whose year appears only on the end
            // date, such as start formatted "MMM d" followed by the period end formatted "MMM d
            // yyyy".
            return week.format(start) + " - " + day.format(DateUtil.getEndPeriod(mode, start, userTimeZone));
        }
    }

    public Date getEnd()
    {
        return DateUtil.getEndPeriod(mode, start, userTimeZone);
    }

    public boolean isShowUnreviewed()
    {
        return showUnreviewed;
    }

    public void setShowUnreviewed(final boolean showUnreviewed)
    {
        this.showUnreviewed = showUnreviewed;
    }

    public boolean isShowReviewed()
    {
        return showReviewed;
    }

    public void setShowReviewed(final boolean showReviewed)
    {
        this.showReviewed = showReviewed;
    }

    public boolean isShowInReview()
    {
        return showInReview;
    }

    public void setShowInReview(final boolean showInReview)
    {
        this.showInReview = showInReview;
    }

    public String getDisplayString()
    {
        // Joins the enabled filters in the order in-review, reviewed, unreviewed; an empty string
        // when all three are off.
        return (showInReview ? ReviewCoverageServlet.Filter.IN_REVIEW.toString() : "") +
               (showReviewed ? ReviewCoverageServlet.Filter.REVIEWED.toString() : "") +
               (showUnreviewed ? ReviewCoverageServlet.Filter.UNREVIEWED.toString() : "");
    }

    public long getReportStartInMillis()
    {
        // Throws NullPointerException if setStart was never called.
        return start.getTime();
    }

    public void setChartRange(final DateUtil.Range range)
    {
        chart = range;
    }

    public DateUtil.Range getChart()
    {
        return chart;
    }

    public String getRepositoryDisplayName(){
        return repositoryDisplayName;
    }

    public void setRepositoryDisplayName(String repositoryDisplayName){
        this.repositoryDisplayName = repositoryDisplayName;
    }


    /**
     * Sentinel committer value meaning every committer; fitsCommitterFilter in the collator also
     * matches all on it.
     */
    public static final String ALL_COMMITTERS = "Total";
}
