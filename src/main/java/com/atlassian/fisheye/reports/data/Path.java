/*
 * Normalizes the path text once, in the constructor, so that the same path prints the same way in
 * search queries and cache keys.
 */
package com.atlassian.fisheye.reports.data;

/**
 * A repository path with one leading slash and no trailing slash. Null or empty text gives the root, "/".
 */
public class Path
{
    private final String path;

    public Path(String path)
    {
        // For example, //src/main/ trims to src/main and becomes /src/main; slashes inside the
        // path are kept.
        String trimmed = path == null ? "" : path.replaceAll("^/+|/+$", "");
        this.path = "/" + trimmed;
    }

    public String getPath()
    {
        return path;
    }

    public boolean isRoot()
    {
        return path.equals("/");
    }

    @Override
    public String toString()
    {
        return path;
    }
}
