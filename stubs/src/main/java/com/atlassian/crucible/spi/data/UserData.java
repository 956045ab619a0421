// Stands in for the FishEye/Crucible host API: a user.
package com.atlassian.crucible.spi.data;

public class UserData
{
    private String userName;
    private String displayName;

    public UserData(String userName, String displayName)
    {
        this.userName = userName;
        this.displayName = displayName;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getDisplayName()
    {
        return displayName;
    }
}
