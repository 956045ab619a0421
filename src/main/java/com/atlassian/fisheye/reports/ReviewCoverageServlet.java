/*
 * Serves the review coverage report page and its changeset frame for one repository directory.
 * doGet first resolves the viewing user's time zone, then reads the repository and path from the
 * request URL and the query parameters into a CoverageReportParams. It checks that the repository
 * exists, is running and has that directory, runs the search through ChangesetInfoCollator, and
 * flags any indexing in progress. It then renders one of two Velocity templates, chosen by the
 * URL. Every failure is reported by logging a warning and throwing a RuntimeException, so no error
 * page is written from here.
 */
package com.atlassian.fisheye.reports;

import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.PluginIdAware;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ImpersonationService;
import com.atlassian.crucible.spi.services.Operation;
import com.atlassian.crucible.spi.services.ServerException;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.fisheye.plugin.web.helpers.VelocityHelper;
import com.atlassian.fisheye.reports.data.Path;
import com.atlassian.fisheye.reports.storage.SearchHandler;
import com.atlassian.fisheye.reports.util.DateUtil;
import com.atlassian.fisheye.reports.util.StringUtil;
import com.atlassian.fisheye.spi.admin.data.RepositoryIndexingStatus;
import com.atlassian.fisheye.spi.admin.services.RepositoryAdminService;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.services.ServerInfoService;
import com.evbevex.fisheye.web.util.FishEyeURLEncoder;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The plugin id is supplied through setPluginId and is passed to every impersonator call, so it
 * must be set before doGet runs.
 */
public class ReviewCoverageServlet extends HttpServlet implements PluginIdAware
{
    public static final String NAME = "review-coverage";
    private final UserService userService;
    private final ImpersonationService impersonator;
    private final ChangesetInfoCollator changesetInfoCollator;
    private final RepositoryAdminService adminService;
    private final VelocityHelper velocityHelper;
    private final RepositoryService repositoryService;
    private final SearchHandler searchHandler;
    private final ServerInfoService serverInfoService;
    private PluginId pluginId;

    /**
     * Each symbol is a single letter matched inside the "display" request parameter, for example
     * "ri" selects reviewed and in-review changesets.
     */
    public enum Filter
    {
        REVIEWED("r"), IN_REVIEW("i"), UNREVIEWED("u");

        private final String symbol;

        private Filter(String symbol)
        {
            this.symbol = symbol;
        }

        @Override
        public String toString()
        {
            return symbol;
        }
    }

    /**
     * Mode selects the reporting period passed to DateUtil and the search handler.
     */
    public enum Mode
    {
        DAY, WEEK, TODAY;
    }

    /**
     * FRAME is chosen for URLs containing "changeset-content" and renders only the frame template,
     * while REPORT renders the full page and also loads the neighbouring percentages.
     */
    public enum RequestType
    {
        FRAME, REPORT;
    }

