/*
 * Holds one issue type's name and its field list; DMExternalIssueInfo matches on the name and
 * hands out the list as the required fields, or searches it by field id.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueIssueTypeInfo;
import com.welvitro.convert.Convert;

import java.util.List;

/**
 * Cached information about an issue type in a remote issue tracking system.
 */
public class DMExternalIssueIssueTypeInfo implements IExternalIssueIssueTypeInfo {

    @Convert
    List<IExternalIssueFieldInfo> fields;

    @Convert
    String name;

    public DMExternalIssueIssueTypeInfo() {
    }

    /**
     * Keeps the given list itself rather than a copy, and getFields returns that same list.
     */
    public DMExternalIssueIssueTypeInfo(List<IExternalIssueFieldInfo> fields, String name) {
        this.fields = fields;
        this.name = name;
    }

    @Override
    public List<IExternalIssueFieldInfo> getFields() {
        return fields;
    }

    @Override
    public String getName() {
        return name;
    }
}
