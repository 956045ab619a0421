/*
 * Starts one host on the sample data for the whole class, then requests the report page, its
 * changeset frame and the REST resources over HTTP and matches fragments of the HTML or JSON. get
 * checks the status before reading the body, and all gathers group 1 of every match in page order,
 * so list order in an expectation is display order.
 */
package com.atlassian.fisheye.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The plug-in's jobs, served by the stand-in host on stubs/sample-data.json, whose current user
 * is in Asia/Tokyo.
 */
public class ReviewCoverageJobsTest
{
    private static final File SAMPLE = new File("stubs/sample-data.json");
    private static Server server;

    @BeforeClass
    public static void startHost() throws Exception
    {
        // Port 0 lets the system pick a free port; get reads the real one back from the first
        // connector.
        server = host.Main.start(SAMPLE, 0);
    }

    @AfterClass
    public static void stopHost() throws Exception
    {
        server.stop();
    }

    private static String get(Server on, int status, String path) throws Exception
    {
        int port = ((ServerConnector) on.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        assertEquals(path, status, connection.getResponseCode());
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String get(int status, String path) throws Exception
    {
        return get(server, status, path);
    }

    private static List<String> all(String regex, String text)
    {
        List<String> found = new ArrayList<String>();
        Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
        while (matcher.find())
            found.add(matcher.group(1));
        return found;
    }

    private static final String REPORT = "/plugins/servlet/review-coverage/main/";
    private static final String FRAME = "/plugins/servlet/review-coverage/changeset-content/main/";

    @Test
    public void reportForAWeekInTheUsersZone() throws Exception
    {
        String page = get(200, REPORT + "?mode=week&dayTime=2026-12-07");
        assertTrue(page.contains(" | Dec 7 - Dec 13 2026 |"));
        assertTrue(page.contains("<th>Lines</th><td>130 (62%)</td><td>41 (19%)</td><td>40 (19%)</td>"));
        assertTrue(page.contains("<th>Revisions</th><td>2 (25%)</td><td>4 (50%)</td><td>2 (25%)</td>"));
        assertTrue(page.contains("<th>Changesets</th><td>1 (14%)</td><td>4 (57%)</td><td>2 (29%)</td>"));
        assertTrue(page.contains("171 of 211 lines reviewed (81%)"));
        assertTrue(page.contains("with 4 defects"));
        // A next period at 0% is told apart from one with no changes, as the day report below
        // shows.
        assertTrue(page.contains("previous period: 47%; in the next period: 0%."));
        // Previous and next links move the week seven days either way, and the frame link keeps
        // the same mode and day.
        assertTrue(page.contains("mode=week&dayTime=2026-11-30&"));
        assertTrue(page.contains("mode=week&dayTime=2026-12-14&"));
        assertTrue(page.contains("changeset-content/main/?mode=week&dayTime=2026-12-07&"));
    }

    @Test
    public void dayReportRanksEqualCommittersTogether() throws Exception
    {
        String page = get(200, REPORT + "?mode=day&dayTime=2026-12-10");
        assertTrue(page.contains(" | Dec 10 2026 |"));
        assertTrue(page.contains("previous period: 80%; in the next period: no changes."));
        // Tied committers share rank 1 and the next rank skips to 3; the regex catches rank and
        // link text, and the replace joins them with a space.
        assertEquals(List.of("1 Alice Archer", "1 Bob Baker", "3 ccarter"),
                all("<tr><td>(\\d+</td><td><a [^>]*>[^<]+)</a>", page).stream()
                        .map(row -> row.replaceAll("</td><td><a [^>]*>", " ")).toList());
    }

    @Test
    public void filtersChangeTheListButNotThePies() throws Exception
    {
        String page = get(200, REPORT + "?mode=week&dayTime=2026-12-07&committerFilter=bob&display=iu");
        // The committer filter and display leave the pies as in the unfiltered week; 2 of its 7
        // changesets, the 1 + 4 + 2 counted above, pass.
        assertTrue(page.contains("<th>Lines</th><td>130 (62%)</td><td>41 (19%)</td><td>40 (19%)</td>"));
        assertTrue(page.contains("(2 of 7 shown)"));
        String changeset = "<tr><td>(c\\d+)</td>";
        // Date sort lists newest first, and dir=reverse turns that round.
        assertEquals(List.of("c13", "c11"), all(changeset, get(200, FRAME + "?mode=week&dayTime=2026-12-07&committerFilter=bob&currentSort=date")));
        assertEquals(List.of("c11", "c13"), all(changeset, get(200, FRAME + "?mode=week&dayTime=2026-12-07&committerFilter=bob&currentSort=date&dir=reverse")));
        // display=r keeps only c10, the week's one changeset counted as reviewed.
        assertEquals(List.of("c10"), all(changeset, get(200, FRAME + "?mode=week&dayTime=2026-12-07&display=r")));
        // Least reviewed first, in the search's newest-first order among equals.
        assertEquals(List.of("c15", "c14", "c13", "c12", "c11", "c09", "c10"), all(changeset, get(200, FRAME + "?mode=week&dayTime=2026-12-07")));
    }

    @Test
    public void sinceADateDraftAndDeadReviewsLeaveFilesUnreviewed() throws Exception
    {
        // TODAY mode ends with the current day whatever dayTime is, so this frame holds every
        // changeset from Nov 16 on, newest first under date sort.
        String frame = get(200, FRAME + "?mode=today&dayTime=2026-11-16&currentSort=date");
        assertEquals(16, all("<tr><td>(c\\d+)</td>", frame).size());
        assertTrue(frame.indexOf("<td>c16</td>") < frame.indexOf("<td>c15</td>"));
        // c03 is only in a Dead review and c07 only in a Draft; c08 is in an open and a Closed one.
        assertTrue(frame.contains("Write the user guide</td><td>0%</td><td>0%</td><td>100%</td>"));
        // As in the pies, the columns are reviewed, in review, unreviewed: a file whose only
        // review is Dead or Draft counts as unreviewed, while one also in a Closed review counts
        // as reviewed.
        assertTrue(frame.contains("Report parse errors</td><td>0%</td><td>0%</td><td>100%</td>"));
        assertTrue(frame.contains("Faster lexer</td><td>100%</td><td>0%</td><td>0%</td>"));
    }

    @Test
    public void reportRefusesWhatItCannotShow() throws Exception
    {
        assertTrue(get(500, REPORT.replace("main", "nope")).contains("The repository nope does not exist."));
        assertTrue(get(500, REPORT.replace("main", "legacy")).contains("The repository Legacy code (legacy) is not running."));
        assertTrue(get(500, REPORT + "nowhere").contains("The path /nowhere in repository Main repository (main) is not correct."));

        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> data = mapper.readValue(SAMPLE, Map.class);
        // A copy of the sample data with crucible set to false, served by a second host that the
        // finally block stops even when the assertion fails.
        data.put("crucible", false);
        File withoutCrucible = File.createTempFile("host", ".json");
        withoutCrucible.deleteOnExit();
        mapper.writeValue(withoutCrucible, data);
        Server fishEyeOnly = host.Main.start(withoutCrucible, 0);
        try
        {
            assertTrue(get(fishEyeOnly, 500, REPORT).contains("Both Fisheye and Crucible are required"));
        }
        finally
        {
            fishEyeOnly.stop();
        }
    }

    @Test
    public void validateNamesEveryBadField() throws Exception
    {
        String rest = "/rest/review-coverage/1.0/validate";
        get(200, rest + "?repository=main&period=0&path=src/main");
        // Both bad fields are named, period before repository, while path src goes unreported,
        // having no repository to be looked up in.
        JsonNode errors = new ObjectMapper().readTree(get(400, rest + "?repository=nope&period=-1&path=src")).get("errors");
        assertEquals("[{\"field\":\"period\",\"error\":\"gadget.crucible.review-coverage.error.num\"},"
                + "{\"field\":\"repository\",\"error\":\"gadget.crucible.review-coverage.error.phantomrep\"}]", errors.toString());
        assertTrue(get(400, rest + "?repository=main&period=x&path=nowhere").contains("error.nosuchdir"));
    }

    @Test
    public void recentChangesetsWithTheirLinesPie() throws Exception
    {
        String rest = "/rest/review-coverage/1.0/recent-changesets/";
        JsonNode data = new ObjectMapper().readTree(get(200, rest + "main/src/main?period=100000&display=r"));
        // display=r narrows the list to four changesets, newest first, but locPie still counts
        // lines in review and unreviewed: 280, 74 and 113 of 467 round to 60, 16 and 24.
        assertEquals(List.of("c09", "c08", "c04", "c01"), all("\"id\":\"(c\\d+)\"", data.get("changesets").toString()));
        JsonNode c08 = data.get("changesets").get(1);
        assertEquals("{\"userName\":\"bob\",\"displayName\":\"Bob Baker\"}", c08.get("committer").toString());
        assertEquals("[\"CR-2\",\"CR-5\"]", c08.get("reviewNames").toString());
        assertEquals(30, c08.get("linesChanged").asInt());
        assertEquals("{\"reviewed\":280,\"inReview\":74,\"unreviewed\":113,\"reviewedPercent\":60,\"inReviewPercent\":16,\"unreviewedPercent\":24}",
                data.get("locPie").toString());
        assertTrue(get(400, rest + "nope/?period=7").contains("error.phantomrep"));
    }

    @Test
    public void weeklyChartPointsForEachType() throws Exception
    {
        // start is the first of 52 weeks; current is a place in the InterpolationIndex order of
        // those weeks, not a week number.
        String rest = "/rest/review-coverage/1.0/data/main/src?start=1765638000000&current=";
        // Weeks starting Sunday Nov 15, 22, 29 and Dec 6 2026 in Tokyo; the other 48 have no changes.
        String weeks = "\\{\"weekMillis\":(\\d+,\"percentage\":\\d+)\\}";
        // Week millis step by 604800000, one week, so these are weeks 48 to 51; they arrive as 51,
        // 49, 48, 50, the order InterpolationIndex gives, and weeks without changes are left out.
        assertEquals(List.of("1796482800000,\"percentage\":56", "1795273200000,\"percentage\":49",
                "1794668400000,\"percentage\":65", "1795878000000,\"percentage\":52"), all(weeks, get(200, rest + "0&type=LINES")));
        assertTrue(get(200, rest + "0&type=REVISIONS").contains("{\"weekMillis\":1794668400000,\"percentage\":67}"));
        String changesets = get(200, rest + "0&type=CHANGESETS");
        // Asked from place 0, the answer gives current 52 and total 52, having gone through every
        // place of the order.
        assertTrue(changesets.startsWith("{\"current\":52,\"start\":1765638000000,\"total\":52,"));
        assertTrue(changesets.contains("{\"weekMillis\":1796482800000,\"percentage\":0}"));
        // From place 50 only the last two places of the order remain, weeks 48 and 50, here over
        // the whole repository.
        assertEquals(List.of("1794668400000,\"percentage\":52", "1795878000000,\"percentage\":47"),
                all(weeks, get(200, "/rest/review-coverage/1.0/data/main/?start=1765638000000&current=50&type=LINES")));
        assertTrue(get(400, "/rest/review-coverage/1.0/data/nope/?start=0&current=0&type=LINES").contains("error.phantomrep"));
    }
}
