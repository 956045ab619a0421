/*
 * A mutable accumulator that a search fills and the report then reads. The lists and pies are
 * created once and handed out by reference, so callers add to them through the getters. Counters
 * grow through increase and add methods, while the totals and percentages are set outright.
 */
package com.atlassian.fisheye.reports;

import com.atlassian.fisheye.reports.data.ChangesetInfo;
import com.atlassian.fisheye.reports.data.CommitterInfo;
import com.atlassian.fisheye.reports.data.PieData;

import java.util.ArrayList;
import java.util.List;

/**
 * What a report shows: the changesets that pass the filters, the ranked committers, the three pies
 * and the totals over all changesets of the period.
 */
public class ReportResults
{
    /**
     * getChangesets returns this list itself, so callers add to it and sort it in place.
     */
    private final List<ChangesetInfo> changesets = new ArrayList<ChangesetInfo>();
    /**
     * Filled through getCommitters, which returns this list itself; each entry keeps its own rank.
     */
    private final List<CommitterInfo> committers = new ArrayList<CommitterInfo>();
    /**
     * The three pies are final and are only changed through their own methods, so every
     * ReportResults starts them at zero.
     */
    private final PieData revisionPie = new PieData();
    private final PieData codePie = new PieData();
    private final PieData changesetPie = new PieData();
    /**
     * numResults and numFilteredResults only grow, by one for each increase call; neither has a
     * setter, so counting again needs a new ReportResults.
     */
    private int numResults;
    private int numFilteredResults;
    private int numReviews;
    private int total;
    private int totalRatio;
    private int totalReviewed;
    /**
     * defects and comments are running sums, so passing the same review's counts to addDefects or
     * addComments twice counts them twice.
     */
    private int defects;
    private int comments;
    // Null when the period has no data.
    private Integer prevPercent;
    /**
     * Null under the same rule as prevPercent.
     */
    private Integer nextPercent;
    private boolean indexing;

    public List<ChangesetInfo> getChangesets()
    {
        return changesets;
    }

    public void addChangeset(ChangesetInfo changeset)
    {
        changesets.add(changeset);
    }

    public List<CommitterInfo> getCommitters()
    {
        return committers;
    }

    public PieData getRevisionPie()
    {
        return revisionPie;
    }

    public PieData getCodePie()
    {
        return codePie;
    }

    public PieData getChangesetPie()
    {
        return changesetPie;
    }

    public int getNumResults()
    {
        return numResults;
    }

    public void increaseNumResults()
    {
        numResults++;
    }

    public int getNumFilteredResults()
    {
        return numFilteredResults;
    }

    public void increaseNumFilteredResults()
    {
        numFilteredResults++;
    }

    public int getNumReviews()
    {
        return numReviews;
    }

    public void setNumReviews(int numReviews)
    {
        this.numReviews = numReviews;
    }

    public int getTotal()
    {
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }

    public int getTotalRatio()
    {
        return totalRatio;
    }

    public void setTotalRatio(int totalRatio)
    {
        this.totalRatio = totalRatio;
    }

    public int getTotalReviewed()
    {
        return totalReviewed;
    }

    public void setTotalReviewed(int totalReviewed)
    {
        this.totalReviewed = totalReviewed;
    }

    public int getDefects()
    {
        return defects;
    }

    public void addDefects(int defects)
    {
        this.defects += defects;
    }

    public int getComments()
    {
        return comments;
    }

    public void addComments(int comments)
    {
        this.comments += comments;
    }

    public Integer getPrevPercent()
    {
        return prevPercent;
    }

    public void setPrevPercent(Integer prevPercent)
    {
        this.prevPercent = prevPercent;
    }

    public Integer getNextPercent()
    {
        return nextPercent;
    }

    public void setNextPercent(Integer nextPercent)
    {
        this.nextPercent = nextPercent;
    }

    public boolean isIndexing()
    {
        return indexing;
    }

    public void setIndexing(boolean indexing)
    {
        this.indexing = indexing;
    }
}
