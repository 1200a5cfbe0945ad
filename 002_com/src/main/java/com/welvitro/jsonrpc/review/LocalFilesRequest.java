package com.welvitro.jsonrpc.review;

/**
 * Request holding a review id and a host GUID string.
 */
public interface LocalFilesRequest extends HasReviewId {
    public String getHostGuid();
    public void setHostGuid(String hostGuid);
}
