/*
 * Request holding the review id inherited from HasReviewId, a list of ChangelistDescriptor entries
 * and a zip name string.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface AddFilesRequest extends HasReviewId {
    public List<ChangelistDescriptor> getChangelists();
    public void setChangelists(List<ChangelistDescriptor> changelists);

    public String getZipName();
    public void setZipName(String zipName);
}
