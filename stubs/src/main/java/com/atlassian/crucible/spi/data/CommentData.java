// Stands in for the FishEye/Crucible host API: a review comment, read from the host data file.
package com.atlassian.crucible.spi.data;

public class CommentData
{
    public boolean defect;

    public boolean isDefectRaised()
    {
        return defect;
    }
}
