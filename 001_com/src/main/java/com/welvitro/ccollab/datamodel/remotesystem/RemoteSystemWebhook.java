/*
 * Interface with a single query reporting whether a webhook is active.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

public interface RemoteSystemWebhook {

    public boolean isActive();

}
