// Stands in for the FishEye/Crucible host API: a repository with its revisions, read from the host data file.
package com.atlassian.fisheye.spi.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RepositoryDataFE
{
    public enum RepositoryState { RUNNING, STOPPED }

    public String name;
    public String displayName;
    public boolean enabled;
    public RepositoryState state;
    public boolean fullIndexing;
    public boolean incrementalIndexing;
    /** One map a file revision: csid, author, date, comment, path, revision, linesAdded, linesRemoved, reviews. */
    public List<Map<String, Object>> revisions = new ArrayList<Map<String, Object>>();

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public RepositoryState getState()
    {
        return state;
    }
}
