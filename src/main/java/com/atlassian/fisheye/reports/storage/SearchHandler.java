/*
 * Wraps the host SearchService for revision queries. It computes reviewed shares for any date
 * range by running a full report search over that range. calculatePercentageForRange builds report
 * parameters and hands them to a new DefaultChangesetInfoCollator, which is given this handler to
 * search with. It then reads one pie from the results. getEitherSideLinesReviewed applies this to
 * the periods just before and just after a report's period.
 */
package com.atlassian.fisheye.reports.storage;

import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.fisheye.reports.CoverageReportParams;
import com.atlassian.fisheye.reports.DefaultChangesetInfoCollator;
import com.atlassian.fisheye.reports.GraphPointsCaches;
import com.atlassian.fisheye.reports.ReportResults;
import com.atlassian.fisheye.reports.ReviewCoverageServlet;
import com.atlassian.fisheye.reports.data.Path;
import com.atlassian.fisheye.reports.data.PieData;
import com.atlassian.fisheye.reports.util.DateUtil;
import com.atlassian.fisheye.spi.services.SearchService;
import com.atlassian.fisheye.spi.services.TabularQueryResultData;

import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the plug-in's EyeQL searches through the host, and the reviewed shares of date ranges.
 */
public class SearchHandler
{
    /**
     * Built once from Column's declaration order: csid, author, date, comment, path, revision,
     * linesAdded, linesRemoved, reviews, separated by commas.
     */
    private static final String RETURN_COLUMNS =
            Arrays.stream(Column.values()).map(Column::name).collect(Collectors.joining(", "));

    private final SearchService searchService;
    private final ReviewService reviewService;
    private final UserService userService;

    @Autowired
    public SearchHandler(SearchService searchService, ReviewService reviewService, UserService userService)
    {
        this.searchService = searchService;
        this.reviewService = reviewService;
        this.userService = userService;
    }

    /**
     * One batch of the file revisions under the path in [start, end], newest first; rows of the
     * same date are ordered by changeset, so a changeset's rows are consecutive.
     */
    public TabularQueryResultData searchRevisions(String repname, Path path, Date start, Date end, int offset, int length)
    {
        // The path goes inside the quotes as it is. start and end are written with
        // Instant.toString as ISO-8601 instants in UTC, so the range does not depend on the
        // server's zone. offset and length become the two numbers of the limit clause.
        String eyeql = String.format("select revisions from dir \"%s\" where date in [%s, %s] order by date desc return %s limit %d, %d",
                path.getPath(), start.toInstant(), end.toInstant(), RETURN_COLUMNS, offset, length);
        return searchService.queryAsRows(repname, eyeql, length);
    }

    /**
     * The reviewed share (0 to 100) of the lines, revisions or changesets under the path in
     * [start, end], counted as the report counts them; null when nothing changed there.
     */
    public Integer calculatePercentageForRange(GraphPointsCaches.Type type, String repname, Path path, Date start, final Date end)
    {
        // The end is supplied by overriding getEnd, which is why end is final: the anonymous class
        // captures it.
        CoverageReportParams params = new CoverageReportParams()
        {
            @Override
            public Date getEnd()
            {
                return end;
            }
        };
        params.setRepname(repname);
        params.setPath(path.getPath());
        params.setStart(start);
        ReportResults results;
        try
        {
            // Each call builds a fresh collator and runs a full report search over the range.
            results = new DefaultChangesetInfoCollator(this, reviewService, userService).performSearch(params);
        }
        catch (Exception e)
        {
            // performSearch declares Exception, so any failure is rethrown unchecked and callers
            // need no throws clause.
            throw new RuntimeException(e);
        }
        PieData pie = switch (type)
        {
            case LINES -> results.getCodePie();
            case REVISIONS -> results.getRevisionPie();
            case CHANGESETS -> results.getChangesetPie();
        };
        // An empty pie would otherwise give 0, which could not be told apart from a range where
        // nothing was reviewed.
        return pie.getTotal() == 0 ? null : pie.getReviewedAsPercent();
    }

    /**
     * The reviewed share of lines in the period before the report's period and in the one after it.
     */
    public PreviousPercentage getEitherSideLinesReviewed(String repname, Date start, ReviewCoverageServlet.Mode mode, Path path, TimeZone tz)
    {
        // For example, in WEEK mode with start at the beginning of a week, prevStart is seven days
        // earlier. The previous range then ends 1 ms before start, so it does not overlap the
        // report's period.
        Date prevStart = DateUtil.getStartPrevPeriod(mode, start, tz);
        // The next period begins 1 ms after this period's last millisecond, so with DAY or WEEK
        // the three periods meet with no gap and no overlap.
        Date nextStart = new Date(DateUtil.getEndPeriod(mode, start, tz).getTime() + 1);
        return new PreviousPercentage(
                calculatePercentageForRange(GraphPointsCaches.Type.LINES, repname, path, prevStart, new Date(start.getTime() - 1)),
                calculatePercentageForRange(GraphPointsCaches.Type.LINES, repname, path, nextStart, DateUtil.getEndPeriod(mode, nextStart, tz)));
    }

    /**
     * A pair of nullable shares; each side is null when its range had no changes.
     */
    public static class PreviousPercentage
    {
        private final Integer prev;
        private final Integer next;

        public PreviousPercentage(Integer prev, Integer next)
        {
            this.prev = prev;
            this.next = next;
        }

        public Integer getPrev()
        {
            return prev;
        }

        public Integer getNext()
        {
            return next;
        }
    }
}
