/*
 * A JAXB-serialized reply listing recent changesets with their review shares, plus a lines-of-code
 * pie. The nested ChangesetInfo is a flat set of values for the response and is not
 * data.ChangesetInfo; code that uses both needs the qualified names.
 */
package com.atlassian.fisheye.reports.rest.restData;

import com.atlassian.crucible.spi.data.UserData;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Recent changesets under a path, with the lines-of-code pie over all of them.
 */
@XmlRootElement
public class RecentChangesetData
{
    @XmlElement
    private List<ChangesetInfo> changesets;

    @XmlElement
    private LocPie locPie;

    public RecentChangesetData(List<ChangesetInfo> changesets, LocPie locPie)
    {
        this.changesets = changesets;
        this.locPie = locPie;
    }

    /**
     * Carries only the reviewed and in-review shares; the unreviewed share is not sent.
     */
    @XmlRootElement
    public static class ChangesetInfo
    {
        @XmlElement
        private String id;

        @XmlElement
        private UserData committer;

        @XmlElement
        private int percentReviewed;

        @XmlElement
        private int percentInReview;

        @XmlElement
        private String comment;

        @XmlElement
        private int totalRevisions;

        /**
         * A single line count, where data.ChangesetInfo keeps added and removed lines apart.
         */
        @XmlElement
        private int linesChanged;

        @XmlElement
        private List<String> reviewNames;

        /**
         * A java.util.Date, serialized in JAXB's default form for dates.
         */
        @XmlElement
        private Date date;

        public ChangesetInfo(String id, UserData committer, int percentReviewed, int percentInReview, String comment,
                int totalRevisions, int linesChanged, List<String> reviewNames, Date date)
        {
            this.id = id;
            this.committer = committer;
            this.percentReviewed = percentReviewed;
            this.percentInReview = percentInReview;
            this.comment = comment;
            this.totalRevisions = totalRevisions;
            this.linesChanged = linesChanged;
            this.reviewNames = reviewNames;
            this.date = date;
        }
    }

    /**
     * Reviewed, in-review and unreviewed lines, as counts and as percentages.
     */
    @XmlRootElement
    public static class LocPie
    {
        @XmlElement
        private int reviewed;

        @XmlElement
        private int inReview;

        @XmlElement
        private int unreviewed;

        @XmlElement
        private int reviewedPercent;

        @XmlElement
        private int inReviewPercent;

        @XmlElement
        private int unreviewedPercent;

        public LocPie(int reviewed, int inReview, int unreviewed, int reviewedPercent, int inReviewPercent,
                int unreviewedPercent)
        {
            this.reviewed = reviewed;
            this.inReview = inReview;
            this.unreviewed = unreviewed;
            this.reviewedPercent = reviewedPercent;
            this.inReviewPercent = inReviewPercent;
            this.unreviewedPercent = unreviewedPercent;
        }
    }
}
