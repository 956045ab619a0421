// Stands in for the FishEye/Crucible host API: repositories and their directories, from the host data file.
package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import host.HostData;

import java.util.List;

public class RepositoryService
{
    private final HostData data;

    public RepositoryService(HostData data)
    {
        this.data = data;
    }

    public RepositoryDataFE getRepositoryInfo(String name)
    {
        return data.repository(name);
    }

    /** True for the root and for every directory that holds a revised file, at any depth. */
    public boolean isDirectory(String repository, String path)
    {
        RepositoryDataFE repositoryData = data.repository(repository);
        return repositoryData != null && (HostData.isUnder(path, "")
                || repositoryData.revisions.stream().anyMatch(r -> HostData.isUnder(path, r.get("path"))));
    }

    public List<RepositoryDataFE> listRepositories()
    {
        return data.repositories;
    }
}
