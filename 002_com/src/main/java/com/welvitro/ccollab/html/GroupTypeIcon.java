/*
 * Icon for a group: the group image when the group is active, and otherwise the delete image with
 * a Disabled tooltip.
 */
package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.GroupDescription;

/**
 * Shows a group as active or disabled.
 */
public class GroupTypeIcon extends Icon {

	public static IconImage getGroupIcon( GroupDescription group ) {
		return group.isActive() ? IconImage.GROUP : IconImage.DELETE;
	}

	public GroupTypeIcon( GroupDescription group ) {
		super(getGroupIcon(group), CollabReusable.getContextPath());
		// The titles are plain words, so they can be passed as already encoded HTML.
		setEncodedTitle(group.isActive() ? "Group" : "Disabled");
	}
}
