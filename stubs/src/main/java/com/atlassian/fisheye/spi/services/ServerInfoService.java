// Stands in for the FishEye/Crucible host API: which products the server runs, from the host data file.
package com.atlassian.fisheye.spi.services;

import host.HostData;

public class ServerInfoService
{
    private final HostData data;

    public ServerInfoService(HostData data)
    {
        this.data = data;
    }

    public boolean isFishEye()
    {
        return data.fisheye;
    }

    public boolean isCrucible()
    {
        return data.crucible;
    }
}
