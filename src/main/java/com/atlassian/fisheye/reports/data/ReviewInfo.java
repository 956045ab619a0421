/*
 * A fixed record of a review's id, name, state text and counts. It does not override equals, so a
 * set of these tells reviews apart by instance.
 */
package com.atlassian.fisheye.reports.data;

import com.atlassian.crucible.spi.data.ReviewData;

/**
 * What the report needs of one review. A review is completed once it is Closed.
 */
public class ReviewInfo
{
    private final String id;
    private final String name;
    private final String state;
    private final int defects;
    private final int comments;

    public ReviewInfo(String id, String name, String state, int defects, int comments)
    {
        this.id = id;
        this.name = name;
        this.state = state;
        this.defects = defects;
        this.comments = comments;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getState()
    {
        return state;
    }

    public int getDefects()
    {
        return defects;
    }

    public int getComments()
    {
        return comments;
    }

    public boolean isCompleted()
    {
        // The state is compared as text, so it must be held in the form that ReviewData.State's
        // toString gives; any other text, or null, is not completed.
        return ReviewData.State.Closed.toString().equals(state);
    }
}
