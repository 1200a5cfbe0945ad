/*
 * Holds groups as a flat list plus a map from each group to an integer, handing both straight to
 * FlatTree. Each group is rendered by its title.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.collections.FlatTree;
import com.welvitro.util.ArrayLists;
import com.welvitro.util.HashMaps;

import java.util.ArrayList;
import java.util.Map;

/**
 * Flat list of groups that form a group tree (by parent-child relation).
 */
public class GroupsList extends FlatTree<IGroup> implements IsSerializable {
    /**
     * A single empty instance shared by every caller that uses it, so any change made to it would
     * be seen by all of them.
     */
    public static final GroupsList EMPTY = new GroupsList(ArrayLists.<IGroup>emptyArrayList(),
            HashMaps.<IGroup, Integer>emptyHashMap());

    public GroupsList(ArrayList<IGroup> iGroupArrayList, Map<IGroup, Integer> iGroupIntegerMap) {
        super(iGroupArrayList, iGroupIntegerMap);
    }

    @SuppressWarnings("unused")
    private GroupsList() {
        // Only for Serialization
    }

    @Override
    protected String toString(IGroup object) {
        // Uses the group's title as its string form; a null group causes a NullPointerException
        // here.
        return object.getTitle();
    }
}
