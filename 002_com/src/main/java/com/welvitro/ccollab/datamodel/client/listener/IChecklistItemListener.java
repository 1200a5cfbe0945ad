package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.unversioned.IChecklistItem;

import java.util.Date;

/**
 * Observes an <code>IChecklistItem</code> and is notified when certain aspects of the item changes.
 *
 */
public interface IChecklistItemListener {
    /**
     * Sent when the item's status changes, with the user and timestamp the item reports. init
     * sends it once with the current values.
     */
    public void checklistItemStatusChanged(IChecklistItem item, boolean status, IUser user, Date timestamp);
}
