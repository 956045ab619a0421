/*
 * get keys a HashMap by repository and committer and calls UserService only on a miss, storing
 * whatever it settles on, so a pair with no mapping is not asked about again; entries are never
 * removed.
 */
package com.atlassian.fisheye.reports.util;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.services.ServerException;
import com.atlassian.crucible.spi.services.UserService;

import java.util.HashMap;
import java.util.Map;

/**
 * The users that committer names map to, looked up once a committer and repository.
 */
public class UserDataCache
{
    private final UserService userService;
    private final Map<String, UserData> users = new HashMap<String, UserData>();

    public UserDataCache(UserService userService)
    {
        this.userService = userService;
    }

    /**
     * The mapped user, or a user named after the committer when none is mapped.
     */
    public UserData get(String committer, String repname) throws ServerException
    {
        // Committer alice in repository main gives the key main/alice.
        String key = repname + "/" + committer;
        UserData user = users.get(key);
        if (user == null)
        {
            // A ServerException leaves the map untouched, so the next call for the pair asks
            // again.
            user = userService.getMappedUser(repname, committer);
            if (user == null)
            {
                user = new UserData(committer, committer);
            }
            users.put(key, user);
        }
        return user;
    }
}
