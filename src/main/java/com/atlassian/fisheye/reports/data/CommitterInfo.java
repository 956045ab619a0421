/*
 * Holds one committer's figures, fixed at construction, and a rank that callers set after sorting.
 * compareTo uses the shared ORDER comparator.
 */
package com.atlassian.fisheye.reports.data;

import com.atlassian.crucible.spi.data.UserData;

import java.util.Comparator;

/**
 * One committer's reviewed and unreviewed lines. The order puts the best reviewed first: ratio high
 * to low, then reviewed lines high to low, then unreviewed lines low to high, then user name, so
 * committers with equal figures sit together for ranking.
 */
public class CommitterInfo implements Comparable<CommitterInfo>
{
    /**
     * Negating ratio and reviewed sorts them from high to low. For example, ratios 80 and 60
     * compare as -80 and -60, so 80 comes first. The last step needs a user with a non-null user
     * name.
     */
    private static final Comparator<CommitterInfo> ORDER =
            Comparator.comparingInt((CommitterInfo c) -> -c.ratio)
                    .thenComparingInt(c -> -c.reviewed)
                    .thenComparingInt(c -> c.unreviewed)
                    .thenComparing(c -> c.user.getUserName());

    private final int ratio;
    private final int unreviewed;
    private final int reviewed;
    private final UserData user;
    /**
     * Stays zero until setRank is called, and plays no part in the order.
     */
    private int rank;

    public CommitterInfo(int ratio, int unreviewed, int reviewed, UserData user)
    {
        this.ratio = ratio;
        this.unreviewed = unreviewed;
        this.reviewed = reviewed;
        this.user = user;
    }

    @Override
    public int compareTo(CommitterInfo other)
    {
        return ORDER.compare(this, other);
    }

    public int getRatio()
    {
        return ratio;
    }

    public int getUnreviewed()
    {
        return unreviewed;
    }

    public int getReviewed()
    {
        return reviewed;
    }

    public UserData getUser()
    {
        return user;
    }

    public int getRank()
    {
        return rank;
    }

    public void setRank(int rank)
    {
        this.rank = rank;
    }
}
