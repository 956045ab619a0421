package com.atlassian.fisheye.reports.rest;

final class CoverageReportRestConstants
{
    // Translation keys for the error messages reported by the REST services
    public final static String NUMBER_FORMAT_ERROR = "gadget.crucible.review-coverage.error.num";
    /**
     * ChartDataService also returns this key for a repository the user may not access.
     */
    public final static String REPOSITORY_NOT_EXISTS = "gadget.crucible.review-coverage.error.phantomrep";
    public final static String DIRECTORY_NOT_EXISTS = "gadget.crucible.review-coverage.error.nosuchdir";
    /**
     * This is used only when the directory check itself is not permitted.
     */
    public final static String NO_PERMISSION_TO_ACCESS = "gadget.crucible.review-coverage.error.invisrep";
}
