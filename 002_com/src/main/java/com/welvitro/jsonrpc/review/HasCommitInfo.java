/*
 * Mixin attaching a CommitInfo; BaseChangelist and BaseVersionDescriptor extend it.
 */
package com.welvitro.jsonrpc.review;

public interface HasCommitInfo {
    public CommitInfo getCommitInfo();
    public void setCommitInfo(CommitInfo commitInfo);
}
