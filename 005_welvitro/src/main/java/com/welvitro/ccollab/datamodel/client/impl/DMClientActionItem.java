/*
 * Extends an action item with the SCM materials of its review that are hosted on one client.
 * Changelists are filtered by the client's GUID and grouped with DmUtils.groupChangelists, and
 * each group becomes one DMClientScmMaterials. Each material's actionItem back reference is set to
 * this item, both at the end of the constructor and through the @CallAfterConvert method.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IClientActionItem;
import com.welvitro.convert.CallAfterConvert;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMClientActionItem extends DMActionItem implements IClientActionItem {
	@Convert private Map<String, DMClientScmMaterials> scmMaterials;
	
	public DMClientActionItem(ActionItem actionItem, String clientGuid, User currentUser) {
		super(actionItem);
		Review review = actionItem.getReview();
		// Materials are gathered only when the review exists and currentUser may access its
		// content; otherwise the map is empty.
		if(review != null && review.canAccessContent(currentUser)) {
			// Works on a copied linked list, so removing entries leaves the review's own
			// changelists untouched.
			List<Changelist> changelists = Lists.newLinkedList(review.getChangelists());
			Iterator<Changelist> itr = changelists.iterator();
			while(itr.hasNext()) {
				// Calls equals on clientGuid, so clientGuid must be non-null when the review is
				// accessible; changelists with a null host GUID are dropped.
				if(!clientGuid.equals(itr.next().getHostGuid())) {
					itr.remove();
				}
			}
			if(changelists.isEmpty()) {
				scmMaterials = Collections.emptyMap();
			} else {
				// Each key of the grouping becomes a key of scmMaterials, with one materials
				// object built from that group's changelists and the review.
				Map<String, List<Changelist>> changelistsByScmGroup = DmUtils.groupChangelists(changelists);
				scmMaterials = Maps.newHashMapWithExpectedSize(changelistsByScmGroup.size());
				for(Map.Entry<String, List<Changelist>> entry : changelistsByScmGroup.entrySet()) {
					scmMaterials.put(entry.getKey(), new DMClientScmMaterials(review, entry.getValue()));
				}
			}
		} else {
			scmMaterials = Collections.emptyMap();
		}
		initBackReferences();
	}

	private DMClientActionItem() {
	}

	/**
	 * Sets the back reference for every material. An empty map leaves nothing to set.
	 */
	@CallAfterConvert
	private void initBackReferences() {
		for (DMClientScmMaterials scmMaterial : scmMaterials.values()) {
			scmMaterial.actionItem = this;
		}
	}

	/**
	 * Returns a new list of the map's values, so callers cannot change the map through it; the
	 * order is the map's iteration order.
	 */
	public List<DMClientScmMaterials> getClientScmMaterials() {
		return new ArrayList<DMClientScmMaterials>(scmMaterials.values());
	}
	
	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}
