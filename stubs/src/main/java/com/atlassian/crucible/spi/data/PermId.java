// Stands in for the FishEye/Crucible host API: the permanent id of a review.
package com.atlassian.crucible.spi.data;

public class PermId<T>
{
    private final String id;

    public PermId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
