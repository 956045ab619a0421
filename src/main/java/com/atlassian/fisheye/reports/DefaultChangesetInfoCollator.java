/*
 * Builds the ReportResults of a coverage report by streaming file-revision rows from an
 * UnderPathSearchJob. Consecutive rows with the same csid are grouped into one ChangesetInfo while
 * the code tallies revision and line pies, per-committer line counts and the reviews found.
 * performSearch runs the job batch by batch until it finishes, passing the open changeset through
 * collate so a changeset split across batches stays one object. After the loop it ranks
 * committers, flushes the last changeset, records the review count and sorts the changesets. Rows
 * of one changeset have to arrive together, since a different csid closes the current changeset at
 * once.
 */
package com.atlassian.fisheye.reports;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.crucible.spi.services.ServerException;
import com.atlassian.crucible.spi.services.UserService;
import com.atlassian.fisheye.reports.data.ChangesetInfo;
import com.atlassian.fisheye.reports.data.CommitterInfo;
import com.atlassian.fisheye.reports.data.Path;
import com.atlassian.fisheye.reports.data.ReviewInfo;
import com.atlassian.fisheye.reports.data.ReviewInfos;
import com.atlassian.fisheye.reports.data.Sort;
import com.atlassian.fisheye.reports.storage.Column;
import com.atlassian.fisheye.reports.storage.SearchHandler;
import com.atlassian.fisheye.reports.storage.UnderPathSearchJob;
import com.atlassian.fisheye.reports.util.AnnihilatingResultsIterator;
import com.atlassian.fisheye.reports.util.UserDataCache;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class DefaultChangesetInfoCollator implements ChangesetInfoCollator
{
    private final SearchHandler searchHandler;
    private final ReviewService reviewService;
    private final UserService userService;

    /**
     * Key used to read the review id from each map in the reviews column.
     */
    private static final String REVIEW_ID_KEY = "id";

    @Autowired
    public DefaultChangesetInfoCollator(final SearchHandler searchHandler,
                                        final ReviewService reviewService,
                                        final UserService userService)
    {
        this.searchHandler = searchHandler;
        this.reviewService = reviewService;
        this.userService = userService;
    }

    @Override
    public ReportResults performSearch(final CoverageReportParams params) throws Exception
    {
        // Both caches are created per search, so user and review lookups are shared across all
        // batches of one call but not between calls.
        final UserDataCache userCache = new UserDataCache(userService);
        final ReviewInfoCollator reviewInfoCollator = new DefaultReviewInfoCollator(reviewService);
        final ReportResults results = new ReportResults();

        Map<String, Integer> committerReviewed = new HashMap<String, Integer>();   // aggregate this information as
        Map<String, Integer> committerUnreviewed = new HashMap<String, Integer>(); // changesets and files are found
        Set<String> committerNames = new HashSet<String>();                         // committers seen in the results
        // Gathers every kept review (not Draft, not Dead) from all rows; its size becomes the
        // report's review count.
        ReviewInfos allReviews = new ReviewInfos();

        // The changeset still being filled; it is handed to and returned from each collate call so
        // rows continuing it in the next batch append to it.
        ChangesetInfo current = null;
        // Performing main loop using custom iteration
        final UnderPathSearchJob job = new UnderPathSearchJob(searchHandler);
        job.fromParams(params);
        while(!job.isFinished())
        {
            AnnihilatingResultsIterator resultsIterator = job.run();

            // A batch that yields no iterator is skipped, and the loop keeps going until the job
            // reports it is finished.
            if (resultsIterator != null)
            {
                current = collate(resultsIterator, params, results,
                        committerReviewed, committerUnreviewed, committerNames,
                        allReviews, current, reviewInfoCollator, userCache);
            }
        }

        // rankCommitters reads its first sorted entry, so it runs only when at least one row was
        // seen.
        if (committerNames.size() > 0)
        {
            rankCommitters(committerReviewed, committerUnreviewed, committerNames, results, params.getRepname());
        }

        // collate only flushes a changeset when a new csid appears, so the final one is added
        // here; it is null and ignored when no rows came back.
        addChangeset(current, params, results);

        results.setNumReviews(allReviews.getSize());
        // Sorting comes after the last changeset is added so it is included in the order.
        Collections.sort(results.getChangesets(), Sort.getSort(params.getSort(),params.getDir()));

        return results;
    }


    private ChangesetInfo collate(final AnnihilatingResultsIterator data, final CoverageReportParams params,
            final ReportResults results, final Map<String, Integer> committerReviewed,
            final Map<String, Integer> committerUnreviewed, final Set<String> committerNames,
            final ReviewInfos allReviews, ChangesetInfo current,
            final ReviewInfoCollator reviewInfoCollator, final UserDataCache userCache)
            throws Exception
    {
        String prevChangeset = "";
        // Seeding with the carried changeset's id lets the first row of a new batch continue that
        // changeset instead of starting a duplicate.
        if (current != null)
        {
            prevChangeset = current.getId();
        }

        while(data.hasNext())
        {
            data.next();

            final List<LinkedHashMap> reviewList = (List<LinkedHashMap>) data.peekAt(Column.reviews);
            final String  committer = (String) data.peekAt(Column.author);
            final String currentChangeset = (String) data.peekAt(Column.csid);
            // A new csid closes the previous changeset (a no-op for null) and opens one with the
            // committer's cached user data and the row date converted from Instant.
            if (!currentChangeset.equals(prevChangeset))
            {
                addChangeset(current, params, results);
                final Date date = new Date(((Instant) data.peekAt(Column.date)).toEpochMilli());
                current = new ChangesetInfo(userCache.get(committer, params.getRepname()), currentChangeset, date,
                        (String) data.peekAt(Column.comment), new Path(params.getPath()));
            }

            // Each row's weight is lines added plus removed, so 10 added and 4 removed gives 14;
            // the code pie and committer totals use this weight, while the revision pie counts one
            // per row.
            final int linesChanged = ((Integer) data.peekAt(Column.linesAdded)) + ((Integer)data.peekAt(Column.linesRemoved));
            final ReviewInfos reviewIds = new ReviewInfos(); //List of review this particular file belongs to
            for (LinkedHashMap review : reviewList)
            {
                final ReviewInfo reviewData = reviewInfoCollator.getReviewInfo((String) review.get(REVIEW_ID_KEY), results);
                // Reviews the collator cannot resolve and Draft or Dead reviews are dropped, so a
                // file that is only in such reviews counts as unreviewed.
                if (reviewData != null && !reviewData.getState().equals(ReviewData.State.Draft.toString()) && !reviewData.getState().equals(ReviewData.State.Dead.toString()))
                {
                    reviewIds.add(reviewData);
                }
            }

            if (reviewIds.hasReviews())
            {
                //This particular file is participating in a reviewData. The reviewData state will determine what charts we increment
                if (reviewIds.hasCompletedReview())
                {
                    results.getRevisionPie().incrementReviewed();
                    results.getCodePie().increaseReviewedBy(linesChanged);
                }
                else
                {
                    results.getRevisionPie().incrementInReview();
                    results.getCodePie().increaseInReviewBy(linesChanged);
                }

                allReviews.addAll(reviewIds);

                // Per-committer totals are in changed lines, not revisions; in-review and reviewed
                // lines both go to the reviewed total.
                Integer amountReviewed = committerReviewed.get(committer);
                committerReviewed.put(committer, (amountReviewed == null) ? linesChanged : amountReviewed + linesChanged);
            }
            else
            {
                Integer amountUnreviewed = committerUnreviewed.get(committer);
                committerUnreviewed.put(committer, (amountUnreviewed == null) ? linesChanged : amountUnreviewed + linesChanged);
                results.getRevisionPie().incrementUnReviewed();
                results.getCodePie().increaseUnReviewedBy(linesChanged);
            }

            // The revision is recorded with its kept reviews even when there are none, so the
            // changeset's percentages cover every file.
            current.addRevision(new Path((String) data.peekAt(Column.path)), reviewIds,
                    (String) data.peekAt(Column.revision),
                    (Integer) data.peekAt(Column.linesAdded),
                    (Integer)data.peekAt(Column.linesRemoved));
            // Every committer is recorded whatever the review state, so rankCommitters sees each
            // one.
            committerNames.add(committer);
            prevChangeset = currentChangeset;
        }
        return current;
    }

    /**
     * Computes each committer's percent of reviewed lines, sorts the CommitterInfo entries by
     * their natural order, gives ranks where ties share a rank, and sets the report totals. For
     * example, 30 reviewed and 10 unreviewed lines give 30 / 40 * 100 = 75.
     */
    private void rankCommitters(final Map<String, Integer> committerReviewed, final Map<String, Integer> committerUnreviewed,
            final Set<String> potentialCandidates, final ReportResults results, final String repName) throws ServerException
    {
        final UserDataCache userCache = new UserDataCache(userService);
        List<CommitterInfo> ratios = new ArrayList<CommitterInfo>();
        for (String committer : potentialCandidates)
        {
            Integer amount = committerReviewed.get(committer);
            int numReviewed = (amount == null) ? 0 : amount;
            amount = committerUnreviewed.get(committer);
            int numUnreviewed = (amount == null) ? 0 : amount;

            // When a committer has 0 lines on both sides this is 0/0, which is NaN in float, and
            // Math.round(NaN) gives 0.
            float currentRatio = (numReviewed / (1.0f * (numReviewed + numUnreviewed))) * 100;
            ratios.add(new CommitterInfo(Math.round(currentRatio), numUnreviewed, numReviewed, userCache.get(committer, repName)));
        }

        Collections.sort(ratios);

        int totalReviewed = 0;
        int totalUnreviewed = 0;
        int rank = 1;
        // Starting from the first entry makes the first iteration compare equal, which sets row to
        // 1 and keeps rank at 1.
        CommitterInfo last = ratios.get(0);
        int row = 0;
        for (CommitterInfo c : ratios)
        {

            // Entries tie only when unreviewed, reviewed and ratio all match. A differing entry
            // moves rank forward by the size of the previous tie group. For ratios 75, 75 with
            // equal counts, then 50, the ranks are 1, 1, 3: row reaches 2 on the second entry, and
            // the third gets 1 + 2.
            if ((c.getUnreviewed() != last.getUnreviewed()) ||
                (c.getReviewed() != last.getReviewed()) ||
                 c.getRatio() != last.getRatio())
            {
                rank += row;
                row = 1;
            } else {
                row++;
            }

            totalReviewed += c.getReviewed();
            totalUnreviewed += c.getUnreviewed();
            c.setRank(rank);
            results.getCommitters().add(c);
            last = c;
        }

        // The overall ratio uses summed lines, not an average of committer ratios, and a zero
        // total rounds to 0 through NaN as above.
        float totalRatio = (totalReviewed / (1.0f * (totalReviewed + totalUnreviewed))) * 100;
        results.setTotal(totalUnreviewed + totalReviewed);
        results.setTotalRatio(Math.round(totalRatio));
        results.setTotalReviewed(totalReviewed);

    }

    /**
     * Every changeset counts toward numResults and toward the changeset pie, defect and comment
     * totals, but only one passing both filters enters the listed changesets and
     * numFilteredResults. The pie puts a changeset in unreviewed if any part is unreviewed, else
     * in review if any part is in review, else reviewed.
     */
    private void addChangeset(ChangesetInfo current, final CoverageReportParams params, final ReportResults results)
    {
        if (current != null)
        {
            results.increaseNumResults();
            if (fitsReviewedFilter(current, params) && fitsCommitterFilter(params.getCommitterFilter(), current))
            {
                results.addChangeset(current);
                results.increaseNumFilteredResults();
            }

            if (current.getPercentUnReviewed() > 0)
            {
                results.getChangesetPie().incrementUnReviewed();
            }
            else if (current.getPercentInReview() > 0)
            {
                results.getChangesetPie().incrementInReview();
            }
            else
            {
                results.getChangesetPie().incrementReviewed();
            }

            results.addDefects(current.getNumDefects());
            results.addComments(current.getNumComments());
        }
    }

    private boolean fitsCommitterFilter(final String committerFilter, final ChangesetInfo current)
    {
        // A null, empty or ALL_COMMITTERS filter matches all; otherwise the committer's user name
        // has to equal the filter, ignoring case.
        return committerFilter == null ||
                       committerFilter.length() == 0 ||
                       committerFilter.equals(CoverageReportParams.ALL_COMMITTERS) ||
                       current.getCommitter().getUserName().compareToIgnoreCase(committerFilter) == 0;
    }

    private boolean fitsReviewedFilter(final ChangesetInfo current, final CoverageReportParams params)
    {
        // A changeset passes when any of its states is shown; reviewed requires 100 percent, while
        // in review and unreviewed need only a share above zero. So one that is half reviewed and
        // half unreviewed shows only while showUnreviewed is on.
        return (current.getPercentInReview() > 0 && params.isShowInReview()) ||
               (current.getPercentReviewed() == 100 && params.isShowReviewed()) ||
               (current.getPercentUnReviewed() > 0 && params.isShowUnreviewed());
    }

}
