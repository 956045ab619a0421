/*
 * Pages through the revision search for a report's period. fromParams fixes the repository, path
 * and range. Each run then fetches the next BATCH_SIZE rows and moves the offset on, until
 * isFinished turns true. run and isFinished share the offset and finished state, so one job walks
 * one search from its start.
 */
package com.atlassian.fisheye.reports.storage;

import com.atlassian.fisheye.reports.CoverageReportParams;
import com.atlassian.fisheye.reports.data.Path;
import com.atlassian.fisheye.reports.util.AnnihilatingResultsIterator;
import com.atlassian.fisheye.spi.services.TabularQueryResultData;

import java.util.Date;

/**
 * Searches the revisions under a path in a report's period, one batch a run.
 */
public class UnderPathSearchJob
{
    private static final int BATCH_SIZE = 1000;

    private final SearchHandler searchHandler;
    private String repname;
    private Path path;
    private Date start;
    private Date end;
    private int offset = 0;
    private boolean finished = false;

    public UnderPathSearchJob(SearchHandler searchHandler)
    {
        this.searchHandler = searchHandler;
    }

    /**
     * Must be called before run, because until then the fields are null. The end comes through
     * getEnd, so a params object that overrides getEnd decides it.
     */
    public void fromParams(CoverageReportParams params)
    {
        repname = params.getRepname();
        path = new Path(params.getPath());
        start = params.getStart();
        end = params.getEnd();
    }

    /**
     * The next batch; once a batch comes back short, the job is finished.
     */
    public AnnihilatingResultsIterator run()
    {
        TabularQueryResultData batch = searchHandler.searchRevisions(repname, path, start, end, offset, BATCH_SIZE);
        offset += BATCH_SIZE;
        // A full last batch leaves finished false. For example, with exactly 2000 rows the third
        // run returns an empty batch, and only then is the job finished.
        finished = batch.getRows().size() < BATCH_SIZE;
        return new AnnihilatingResultsIterator(batch);
    }

    public boolean isFinished()
    {
        return finished;
    }
}
