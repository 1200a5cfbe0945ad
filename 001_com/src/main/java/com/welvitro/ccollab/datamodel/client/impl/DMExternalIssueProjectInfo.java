/*
 * Holds one remote project's name and its issue types; DMExternalIssueInfo finds a project by this
 * name and then searches these types by name.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.IExternalIssueIssueTypeInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueProjectInfo;
import com.welvitro.convert.Convert;

import java.util.List;

/**
 * Cached information about a project in a remote issue tracking system.
 */
public class DMExternalIssueProjectInfo implements IExternalIssueProjectInfo {

    @Convert
    List<IExternalIssueIssueTypeInfo> issueTypes;

    @Convert
    String name;

    public DMExternalIssueProjectInfo() {
    }

    /**
     * Keeps the given list itself, not a copy, so the caller's later changes are seen through
     * getIssueTypes.
     */
    public DMExternalIssueProjectInfo(List<IExternalIssueIssueTypeInfo> issueTypes, String name) {
        this.issueTypes = issueTypes;
        this.name = name;
    }

    @Override
    public List<IExternalIssueIssueTypeInfo> getIssueTypes() {
        return issueTypes;
    }

    @Override
    public String getName() {
        return name;
    }
}
