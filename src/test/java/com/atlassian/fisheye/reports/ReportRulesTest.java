/*
 * Checks the report's rules without a host: periods and labels in the Asia/Tokyo zone, shares and
 * sort orders of changesets, the order InterpolationIndex gives 52 weeks, and how
 * GraphPointsCaches tells an empty week from one never recorded. Tokyo keeps UTC+9 all year, so
 * each expected instant is local time less nine hours.
 */
package com.atlassian.fisheye.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.fisheye.reports.ReviewCoverageServlet.Mode;
import com.atlassian.fisheye.reports.data.ChangesetInfo;
import com.atlassian.fisheye.reports.data.Path;
import com.atlassian.fisheye.reports.data.ReviewInfo;
import com.atlassian.fisheye.reports.data.ReviewInfos;
import com.atlassian.fisheye.reports.data.Sort;
import com.atlassian.fisheye.reports.util.DateUtil;
import com.atlassian.fisheye.reports.util.InterpolationIndex;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;

public class ReportRulesTest
{
    private static final TimeZone TOKYO = TimeZone.getTimeZone("Asia/Tokyo");

    private static Date at(String instant)
    {
        return Date.from(Instant.parse(instant));
    }

    @Test
    public void periodsAreTakenInTheUsersZone()
    {
        Date start = DateUtil.fromDatePickerFormat("2026-12-10", TOKYO);
        assertEquals(at("2026-12-09T15:00:00Z"), start);
        assertEquals(start, DateUtil.getStartOfDay(at("2026-12-10T14:59:00Z"), TOKYO));
        assertEquals(at("2026-12-10T14:59:59.999Z"), DateUtil.getEndPeriod(Mode.DAY, start, TOKYO));
        // A week is seven days from the start given, Thursday Dec 10 to the end of Wednesday Dec
        // 16, not a calendar week; the previous one starts seven days earlier.
        assertEquals(at("2026-12-16T14:59:59.999Z"), DateUtil.getEndPeriod(Mode.WEEK, start, TOKYO));
        assertEquals(at("2026-12-02T15:00:00Z"), DateUtil.getStartPrevPeriod(Mode.WEEK, start, TOKYO));
        assertEquals(at("2026-12-10T15:00:00Z"), DateUtil.getStartNextPeriod(Mode.DAY, start, TOKYO));
        // The year range is 52 whole weeks, 364 days, ending where the week from start ends: Dec
        // 18 2025 to Dec 16 2026 in Tokyo.
        DateUtil.Range year = DateUtil.getYearRange(start, TOKYO);
        assertEquals(at("2025-12-17T15:00:00Z").getTime(), year.getStart());
        assertEquals(at("2026-12-16T14:59:59.999Z").getTime(), year.getEnd());
    }

