/*
 * Changelist base that combines commit info and a changelist id with an ScmToken;
 * ChangelistDescriptor and ReviewChangelist extend it.
 */
package com.welvitro.jsonrpc.review;

public interface BaseChangelist extends HasCommitInfo, HasChangelistId {
    public ScmToken getScmToken();
    public void setScmToken(ScmToken scmToken);
}
