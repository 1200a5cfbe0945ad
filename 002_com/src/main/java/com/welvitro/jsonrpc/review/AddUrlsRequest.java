/*
 * Request pairing the inherited review id with a list of URL strings and one comment string.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface AddUrlsRequest extends HasReviewId {
    public List<String> getUrls();
    public void setUrls(List<String> urls);

    public String getComment();
    public void setComment(String comment);
}
