// Stands in for the FishEye/Crucible host API: a review, read from the host data file.
package com.atlassian.crucible.spi.data;

import java.util.ArrayList;
import java.util.List;

public class ReviewData
{
    public enum State { Draft, Approval, Review, Summarize, Closed, Dead, Rejected, Unknown }

    public String id;
    public String name;
    public State state;
    public List<CommentData> comments = new ArrayList<CommentData>();

    public String getName()
    {
        return name;
    }

    public State getState()
    {
        return state;
    }
}
