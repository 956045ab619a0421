/*
 * Looks reviews up by id through ReviewService and remembers each answer, a missing review
 * included, in a map held by the instance. getReviewInfo checks the map first and calls
 * fetchReviewInfo only on a miss. fetchReviewInfo reads the review and its comments and reduces
 * them to a ReviewInfo with defect and comment counts.
 */
package com.atlassian.fisheye.reports;

import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.fisheye.reports.data.ReviewInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches each review once, with its comments and defects counted. One instance serves one report.
 */
public class DefaultReviewInfoCollator implements ReviewInfoCollator
{
    private final ReviewService reviewService;
    /**
     * Keyed by review id; a null value means the review was not found.
     */
    private final Map<String, ReviewInfo> reviews = new HashMap<String, ReviewInfo>();

    public DefaultReviewInfoCollator(final ReviewService reviewService)
    {
        this.reviewService = reviewService;
    }

    @Override
    public ReviewInfo getReviewInfo(final String reviewId, final ReportResults results)
    {
        // An unknown review is remembered as null too, so it is asked for only once.
        if (!reviews.containsKey(reviewId))
        {
            reviews.put(reviewId, fetchReviewInfo(reviewId));
        }
        return reviews.get(reviewId);
    }

    private ReviewInfo fetchReviewInfo(final String reviewId)
    {
        final PermId<ReviewData> id = new PermId<ReviewData>(reviewId);
        try
        {
            final ReviewData review = reviewService.getReview(id, false);
            final List<CommentData> comments = reviewService.getComments(id);
            // A comment counts as a defect when isDefectRaised is true; for example, 5 comments
            // with 2 defects raised give defects 2 and comments 5.
            final int defects = (int) comments.stream().filter(CommentData::isDefectRaised).count();
            return new ReviewInfo(reviewId, review.getName(), review.getState().toString(), defects, comments.size());
        }
        catch (NotFoundException e)
        {
            return null;
        }
    }
}
