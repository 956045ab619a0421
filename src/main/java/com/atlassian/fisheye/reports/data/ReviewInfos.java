/*
 * An insertion-ordered set of reviews, with helpers for the coverage rules.
 */
package com.atlassian.fisheye.reports.data;

import java.util.LinkedHashSet;

/**
 * Distinct reviews. DefaultReviewInfoCollator hands out one ReviewInfo a review id per report, so
 * the set holds each review once.
 */
public class ReviewInfos extends LinkedHashSet<ReviewInfo>
{
    public int getSize()
    {
        return size();
    }

    public boolean hasReviews()
    {
        return !isEmpty();
    }

    public boolean hasCompletedReview()
    {
        // True when any member is Closed; an empty set gives false.
        return stream().anyMatch(ReviewInfo::isCompleted);
    }
}