    @Autowired
    public ReviewCoverageServlet(VelocityHelper velocityHelper, RepositoryService repositoryService,
            ImpersonationService impersonationService, UserService userService,
            ChangesetInfoCollator changesetInfoCollator, RepositoryAdminService adminService,
            SearchHandler searchHandler, ServerInfoService serverInfoService)
    {
        this.userService = userService;
        this.velocityHelper = velocityHelper;
        this.impersonator = impersonationService;
        this.repositoryService = repositoryService;
        this.changesetInfoCollator = changesetInfoCollator;
        this.adminService = adminService;
        this.searchHandler = searchHandler;
        this.serverInfoService = serverInfoService;
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // sendError always throws, so none of the request handling below runs when either product
        // is absent.
        if (!serverInfoService.isFishEye() || !serverInfoService.isCrucible())
            sendError("Both Fisheye and Crucible are required for the Review Coverage plugin");

        CoverageReportParams params = new CoverageReportParams();

        params.setBaseUrl(request.getContextPath());

        // Provides a hashmap to the template.
        Map<String, Object> context = new HashMap<String, Object>();

        Logger.getLogger("fisheye.app ").setLevel(Level.ALL);

        // The time zone must be known before parseRequestParams runs, because the start date is
        // computed in the user's zone. The logged-in flag reflects only the current user, so a
        // request that falls back to the default user still counts as not logged in.
        try {
            UserData user = impersonator.getCurrentUser(pluginId);
            params.setLoggedInUser(user != null);
            if (user == null)
                user = impersonator.getDefaultUser(pluginId);
            if (user != null) {
                params.setUserTimeZone(userService.getUserProfile(user.getUserName()).getTimeZone());
            }
        } catch (ServerException e) {
            sendError(e.getMessage());
            return;
        }

        // Sets the repository name and path that are used by every check below.
        RequestType type = extractRepAndPath(params, request);

        parseRequestParams(params, request);
        String repositoryName = params.getRepname();

        RepositoryDataFE repData = repositoryService.getRepositoryInfo(repositoryName);
        if (repData == null) {
            sendError(String.format("The repository %s does not exist.", repositoryName));
            return;
        }
        String repositoryDisplayName = repData.getDisplayName();
        params.setRepositoryDisplayName(repositoryDisplayName);

        if (!repData.isEnabled() || !repData.getState().equals(RepositoryDataFE.RepositoryState.RUNNING)) {
            sendError(String.format("The repository %s (%s) is not running.", repositoryDisplayName, repositoryName));
            return;
        }
        if (!repositoryService.isDirectory(repositoryName, params.getPath())) {
            sendError(String.format("The path %s in repository %s (%s) is not correct.", params.getPath(), repositoryDisplayName, repositoryName));
            return;
        }


        String committer = request.getParameter(COMMITTER);
        // "Total" is treated as no committer filter at all.
        if ("Total".equals(committer)) committer = null;
        params.setCommitterFilter(committer);

        // The chart covers a full year; align its range with the start of the week containing the start date.
        Calendar startOfWeek = Calendar.getInstance(params.getUserTimeZone());
        startOfWeek.setTime(params.getStart());
        startOfWeek.getTime();
        startOfWeek.set(Calendar.DAY_OF_WEEK, startOfWeek.getFirstDayOfWeek());
        params.setChartRange(DateUtil.getYearRange(startOfWeek.getTime(), params.getUserTimeZone()));

        ReportResults results;
        try {
            results = changesetInfoCollator.performSearch(params);
            // The previous and next percentages cover the periods on either side of the start date
            // for the current mode, and only the full report page shows them.
            if (type.equals(RequestType.REPORT)) // only report page need this
            {
                SearchHandler.PreviousPercentage percentages =
                        searchHandler.getEitherSideLinesReviewed(repositoryName, params.getStart(), params.getMode(),
                                                                 new Path(params.getPath()), params.getUserTimeZone());
                results.setPrevPercent(percentages.getPrev());
                results.setNextPercent(percentages.getNext());
            }
        } catch (Exception e) {
            Logger.getLogger("fisheye.app").error("[REVIEW-COVERAGE] Exception whilst running changeset search for report generation ", e);
            throw new RuntimeException(e);
        }

        setupOutgoingParams(results, params, context);
        // This runs after setupOutgoingParams, but the context holds the same results object, so
        // the indexing flag set here still reaches the template.
        checkIndexingStatus(params, results);
        if (type.equals(RequestType.FRAME)) {
            renderContent(context, response);
        } else {
            renderReport(context, response);
        }
    }

    /**
     * The indexer status is read inside a privileged action run for the plugin, rather than as the
     * requesting user. Either a full or an incremental indexing run marks the results as indexing.
     */
    private void checkIndexingStatus(final CoverageReportParams params, final ReportResults results) {
        impersonator.doPrivilegedAction(pluginId, new Operation<Void, RuntimeException>() {
            @Override
            public Void perform() {
                RepositoryIndexingStatus indexingStatus = adminService.getIndexer(params.getRepname()).getIndexingStatus();
                if (indexingStatus.isFullIndexingInProgress() || indexingStatus.isIncrementalIndexingInProgress()) {
                    results.setIndexing(true);
                }
                return null;
            }
        });
    }

    /**
     * Logs the message, then throws, so it never returns to its caller.
     */
    private void sendError(String message)
    {
        Logger.getLogger("fisheye.app").warn("[REVIEW-COVERAGE] Error encountered whilst producing a Review Coverage Report : " + message);
        throw new RuntimeException(message);
    }

    /**
     * The offset is the day difference between today and the start date, both taken in the user's
     * time zone and computed by DateUtil. It is stored on params before params is placed in the
     * context.
     */
    private void setupOutgoingParams(ReportResults results, CoverageReportParams params, Map<String, Object> context)
    {
        context.put(UTIL, new StringUtil());

        Calendar today = Calendar.getInstance(params.getUserTimeZone());
        Calendar startCal = Calendar.getInstance(params.getUserTimeZone());
        startCal.setTime(params.getStart());

        params.setOffset(DateUtil.computeStringDayDifference(today, startCal));
        context.put("params", params);
        context.put("results", results);
        context.put("urlEsc", new FishEyeURLEncoder());
    }

