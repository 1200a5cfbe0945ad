/*
 * Callback contract reporting a checklist item's new checked flag, together with the IUser and
 * Date of the last check.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.IUser;

import java.util.Date;

public interface IChecklistItemListener {
	public void checklistItemStatusChanged(IChecklistItem source, boolean isChecked, IUser lastUser, Date lastCheckTime);
}
