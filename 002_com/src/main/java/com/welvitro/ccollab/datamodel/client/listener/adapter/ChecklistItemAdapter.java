/*
 * Gives a do-nothing base for checklist item listeners, so subclasses override only what they
 * need, plus a static helper that replays an item's current state to a listener.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;
import com.welvitro.ccollab.datamodel.client.unversioned.IChecklistItem;

import java.util.Date;

/**
 * Default implementation which does nothing.
 *
 */
public class ChecklistItemAdapter implements IChecklistItemListener {

    @Override
    public void checklistItemStatusChanged(IChecklistItem item, boolean status, IUser user, Date timestamp) {
    }

    /**
     * Sends all initial notifications.
     */
    public static void init(IChecklistItem item, IChecklistItemListener listener) {
        // Status, user and timestamp are read at call time and sent together as one event.
        listener.checklistItemStatusChanged(item, item.getStatus(), item.getUser(), item.getTimestamp());
    }
}
