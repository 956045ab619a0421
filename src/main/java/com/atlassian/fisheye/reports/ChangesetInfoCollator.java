/*
 * Runs a coverage report search, giving its changesets and totals.
 */
package com.atlassian.fisheye.reports;

/**
 * Gathers the changesets of a report and the figures over them.
 */
public interface ChangesetInfoCollator
{
    ReportResults performSearch(CoverageReportParams params) throws Exception;
}
