/*
 * Answers GET requests with weekly review percentage points for a repository path, starting at a
 * given time, for drawing a one-year chart. It resolves the user's time zone and name, and checks
 * that the repository can be fetched. From the requested index it then adds one point per week
 * offset until 52 points are done or about one second has passed. Each point comes from
 * GraphPointsCaches when it is already stored. Otherwise it is computed through SearchHandler and
 * stored, keyed by the user name. The response carries the index reached, so a later request can
 * continue from there.
 */
package com.atlassian.fisheye.reports.rest;

import static com.atlassian.fisheye.reports.rest.CoverageReportRestConstants.REPOSITORY_NOT_EXISTS;

import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.PluginIdAware;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.RepositoryService;
import com.atlassian.crucible.spi.services.ServerException;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.fisheye.reports.GraphPointsCaches;
import com.atlassian.fisheye.reports.ReviewCoverageServlet;
import com.atlassian.fisheye.reports.rest.restData.ChartData;
import com.atlassian.fisheye.reports.rest.restData.ErrorCollection;
import com.atlassian.fisheye.reports.storage.SearchHandler;
import com.atlassian.fisheye.reports.util.DateUtil;
import com.atlassian.fisheye.reports.util.InterpolationIndex;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path("/data")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ChartDataService implements PluginIdAware
{
    private final GraphPointsCaches pointsCache;
    private final SearchHandler searchHandler;
    private final ImpersonationService impersonationService;
    private final UserService userService;
    private final RepositoryService repositoryService;
    /**
     * One point per week over a year; the interpolater maps each index below this count to a week
     * offset from the start.
     */
    private static final int NUM_POINTS = 52;
    private final InterpolationIndex interpolater = new InterpolationIndex(NUM_POINTS);

    private PluginId pluginId;

    @Autowired
    public ChartDataService(GraphPointsCaches pointsCache, SearchHandler searchHandler,
            UserService userService, ImpersonationService impersonationService,
            RepositoryService repositoryService)
    {
        this.pointsCache = pointsCache;
        this.searchHandler = searchHandler;
        this.userService = userService;
        this.impersonationService = impersonationService;
        this.repositoryService = repositoryService;
    }

    @GET
    @AnonymousAllowed
    @Path("/{repository}/{path:.*$}")
    public Response getChartData(@PathParam("path") String path,
            @PathParam("repository") String repository, @QueryParam("current") Integer current,
            @QueryParam("start") Long start, @QueryParam("type") String type) throws Exception
    {
        // The default zone and "anon" are used only when there is neither a current user nor a
        // default user.
        TimeZone tz = TimeZone.getDefault();
        String currentUserName = "anon";

        try {
            UserData user = impersonationService.getCurrentUser(pluginId);
            if (user == null) {
                user = impersonationService.getDefaultUser(pluginId);
            }
            if (user != null) {
                tz = userService.getUserProfile(user.getUserName()).getTimeZone();
                currentUserName = user.getUserName();
            }
        } catch (ServerException e) {
            throw new RuntimeException(e);
        }

        try {
            // The call is made only for its exceptions. A missing repository and one the user
            // cannot see both return the same 400 error key, so the response does not tell them
            // apart.
            repositoryService.getRepository(repository);
        } catch (NotFoundException nfe) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addFieldError("repository", REPOSITORY_NOT_EXISTS);
            return Response.status(Response.Status.BAD_REQUEST).entity(errorCollection).build();
        } catch (NotPermittedException e) {
            ErrorCollection errorCollection = new ErrorCollection();
            errorCollection.addFieldError("repository", REPOSITORY_NOT_EXISTS);
            return Response.status(Response.Status.BAD_REQUEST).entity(errorCollection).build();
        }

        Calendar startCal = Calendar.getInstance(tz);
        startCal.setTimeInMillis(start);

        long t0 = System.currentTimeMillis();

        List<ChartData.Point> points = new ArrayList<ChartData.Point>();
        // The one-second budget bounds each request. For example, starting at current 0, slow
        // searches might stop the loop at 7, and the returned ChartData then holds 7 as its index.
        while (current < NUM_POINTS && ((System.currentTimeMillis() - t0) < 1000)) {
            // The calendar is cloned so that startCal stays at the start time for every offset.
            Calendar cal = (Calendar) startCal.clone();
            cal.add(Calendar.WEEK_OF_YEAR, interpolater.get(current++));
            // The type parameter must name a GraphPointsCaches.Type constant exactly, or valueOf
            // throws IllegalArgumentException.
            addDataPoint(GraphPointsCaches.Type.valueOf(type), new com.atlassian.fisheye.reports.data.Path(path),
                         repository,  tz, currentUserName, cal, points);
        }

        return Response.ok(new ChartData(current, start, NUM_POINTS, points)).build();
    }

    /**
     * A cached value is used directly. Otherwise, unless the cache records no data for that week,
     * the percentage is computed over one week from the given time. The result, including null, is
     * then stored, and a point is added only for a non-null percentage.
     */
    private void addDataPoint(GraphPointsCaches.Type type, com.atlassian.fisheye.reports.data.Path path,
            String repname, TimeZone tz, String currentUserName, Calendar calendar, List<ChartData.Point> points)
    {
        Integer point = pointsCache.getGraphPoint(type, path, calendar.getTimeInMillis(), repname, currentUserName);
        if (point != null) {
            points.add(new ChartData.Point(calendar.getTimeInMillis(), point));
        } else {
            if (!pointsCache.noDataForWeek(path, calendar.getTimeInMillis(), repname, currentUserName)) {
                Integer percentage =
                        searchHandler.calculatePercentageForRange(type, repname, path, calendar.getTime(),
                                                                  DateUtil.getEndPeriod(ReviewCoverageServlet.Mode.WEEK,
                                                                                        calendar.getTime(), tz));

                if (percentage != null)
                    points.add(new ChartData.Point(calendar.getTimeInMillis(), percentage));

                pointsCache.addGraphPoint(type, path, repname, calendar.getTimeInMillis(), currentUserName, percentage);
            }
        }
    }

    /**
     * Holds the id that the impersonation calls in getChartData need.
     */
    @Override
    public void setPluginId(PluginId pluginId)
    {
        this.pluginId = pluginId;
    }
}
