package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IVersion;

/**
 * Observes an <code>IVersion</code> and is notified when certain aspects of the version changes.
 *
 */
public interface IVersionListener {
    /**
     * This version's title changed.
     *
     * @param title is the new title.
     */
    public void titleChanged(IVersion version, String title);
}