    /**
     * The text after the servlet segment and its following slash is split at its first slash. For
     * example, ".../review-coverage/myrepo/src/main" gives repository "myrepo" and path
     * "/src/main". For ".../review-coverage/changeset-content/myrepo", the type is FRAME, the
     * repository is "myrepo" and the path is "/".
     */
    private RequestType extractRepAndPath(CoverageReportParams params, HttpServletRequest request)
    {
        StringBuffer url = request.getRequestURL();
        boolean loadingContent = url.toString().contains("changeset-content");

        RequestType type = RequestType.REPORT;
        String fQPath;
        if (loadingContent) {
            type = RequestType.FRAME;
            fQPath = url.substring(url.indexOf("review-coverage/changeset-content") +
                    "review-coverage/changeset-content".length() +
                    1);
        } else
            fQPath = url.substring(url.indexOf(NAME) + NAME.length() + 1);

        int firstSlash = fQPath.indexOf("/");
        if (firstSlash == -1) {
            params.setRepname(fQPath);
            params.setPath("/");
        } else {
            params.setRepname(fQPath.substring(0, firstSlash));
            params.setPath(fQPath.substring(firstSlash));
        }

        return type;
    }

    /**
     * The mode is matched case-insensitively, so "week" becomes WEEK. An unknown value is ignored
     * and the existing mode is kept. Without a dayTime parameter, the start is the beginning of
     * the current period for that mode. Otherwise the date-picker value is parsed and moved to the
     * start of that day. A missing display parameter leaves the filter flags unchanged.
     */
    private void parseRequestParams(CoverageReportParams params, HttpServletRequest request) {
        if (request.getParameter(MODE) != null)
            try {
                params.setMode(ReviewCoverageServlet.Mode.valueOf(request.getParameter(MODE).toUpperCase(Locale.US)));
            } catch (IllegalArgumentException ignored) {
            }

        params.setSort(request.getParameter(SORT));
        params.setDir(request.getParameter(DIRECTION));

        Date start;
        if (request.getParameter(DAYTIME) == null) {
            start = DateUtil.getStartWRTMode(params.getMode(), params.getUserTimeZone());
        } else {
            String date = request.getParameter(DAYTIME);
            start = DateUtil.fromDatePickerFormat(date, params.getUserTimeZone());
            start = DateUtil.getStartOfDay(start, params.getUserTimeZone());
        }
        params.setStart(start);

        String display = request.getParameter(DISPLAY);
        if (display != null) {
            params.setShowInReview(display.contains(ReviewCoverageServlet.Filter.IN_REVIEW.toString()));
            params.setShowReviewed(display.contains(ReviewCoverageServlet.Filter.REVIEWED.toString()));
            params.setShowUnreviewed(display.contains(ReviewCoverageServlet.Filter.UNREVIEWED.toString()));
        }
    }

    /**
     * Names of the query parameters read from the request.
     */
    private static final String DAYTIME = "dayTime";
    private static final String MODE = "mode";
    private static final String SORT = "currentSort";
    private static final String DIRECTION = "dir";
    private static final String COMMITTER = "committerFilter";
    private static final String DISPLAY = "display";
    private static final String UTIL = "util";

    /**
     * Convenience method for rendering a velocity template.
     *
     * @param context  The context hashmap for the Velocity template
     * @param response Used to access the response's PrintWriter
     * @throws java.io.IOException Declared for the response handling
     */
    private void renderReport(Map<String, Object> context, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/html");
        try {
            velocityHelper.renderVelocityTemplate(getClass().getResourceAsStream("/templates/report.vm"), context,
                                                  response.getWriter());
        } catch (Exception e) {
            sendError(e.getMessage());
        }
    }

    /**
     * Unlike renderReport, which opens the template as a classpath stream, this passes the
     * template path to the helper. Rendering errors are rethrown through sendError.
     */
    private void renderContent(Map<String, Object> context, HttpServletResponse response) throws IOException
    {
        response.setContentType("text/html");
        try {
            velocityHelper.renderVelocityTemplate("/templates/frame_content.vm", context, response.getWriter());
        } catch (Exception e) {
            sendError(e.getMessage());
        }
    }

    public static final String WEB_ITEM_KEY = "review-coverage-report-tab";
    public static final String SERVLET_KEY = "review-coverage-servlet";
    public static final String PLUGIN_KEY = "com.atlassian.crucible.plugins.review-coverage-report";

    @Override
    public void setPluginId(PluginId pluginId)
    {
        this.pluginId = pluginId;
    }
}
