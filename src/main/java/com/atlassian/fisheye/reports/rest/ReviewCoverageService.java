package com.atlassian.fisheye.reports.rest;

import static com.atlassian.fisheye.reports.rest.CoverageReportRestConstants.DIRECTORY_NOT_EXISTS;
import static com.atlassian.fisheye.reports.rest.CoverageReportRestConstants.NO_PERMISSION_TO_ACCESS;
import static com.atlassian.fisheye.reports.rest.CoverageReportRestConstants.NUMBER_FORMAT_ERROR;
import static com.atlassian.fisheye.reports.rest.CoverageReportRestConstants.REPOSITORY_NOT_EXISTS;

import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.fisheye.reports.ChangesetInfoCollator;
import com.atlassian.fisheye.reports.CoverageReportParams;
import com.atlassian.fisheye.reports.ReportResults;
import com.atlassian.fisheye.reports.ReviewCoverageServlet;
import com.atlassian.fisheye.reports.data.ChangesetInfo;
import com.atlassian.fisheye.reports.data.PieData;
import com.atlassian.fisheye.reports.data.Sort;
import com.atlassian.fisheye.reports.rest.restData.ErrorCollection;
import com.atlassian.fisheye.reports.rest.restData.RecentChangesetData;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * REST access to review coverage data.
 */
