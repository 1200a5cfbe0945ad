package com.welvitro.jsonrpc.review;

import java.util.List;

/**
 * Response holding a list of CommentInfo records rather than the richer CommentSummary.
 */
public interface ReviewCommentsResponse {

    public List<CommentInfo> getComments();
    public void setComments(List<CommentInfo> comments);
}
