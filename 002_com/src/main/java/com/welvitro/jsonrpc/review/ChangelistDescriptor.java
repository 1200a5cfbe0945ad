/*
 * Changelist description carried by AddFilesRequest: the inherited commit info, ScmToken and
 * changelist id, plus its VersionDescriptor list, the created version, SCM connection parameter
 * strings and a zip name. The changelist id accessors repeat HasChangelistId's signatures exactly,
 * so implementations see no difference from the inherited pair.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface ChangelistDescriptor extends BaseChangelist {
    @Override
    public Integer getChangelistId();
    @Override
    public void setChangelistId(Integer changelistId);

    public List<VersionDescriptor> getVersions();
    public void setVersions(List<VersionDescriptor> versions);

    public BaseVersionDescriptor getVersionCreated();
    public void setVersionCreated(BaseVersionDescriptor versionCreated);

    public List<String> getScmConnectionParameters();
    public void setScmConnectionParameters(List<String> scmConnectionParameters);

    public String getZipName();
    public void setZipName(String zipName);
}
