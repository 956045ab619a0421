// Stands in for the FishEye/Crucible host API: user profiles and committer mappings, from the host data file.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.data.UserProfileData;
import host.HostData;

import java.util.TimeZone;

public class UserService
{
    private final HostData data;

    public UserService(HostData data)
    {
        this.data = data;
    }

    public UserProfileData getUserProfile(String userName) throws ServerException
    {
        HostData.User user = data.user(userName);
        if (user == null)
            throw new ServerException("No such user: " + userName);
        return new UserProfileData(TimeZone.getTimeZone(user.timeZone));
    }

    /** The user that the committer name maps to in the repository, or null. */
    public UserData getMappedUser(String repository, String committer) throws ServerException
    {
        return data.users.stream().filter(u -> committer.equals(u.committers.get(repository)))
                .map(HostData.User::toUserData).findFirst().orElse(null);
    }
}
