// Stands in for the FishEye/Crucible host API: the current and default users, from the host data file.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PluginId;
import com.atlassian.crucible.spi.data.UserData;
import host.HostData;

public class ImpersonationService
{
    private final HostData data;

    public ImpersonationService(HostData data)
    {
        this.data = data;
    }

    public UserData getCurrentUser(PluginId pluginId)
    {
        return userData(data.currentUser);
    }

    public UserData getDefaultUser(PluginId pluginId)
    {
        return userData(data.defaultUser);
    }

    private UserData userData(String userName)
    {
        HostData.User user = data.user(userName);
        return user == null ? null : user.toUserData();
    }

    public <T, E extends Throwable> T doPrivilegedAction(PluginId pluginId, Operation<T, E> operation) throws E
    {
        // Runs the operation as is, where the host raises its privileges first.
        return operation.perform();
    }
}