@Path("/")
@Consumes({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
public class ReviewCoverageService
{
    private final ChangesetInfoCollator collator;
    private final UserService userService;
    private final RepositoryService repositoryService;

    @Autowired
    public ReviewCoverageService(ChangesetInfoCollator collator, UserService userService,
            RepositoryService repositoryService)
    {
        this.collator = collator;
        this.userService = userService;
        this.repositoryService = repositoryService;
    }


    /**
     * Allow the UI to validate the user selection before a REST call is made to the service.
     *
     * @param repository The requested repository
     * @param period     The number of days in the date range
     * @param path       The root path for any report
     * @return An HTTP Response. Will be 200 or 400 depending on outcome
     */
    @Path("validate")
    @GET
    public Response validate(@QueryParam("repository") String repository,
            @QueryParam("period") String period, @QueryParam("path") String path)
    {
        // All problems are collected, so one 400 response reports every invalid field.
        ErrorCollection collection = new ErrorCollection();
        CacheControl cacheControl = new CacheControl();
        // No-cache is applied only to the error response, so a later check after a fix is not
        // served a stale failure.
        cacheControl.setNoCache(true);

        try {
            int periodInt = Integer.parseInt(period);
            // Zero is accepted, while negative or non-numeric periods are both reported with
            // NUMBER_FORMAT_ERROR.
            if (periodInt < 0)
                collection.addFieldError("period", NUMBER_FORMAT_ERROR);

        } catch (NumberFormatException e) {
            collection.addFieldError("period", NUMBER_FORMAT_ERROR);
        }
        // The directory is checked only for a repository that exists.
        if (!repositoryExists(repository))
            collection.addFieldError("repository", REPOSITORY_NOT_EXISTS);
        else
            try {
                if (!repositoryService.isDirectory(repository, path))
                    collection.addFieldError("repository", DIRECTORY_NOT_EXISTS);
            } catch (NotPermittedException e) {
                collection.addFieldError("repository", NO_PERMISSION_TO_ACCESS);
            }

        return collection.hasErrors() ? Response.status(Response.Status.BAD_REQUEST).entity(collection)
                .cacheControl(cacheControl).build() : Response.ok().build();
    }

    // This is a linear scan with an exact, case-sensitive name match.
    private boolean repositoryExists(String repository)
    {
        for (RepositoryDataFE rep : repositoryService.listRepositories()) {
            if (rep.getName().equals(repository))
                return true;
        }
        return false;
    }

    /**
     * Get a list of recent changesets to a repository and directory, subject to some date time restrictions. This is
     * an anonymous accessible service.
     *
     * @param path       For changesets to a particular directory set the directory here.
     * @param repository The repository we are interested in.
     * @param display    A string of zero, one or more character codes. 'i' indicates "In Review". 'r' indicates
     *                   "reviewed". 'u' indicates "Unreviewed".
     * @param committer  A committer to filter the results to.
     * @param period     The number of days before now to collect data for.
     * @return Returns a ReST response. This will be 200 and contain data if OK, or 400 if the repository does not
     *         exist.
     * @throws Exception If there is a server side error caused by the query data.
     */
    @GET
    @AnonymousAllowed
    @Path("recent-changesets/{repository}/{path:.*$}")
    public Response getRecentChangesetData(@PathParam("path") String path,
            @PathParam("repository") String repository, @QueryParam("display") String display,
            @QueryParam("committer") String committer, @QueryParam("period") String period) throws Exception
    {
        // Reject an unknown repository before anything else.
        if (!repositoryExists(repository)) {
            ErrorCollection errors = new ErrorCollection();
            CacheControl cacheControl = new CacheControl();
            cacheControl.setNoCache(true);
            errors.addErrorMessage(REPOSITORY_NOT_EXISTS);
            return Response.status(Response.Status.BAD_REQUEST).entity(errors).cacheControl(cacheControl).build();
        }

        // Build up the report parameters by hand
        CoverageReportParams params = new CoverageReportParams();
        params.setRepname(repository);
        params.setSort(Sort.DATE.name());
        params.setPath(path);
        // TODAY mode is used with a start set explicitly below, so the period decides the range.
        params.setMode(ReviewCoverageServlet.Mode.TODAY);
        params.setCommitterFilter(committer);

        // Without display, the defaults in CoverageReportParams apply. Each letter enables one
        // category.
        if (display != null) {
            params.setShowInReview(display.contains(ReviewCoverageServlet.Filter.IN_REVIEW.toString()));
            params.setShowReviewed(display.contains(ReviewCoverageServlet.Filter.REVIEWED.toString()));
            params.setShowUnreviewed(display.contains(ReviewCoverageServlet.Filter.UNREVIEWED.toString()));
        }

        // This uses the server's default time zone and locale, not the user's.
        Calendar cal = Calendar.getInstance();
        // period must be an integer string, since parseInt throws on null or non-numeric input.
        // With a period of 7, the start is exactly seven days before now, at the same time of day.
        cal.add(Calendar.DAY_OF_YEAR, -Integer.parseInt(period));
        params.setStart(cal.getTime());
        params.setUserTimeZone(cal.getTimeZone());

        // The principal collator of the data we want
        ReportResults reportResults = collator.performSearch(params);

        // Convert from project internal representation to REST representation of data.
        List<RecentChangesetData.ChangesetInfo> changesets = new ArrayList<RecentChangesetData.ChangesetInfo>();
        for (ChangesetInfo cs : reportResults.getChangesets()) {
            RecentChangesetData.ChangesetInfo info =
                    new RecentChangesetData.ChangesetInfo(cs.getId(), cs.getCommitter(), cs.getPercentReviewed(),
                                                          cs.getPercentInReview(), cs.getComment(),
                                                          cs.getTotalRevisions(),
                                                          (cs.getLinesAdded() + cs.getLinesRemoved()),
                                                          cs.getReviewNames(), cs.getDate());
            changesets.add(info);
        }

        PieData pieData = reportResults.getCodePie();

        // The pie carries both the raw reviewed, in-review and unreviewed values and their
        // percentages.
        RecentChangesetData data = new RecentChangesetData(changesets,
                new RecentChangesetData.LocPie(pieData.getReviewed(), pieData.getInReview(),
                                               pieData.getUnreviewed(), pieData.getReviewedAsPercent(),
                                               pieData.getInReviewAsPercent(), pieData.getUnreviewedAsPercent()));

        return Response.ok(data).build();
    }
}
