/*
 * Holds one review checklist: its id, title, mandatory flag, checklist items keyed by an integer
 * id, and custom fields, plus a back reference to the owning review summary. The back reference is
 * not sent by GWT serialization, so it is set afterwards through initBackReferences. copy builds a
 * new instance and sets that reference the same way.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IReviewChecklist;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@Convertible
public class DMReviewChecklist implements IReviewChecklist, IUpdateable<DMReviewChecklist>, IsSerializable
{
    @Convert
    private int id;
    @Convert
    private String title;
    @Convert
    private boolean isMandatory ;
    @Convert
    private Map<Integer,DMChecklistItem> checklistItems;
    @Convert
    private List<DMCustomField> checklistCustomFields;

    /**
     * Excluded from GWT serialization, so it is null on a received instance until
     * initBackReferences sets it.
     */
    private @GwtTransient DMReviewSummary reviewSummary;

    /**
     * No-argument constructor kept for GWT RPC, which needs one to build IsSerializable objects
     * before filling their fields.
     */
    private DMReviewChecklist() {

    }

    /**
     * id is auto-unboxed into the int field, so a null id throws NullPointerException here; the
     * map and list are stored by reference, not copied.
     */
    public DMReviewChecklist(Integer id, String title,boolean isMandatory,
                             Map<Integer, DMChecklistItem> checklistItems, List<DMCustomField> checklistCustomFields)
    {
        this.id = id;
        this.title = title;
        this.isMandatory = isMandatory;
        this.checklistItems = checklistItems;
        this.checklistCustomFields = checklistCustomFields;
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public List<DMChecklistItem> getChecklistItems()
    {
        // Returns a fresh list of the map's values in the map's iteration order, so changes to the
        // returned list do not reach the map; a null map yields an immutable empty list.
        if(checklistItems != null)
        {
            return new ArrayList<DMChecklistItem>(checklistItems.values());
        }
        else
            return  Collections.<DMChecklistItem>emptyList();
    }

    @Override
    public boolean isMandatory()
    {
        return isMandatory;
    }

    public Map<Integer, DMChecklistItem> getChecklistItemMap()
    {
        return checklistItems;
    }

    @Override
    public List<DMCustomField> getChecklistCustomFields()
    {
        return checklistCustomFields;
    }

    @Override
    public DMReviewChecklist copy()
    {
        // The copy shares this instance's item map and custom-field list objects, then receives
        // the same summary and id through initBackReferences.
        DMReviewChecklist newChecklistItem = new DMReviewChecklist(id, title, isMandatory, checklistItems, checklistCustomFields);
        newChecklistItem.initBackReferences(reviewSummary, id);
        return newChecklistItem;
    }

    /**
     * Overwrites id as well as the summary, so the caller's id replaces the one given to the
     * constructor.
     */
    public void initBackReferences(DMReviewSummary reviewSummary, int id)
    {
        this.reviewSummary = reviewSummary;
        this.id = id;
    }

    @Override
    public ArrayList<IUpdate> updateFrom(DMReviewChecklist other)
    {

        ArrayList<IUpdate> updates = Lists.newArrayList();
        return updates;

    }

    @Override
    public String toString()
    {
        return "DMReviewChecklist{"
                + "id=" + id
                + ", title='" + title + '\''
                + ", isMandatory='" + isMandatory + '\''
                + ", checklistItems=" + checklistItems
                + ", checklistCustomFields=" + checklistCustomFields
                + ", reviewSummary=" + reviewSummary
                + '}';
    }
}
