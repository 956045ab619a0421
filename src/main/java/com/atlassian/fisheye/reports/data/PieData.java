/*
 * Three counters that a report raises one at a time or by larger amounts such as line counts. The
 * total and the percentages are derived from the counters on each call.
 */
package com.atlassian.fisheye.reports.data;

/**
 * Reviewed, in-review and unreviewed counts of one pie chart, of revisions, lines or changesets.
 */
public class PieData
{
    private int reviewed;
    private int inReview;
    private int unreviewed;

    public void incrementReviewed()
    {
        reviewed++;
    }

    public void incrementInReview()
    {
        inReview++;
    }

    public void incrementUnReviewed()
    {
        unreviewed++;
    }

    /**
     * The amount is added as given, so a negative amount lowers the count.
     */
    public void increaseReviewedBy(int amount)
    {
        reviewed += amount;
    }

    public void increaseInReviewBy(int amount)
    {
        inReview += amount;
    }

    public void increaseUnReviewedBy(int amount)
    {
        unreviewed += amount;
    }

    public int getReviewed()
    {
        return reviewed;
    }

    public int getInReview()
    {
        return inReview;
    }

    public int getUnreviewed()
    {
        return unreviewed;
    }

    public int getTotal()
    {
        return reviewed + inReview + unreviewed;
    }

    public int getReviewedAsPercent()
    {
        return asPercent(reviewed);
    }

    public int getInReviewAsPercent()
    {
        return asPercent(inReview);
    }

    public int getUnreviewedAsPercent()
    {
        return asPercent(unreviewed);
    }

    // 0 for an empty pie.
    private int asPercent(int amount)
    {
        // Each share is rounded on its own, so the three shares can sum to 99 or 101: counts of 1,
        // 1 and 1 give 33 each, 99 in all.
        return getTotal() == 0 ? 0 : Math.round(100f * amount / getTotal());
    }
}
