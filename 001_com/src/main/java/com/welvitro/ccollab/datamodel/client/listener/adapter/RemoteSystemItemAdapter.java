package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IRemoteSystemItem;
import com.welvitro.ccollab.datamodel.client.listener.IRemoteSystemItemListener;

/**
 * See {@link IRemoteSystemItemListener} for documentation on each method.
 */
public class RemoteSystemItemAdapter implements IRemoteSystemItemListener {

    /**
     * Both callbacks are empty; a subclass overrides only the events it handles.
     */
    @Override
    public void remoteSystemItemStatusChanged(IRemoteSystemItem item, String newStatus) {}

    @Override
    public void remoteSystemItemTitleChanged(IRemoteSystemItem item, String newTitle) {}

    /**
     * Initializes a property change listener by firing each property.  This gives the listener the initial starting
     * state of the object.
     *
     * @param item     the object being listened to
     * @param listener the listener to populate
     */
    public static void init(IRemoteSystemItem item, IRemoteSystemItemListener listener) {
        // Only the status is replayed; init fires no title event.
        listener.remoteSystemItemStatusChanged(item, item.getStatus());
    }
}
