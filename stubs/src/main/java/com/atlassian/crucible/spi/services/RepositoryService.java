// Stands in for the FishEye/Crucible host API: repository look-up, from the host data file.
package com.atlassian.crucible.spi.services;

import com.atlassian.fisheye.spi.data.RepositoryDataFE;
import host.HostData;

public class RepositoryService
{
    private final HostData data;

    public RepositoryService(HostData data)
    {
        this.data = data;
    }

    public RepositoryDataFE getRepository(String name)
    {
        RepositoryDataFE repository = data.repository(name);
        if (repository == null)
            throw new NotFoundException("No such repository: " + name);
        return repository;
    }
}
