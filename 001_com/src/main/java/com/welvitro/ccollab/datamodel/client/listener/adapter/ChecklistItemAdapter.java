package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IChecklistItem;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.listener.IChecklistItemListener;

import java.util.Date;

/**
 * See {@link IChecklistItemListener} for documentation on each method
 */
public class ChecklistItemAdapter implements IChecklistItemListener {

    /**
     * Left empty so a subclass overrides only the callbacks it needs and still satisfies the
     * listener interface.
     */
    @Override
    public void checklistItemStatusChanged(IChecklistItem item, boolean newStatus, IUser newUser, Date newTimestamp) {
    }

    /**
     * Initializes a property change listener by firing each property.  This gives the listener the initial starting
     * state of the object.
     *
     * @param item     the object being listened to
     * @param listener the listener to populate
     */
    public static void init(IChecklistItem item, IChecklistItemListener listener) {
        // Replays status, user and timestamp together as a single change event, so the listener
        // starts from the item's present state.
        listener.checklistItemStatusChanged(item, item.getStatus(), item.getUser(), item.getTimestamp());
    }
}
