// Stands in for the FishEye/Crucible host API: whether a repository is being indexed.
package com.atlassian.fisheye.spi.admin.data;

public class RepositoryIndexingStatus
{
    private final boolean fullIndexing;
    private final boolean incrementalIndexing;

    public RepositoryIndexingStatus(boolean fullIndexing, boolean incrementalIndexing)
    {
        this.fullIndexing = fullIndexing;
        this.incrementalIndexing = incrementalIndexing;
    }

    public boolean isFullIndexingInProgress()
    {
        return fullIndexing;
    }

    public boolean isIncrementalIndexingInProgress()
    {
        return incrementalIndexing;
    }
}
