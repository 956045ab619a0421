package com.atlassian.fisheye.reports;

import com.atlassian.fisheye.reports.data.ReviewInfo;

/**
 * Looks up the reviews that the report's revisions belong to.
 */
public interface ReviewInfoCollator
{
    /**
     * @return the review, or null when the host does not know it
     */
    ReviewInfo getReviewInfo(String reviewId, ReportResults results);
}
