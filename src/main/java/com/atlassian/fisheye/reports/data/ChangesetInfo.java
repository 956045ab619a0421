/*
 * Builds up one changeset as addRevision is called once for each file revision. Each call sorts
 * the revision as reviewed, in review or unreviewed according to its reviews. Percentages are
 * derived from the counts each time they are asked for. Defect and comment totals are summed over
 * the reviews gathered from all revisions.
 */
package com.atlassian.fisheye.reports.data;

import com.atlassian.crucible.spi.data.UserData;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One changeset of the report, built up from its file revisions. A revision counts as reviewed when
 * one of its reviews is completed, as in review when it has only open reviews, and otherwise as
 * unreviewed.
 */
public class ChangesetInfo
{
    private final UserData committer;
    private final String id;
    private final Date date;
    private final String comment;
    /**
     * The reviews of every revision together; a review that covers several files is held once,
     * because ReviewInfos is a set.
     */
    private final ReviewInfos reviews = new ReviewInfos();
    private int totalRevisions;
    private int reviewedRevisions;
    /**
     * The unreviewed count is not stored; it is total minus reviewed minus in review.
     */
    private int inReviewRevisions;
    private int linesAdded;
    private int linesRemoved;

    public ChangesetInfo(UserData committer, String csid, Date date, String comment, Path root)
    {
        this.committer = committer;
        this.id = csid;
        this.date = date;
        this.comment = comment;
    }

    public void addRevision(Path path, ReviewInfos reviewInfos, String revision, Integer added, Integer removed)
    {
        totalRevisions++;
        // A completed review takes precedence, so a revision with one Closed and one open review
        // counts as reviewed.
        if (reviewInfos.hasCompletedReview())
        {
            reviewedRevisions++;
        }
        else if (reviewInfos.hasReviews())
        {
            inReviewRevisions++;
        }
        reviews.addAll(reviewInfos);
        // added and removed are unboxed, so they must not be null.
        linesAdded += added;
        linesRemoved += removed;
    }

    public String getId()
    {
        return id;
    }

    public UserData getCommitter()
    {
        return committer;
    }

    public Date getDate()
    {
        return date;
    }

    public String getComment()
    {
        return comment;
    }

    public int getTotalRevisions()
    {
        return totalRevisions;
    }

    public int getLinesAdded()
    {
        return linesAdded;
    }

    public int getLinesRemoved()
    {
        return linesRemoved;
    }

    public int getPercentReviewed()
    {
        return percentOfRevisions(reviewedRevisions);
    }

    public int getPercentInReview()
    {
        return percentOfRevisions(inReviewRevisions);
    }

    public int getPercentUnReviewed()
    {
        return percentOfRevisions(totalRevisions - reviewedRevisions - inReviewRevisions);
    }

    /**
     * Rounded, but only all of the revisions give 100 and only none of them give 0, so the report's
     * "> 0" and "== 100" tests see every share.
     */
    private int percentOfRevisions(int revisions)
    {
        // For example, 1 of 300 revisions rounds to 0 and is raised to 1, and 299 of 300 rounds to
        // 100 and is lowered to 99. With no revisions at all, 0/0 is NaN, Math.round gives 0, and
        // every share is 0.
        int percent = Math.round(100f * revisions / totalRevisions);
        return revisions == 0 || revisions == totalRevisions ? percent : Math.max(1, Math.min(99, percent));
    }

    public int getNumDefects()
    {
        // Sums over the distinct review objects, so a review shared by several revisions adds its
        // defects once.
        return reviews.stream().mapToInt(ReviewInfo::getDefects).sum();
    }

    public int getNumComments()
    {
        return reviews.stream().mapToInt(ReviewInfo::getComments).sum();
    }

    public List<String> getReviewNames()
    {
        return reviews.stream().map(ReviewInfo::getId).collect(Collectors.toList());
    }
}
