package com.welvitro.ccollab.datamodel.client.impl;

/**
 * A client data model object whose back references are not serialized: ClientConnection calls
 * {@link #initAfterDeserialize()} on it once it has been read, to restore them.
 */
public interface InitAfterDeserialize {
    void initAfterDeserialize();
}
