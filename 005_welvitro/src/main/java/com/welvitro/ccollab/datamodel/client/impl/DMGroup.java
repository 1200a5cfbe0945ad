/*
 * Holds a read-only snapshot of one group, copied from a GroupDescription at construction and
 * exposed through getters. Identity rests on the guid alone: equals and hashCode ignore title,
 * description and the review flag, so two snapshots of the same group taken at different times
 * compare equal.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMGroup implements IGroup {
    @Convert
    private final String guid;
    @Convert
    private final String title;
    @Convert
    private final String description;
    @Convert
    private final boolean associableWithReviews;

    /**
     * Copies the four values once, so later changes to the description are not seen here.
     * associableWithReviews inverts the reporting-only flag: a reporting-only group yields false
     * and any other group yields true.
     */
    public DMGroup(GroupDescription group) {
        guid                   = group.getGuid();
        title                  = group.getTitle();
        description            = group.getDescription();
        associableWithReviews  = !group.isReportingOnly();
    }

    /**
     * Leaves every field null or false, so a group built this way has no guid.
     */
    @SuppressWarnings("unused")
    protected DMGroup() {
        guid                   = null;
        title                  = null;
        description            = null;
        associableWithReviews  = false;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAssociableWithReviews() {
        return associableWithReviews;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof DMGroup) && guid.equals(((DMGroup)other).guid);
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(guid).toHashCode();
    }

    @Override
    public String toString() {
        return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
    }
}
