/*
 * Callback that receives a version's new title.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IVersionListener {
    void titleChanged(IVersion version, String title);
}
