/*
 * Declares the group-permission queries for linking reviews: listing allowed groups, optionally
 * including admin groups, and checking one group.
 */
package com.welvitro.ccollab.datamodel.group;

import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;

import java.util.Set;

public interface IGroupsManager
{
	Set<GroupDescription> groupsUserCanAssociateWithReviews(User user);

	Set<GroupDescription> groupsUserCanAssociateWithReviews(User user, boolean adminGroups);

    boolean groupCanBeAssociatedWithReviewByUser(User user, GroupDescription group);
}