    @Test
    public void currentPeriodsEndToday()
    {
        Date todayStart = DateUtil.getStartWRTMode(Mode.TODAY, TOKYO);
        assertEquals(DateUtil.getStartOfDay(new Date(), TOKYO), todayStart);
        // The TODAY end ignores the date passed in, here one in 2020, and is the end of the
        // current day.
        assertEquals(DateUtil.getEndPeriod(Mode.DAY, todayStart, TOKYO), DateUtil.getEndPeriod(Mode.TODAY, at("2020-01-01T00:00:00Z"), TOKYO));
        Calendar weekStart = Calendar.getInstance(TOKYO);
        weekStart.setTime(DateUtil.getStartWRTMode(Mode.WEEK, TOKYO));
        assertEquals(weekStart.getFirstDayOfWeek(), weekStart.get(Calendar.DAY_OF_WEEK));
        assertTrue(DateUtil.getEndPeriod(Mode.WEEK, weekStart.getTime(), TOKYO).after(new Date()));

        Calendar today = Calendar.getInstance(TOKYO);
        // 16:00 UTC on Dec 10 is 01:00 Dec 11 in Tokyo and 14:00 UTC on Dec 9 is 23:00 Dec 9, only
        // 26 hours apart, yet the expected difference is 2, counted in local calendar days.
        today.setTime(at("2026-12-10T16:00:00Z"));
        Calendar start = Calendar.getInstance(TOKYO);
        start.setTime(at("2026-12-09T14:00:00Z"));
        assertEquals("2", DateUtil.computeStringDayDifference(today, start));
        assertEquals("0", DateUtil.computeStringDayDifference(today, today));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unreadableDatesAreRefused()
    {
        DateUtil.fromDatePickerFormat("10/12/2026", TOKYO);
    }

    @Test
    public void linksAndLabelsNameTheDayInTheUsersZone()
    {
        CoverageReportParams params = new CoverageReportParams();
        params.setUserTimeZone(TOKYO);
        // The start is 15:00 UTC on Dec 9, yet link and label name Dec 10, the user's day; in WEEK
        // mode the label spans seven days.
        params.setStart(DateUtil.fromDatePickerFormat("2026-12-10", TOKYO));
        assertEquals("2026-12-10", params.getDayTime());
        assertEquals("Dec 10 2026", params.getDay());
        params.setMode(Mode.WEEK);
        assertEquals("Dec 10 - Dec 16 2026", params.getDay());
    }

    /**
     * Gives the first reviewed revisions one shared Closed review, CR-1, the next inReview one
     * shared review in state Review, CR-2, and the rest none.
     */
    private static ChangesetInfo changeset(String id, String date, int reviewed, int inReview, int unreviewed)
    {
        ChangesetInfo changeset = new ChangesetInfo(new UserData("u", "U"), id, at(date), "", new Path("/"));
        ReviewInfos closed = new ReviewInfos();
        closed.add(new ReviewInfo("CR-1", "", "Closed", 1, 2));
        ReviewInfos open = new ReviewInfos();
        open.add(new ReviewInfo("CR-2", "", "Review", 0, 1));
        for (int i = 0; i < reviewed + inReview + unreviewed; i++)
            changeset.addRevision(new Path("a"), i < reviewed ? closed : i < reviewed + inReview ? open : new ReviewInfos(), "1", 1, 0);
        return changeset;
    }

    @Test
    public void changesetSharesShowEveryRevision()
    {
        // 199 of 200 is 99.5%, shown as 99, yet the one unreviewed revision shows 1, not 0; with
        // 1, 1 and 1 each share is 33, so the three sum to 99 and none is taken as the rest of
        // 100.
        ChangesetInfo almost = changeset("c", "2026-12-10T00:00:00Z", 199, 0, 1);
        assertEquals(99, almost.getPercentReviewed());
        assertEquals(1, almost.getPercentUnReviewed());
        ChangesetInfo mixed = changeset("c", "2026-12-10T00:00:00Z", 1, 1, 1);
        assertEquals(List.of(33, 33, 33), List.of(mixed.getPercentReviewed(), mixed.getPercentInReview(), mixed.getPercentUnReviewed()));
        // Each review is named once; defects and comments sum over the reviews, 1 + 0 and 2 + 1.
        assertEquals(List.of("CR-1", "CR-2"), mixed.getReviewNames());
        assertEquals(1, mixed.getNumDefects());
        assertEquals(3, mixed.getNumComments());
    }

    @Test
    public void sortsByReviewedShareOrDate()
    {
        List<ChangesetInfo> changesets = new ArrayList<ChangesetInfo>(List.of(
                changeset("old", "2026-12-01T00:00:00Z", 1, 0, 0),
                changeset("new", "2026-12-09T00:00:00Z", 1, 0, 1),
                changeset("mid", "2026-12-05T00:00:00Z", 0, 1, 0)));
        // Reviewed shares are old 100%, new 50%, mid 0%, so PERCENT puts the least reviewed first;
        // DATE defaults to newest first, and REVERSE turns that round.
        changesets.sort(Sort.getSort("PERCENT", "default"));
        assertEquals("mid new old", ids(changesets));
        changesets.sort(Sort.getSort("DATE", "default"));
        assertEquals("new mid old", ids(changesets));
        changesets.sort(Sort.getSort("DATE", Sort.Direction.REVERSE.getName()));
        assertEquals("old mid new", ids(changesets));
    }

    private static String ids(List<ChangesetInfo> changesets)
    {
        return changesets.stream().map(ChangesetInfo::getId).collect(Collectors.joining(" "));
    }

    @Test
    public void interpolationVisitsTheEndsThenEverFinerMidpoints()
    {
        InterpolationIndex index = new InterpolationIndex(52);
        // Ends 0 and 51 come first, then 25 from [0, 51], then 12 and 38 from its halves; the
        // sorted check shows every week appears once.
        assertEquals(List.of(0, 51, 25, 12, 38), IntStream.range(0, 5).map(index::get).boxed().toList());
        assertEquals(IntStream.range(0, 52).boxed().toList(), IntStream.range(0, 52).map(index::get).sorted().boxed().toList());
    }

    @Test
    public void weeksWithoutChangesAreRemembered()
    {
        GraphPointsCaches caches = new GraphPointsCaches();
        Path path = new Path("src");
        // A null value records the week as having no changes, which noDataForWeek tells apart from
        // bob, never recorded; that question takes no type, /src/ finds what was stored under src,
        // and REVISIONS is kept apart from LINES.
        caches.addGraphPoint(GraphPointsCaches.Type.LINES, path, "main", 1L, "alice", null);
        caches.addGraphPoint(GraphPointsCaches.Type.LINES, path, "main", 2L, "alice", 40);
        assertTrue(caches.noDataForWeek(path, 1L, "main", "alice"));
        assertFalse(caches.noDataForWeek(path, 1L, "main", "bob"));
        assertFalse(caches.noDataForWeek(path, 2L, "main", "alice"));
        assertNull(caches.getGraphPoint(GraphPointsCaches.Type.LINES, path, 1L, "main", "alice"));
        assertEquals(Integer.valueOf(40), caches.getGraphPoint(GraphPointsCaches.Type.LINES, new Path("/src/"), 2L, "main", "alice"));
        assertNull(caches.getGraphPoint(GraphPointsCaches.Type.REVISIONS, path, 2L, "main", "alice"));
    }
}
