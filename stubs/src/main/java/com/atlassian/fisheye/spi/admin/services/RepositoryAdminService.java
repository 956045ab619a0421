// Stands in for the FishEye/Crucible host API: each repository's indexer, with its state from the host data file.
package com.atlassian.fisheye.spi.admin.services;

import com.atlassian.crucible.spi.services.RepositoryService;
import com.atlassian.fisheye.spi.admin.data.RepositoryIndexingStatus;
import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import host.HostData;

public class RepositoryAdminService
{
    public interface Indexer
    {
        RepositoryIndexingStatus getIndexingStatus();
    }

    private final RepositoryService repositoryService;

    public RepositoryAdminService(HostData data)
    {
        this.repositoryService = new RepositoryService(data);
    }

    public Indexer getIndexer(String repository)
    {
        RepositoryDataFE data = repositoryService.getRepository(repository);
        return () -> new RepositoryIndexingStatus(data.fullIndexing, data.incrementalIndexing);
    }
}
