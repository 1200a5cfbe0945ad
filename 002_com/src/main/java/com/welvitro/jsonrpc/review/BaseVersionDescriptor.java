/*
 * Describes one file version: inherited commit info, SCM version name and path, local path,
 * Action, Source, an MD5 string, a version id and a changelist commit id.
 * PreviousVersionDescriptor extends it without adding members, and ChangelistDescriptor uses it
 * for its created version.
 */
package com.welvitro.jsonrpc.review;

public interface BaseVersionDescriptor extends HasCommitInfo {
    public String getScmVersionName();
    public void setScmVersionName(String scmVersionName);

    public String getScmPath();
    public void setScmPath(String scmPath);

    public String getLocalPath();
    public void setLocalPath(String localPath);

    public Action getAction();
    public void setAction(Action action);

    public Source getSource();
    public void setSource(Source source);

    public String getMd5();
    public void setMd5(String md5);

    public Integer getVersionId();
    public void setVersionId(Integer versionId);

    public Integer getChangelistCommitId();
    public void setChangelistCommitId(Integer changelistCommitId);
}
