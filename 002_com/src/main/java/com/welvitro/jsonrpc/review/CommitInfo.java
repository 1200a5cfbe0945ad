package com.welvitro.jsonrpc.review;

import java.util.Date;

/**
 * Commit metadata: SCM id, author, comment, a Date, a local flag and a host GUID, attached to
 * other types through HasCommitInfo. The local flag is a boxed Boolean and can be null.
 */
public interface CommitInfo {
    public String getScmId();
    public void setScmId(String scmId);

    public String getAuthor();
    public void setAuthor(String author);

    public String getComment();
    public void setComment(String comment);

    public Date getDate();
    public void setDate(Date date);

    public Boolean isLocal();
    public void setLocal(Boolean local);

    public String getHostGuid();
    public void setHostGuid(String hostGuid);
}
