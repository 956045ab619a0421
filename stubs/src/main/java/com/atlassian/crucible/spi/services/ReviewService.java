// Stands in for the FishEye/Crucible host API: reviews and their comments, from the host data file.
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import host.HostData;

import java.util.List;

public class ReviewService
{
    private final HostData data;

    public ReviewService(HostData data)
    {
        this.data = data;
    }

    public ReviewData getReview(PermId<ReviewData> id, boolean details)
    {
        // details is ignored here; Crucible includes review details only when it is true.
        return data.reviews.stream().filter(r -> r.id.equals(id.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("No such review: " + id.getId()));
    }

    public List<CommentData> getComments(PermId<ReviewData> id)
    {
        return getReview(id, true).comments;
    }
}
