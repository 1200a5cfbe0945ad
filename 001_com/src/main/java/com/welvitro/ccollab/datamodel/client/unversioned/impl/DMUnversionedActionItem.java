/*
 * Adds review-level context to an action item: the review title, author text and flag, deadline,
 * phase, creation and last-activity dates, group title and a map of custom fields. All of these
 * are set once through the protected constructor, together with the superclass InitData. equals
 * and hashCode build on the superclass versions, so two items match only when the inherited state
 * matches and every added field matches too. toString likewise nests the superclass string before
 * the added fields.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.impl.DMActionItem;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedActionItem;
import com.welvitro.util.ToStringBuilder;

import java.util.Date;
import java.util.Map;

public class DMUnversionedActionItem extends DMActionItem implements IUnversionedActionItem
{
    private String reviewTitle;
    private String authorText;
    private Boolean authorCurrentUser;
    private Date deadline;
    private Phase phase;
    private Date creationDate;
    private Date lastActivityDate;
    private String groupTitle;
    /**
     * The map is stored and returned by reference. Any later change to the map passed in therefore
     * shows up in this item's equals, hashCode and toString.
     */
    private Map<String, String> customFieldMap;

    protected DMUnversionedActionItem(final DMActionItem.InitData superInitData, final String reviewTitle, final String authorText,
            final Boolean authorCurrentUser, final Date deadline, final Phase phase, final Date creationDate, final Date lastActivityDate,
            final String groupTitle, final Map<String, String> customFieldMap)
    {
        super(superInitData);

        this.reviewTitle = reviewTitle;
        this.authorText = authorText;
        this.authorCurrentUser = authorCurrentUser;
        this.deadline = deadline;
        this.phase = phase;
        this.creationDate = creationDate;
        this.lastActivityDate = lastActivityDate;
        this.groupTitle = groupTitle;
        this.customFieldMap = customFieldMap;
    }

    /**
     * Leaves every added field null. Because it is private, only code within this class can call
     * it.
     */
    @SuppressWarnings("unused")
    private DMUnversionedActionItem()
    {
    }

    @Override
    public String getReviewTitle()
    {
        return reviewTitle;
    }

    @Override
    public String getAuthorText()
    {
        return authorText;
    }

    @Override
    public Boolean isAuthorCurrentUser()
    {
        return authorCurrentUser;
    }

    @Override
    public Date getDeadline()
    {
        return deadline;
    }

    @Override
    public Phase getPhase()
    {
        return phase;
    }

    @Override
    public Date getCreationDate()
    {
        return creationDate;
    }

    @Override
    public Date getLastActivityDate()
    {
        return lastActivityDate;
    }

    @Override
    public String getGroupTitle()
    {
        return groupTitle;
    }

    @Override
    public Map<String, String> getCustomFieldMap()
    {
        return customFieldMap;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Inherited state is checked first, so a mismatch there returns false without reading the
        // added fields. A null argument that got past this check would still fail the instanceof
        // test below.
        if (!super.equals(obj))
        {
            return false;
        }

        // The test is against the interface rather than this class, and values are read through
        // getters. Any IUnversionedActionItem that also passes the superclass check can therefore
        // compare equal.
        if (obj instanceof IUnversionedActionItem)
        {
            final IUnversionedActionItem actionItem = (IUnversionedActionItem) obj;
            // Guava's Objects.equal counts two nulls as equal and otherwise calls equals, so every
            // one of these nine fields may be null.
            return Objects.equal(reviewTitle, actionItem.getReviewTitle()) &&
                    Objects.equal(authorText, actionItem.getAuthorText()) &&
                    Objects.equal(authorCurrentUser, actionItem.isAuthorCurrentUser()) &&
                    Objects.equal(deadline, actionItem.getDeadline()) &&
                    Objects.equal(creationDate, actionItem.getCreationDate()) &&
                    Objects.equal(lastActivityDate, actionItem.getLastActivityDate()) &&
                    Objects.equal(groupTitle, actionItem.getGroupTitle()) &&
                    Objects.equal(customFieldMap, actionItem.getCustomFieldMap()) &&
                    Objects.equal(phase, actionItem.getPhase());
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Guava's Objects.hashCode hashes the nine fields as an array without failing on null.
        // Adding the superclass hash keeps equal items, which agree on both parts, at equal
        // hashes.
        return super.hashCode() + Objects.hashCode(reviewTitle, authorText, authorCurrentUser, deadline, phase, creationDate, lastActivityDate,
                                                   groupTitle, customFieldMap);
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);

        builder.append("super()", super.toString());
        builder.append("reviewTitle", reviewTitle);
        builder.append("authorText", authorText);
        builder.append("authorCurrentUser", authorCurrentUser);
        builder.append("deadline", deadline);
        builder.append("phase", phase);
        builder.append("creationDate", creationDate);
        builder.append("lastActivityDate", lastActivityDate);
        builder.append("groupTitle", groupTitle);
        builder.append("customFieldMap", customFieldMap);

        return builder.toString();

    }
}
