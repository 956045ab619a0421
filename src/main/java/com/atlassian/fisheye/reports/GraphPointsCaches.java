/*
 * Keeps weekly chart percentages in ConcurrentHashMap-backed collections so they are not computed
 * twice. A point is stored under the chart type followed by a week key. Weeks without data go in a
 * separate set keyed without the type, so one empty week answers for all three chart types.
 */
package com.atlassian.fisheye.reports;

import com.atlassian.fisheye.reports.data.Path;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Weekly chart percentages already computed, for each chart type, path, repository and user, and
 * the weeks found to have no changes.
 */
public class GraphPointsCaches
{
    public enum Type
    {
        LINES, REVISIONS, CHANGESETS
    }

    private final Map<String, Integer> points = new ConcurrentHashMap<String, Integer>();
    private final Set<String> weeksWithoutData = ConcurrentHashMap.newKeySet();

    public Integer getGraphPoint(Type type, Path path, long weekMillis, String repname, String user)
    {
        return points.get(type + weekKey(path, weekMillis, repname, user));
    }

    /**
     * A null percentage marks the week as having no data.
     */
    public void addGraphPoint(Type type, Path path, String repname, long weekMillis, String user, Integer percentage)
    {
        if (percentage == null)
        {
            weeksWithoutData.add(weekKey(path, weekMillis, repname, user));
        }
        else
        {
            points.put(type + weekKey(path, weekMillis, repname, user), percentage);
        }
    }

    public boolean noDataForWeek(Path path, long weekMillis, String repname, String user)
    {
        return weeksWithoutData.contains(weekKey(path, weekMillis, repname, user));
    }

    private static String weekKey(Path path, long weekMillis, String repname, String user)
    {
        // For example, repository r, path /src, week 0 and user u give the key |r|/src|0|u, and a
        // LINES point is stored under LINES|r|/src|0|u. A null user or repository becomes the text
        // null.
        return "|" + repname + "|" + path + "|" + weekMillis + "|" + user;
    }
}
