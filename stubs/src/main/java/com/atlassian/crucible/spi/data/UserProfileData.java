// Stands in for the FishEye/Crucible host API: a user's profile.
package com.atlassian.crucible.spi.data;

import java.util.TimeZone;

public class UserProfileData
{
    private final TimeZone timeZone;

    public UserProfileData(TimeZone timeZone)
    {
        this.timeZone = timeZone;
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }
}
