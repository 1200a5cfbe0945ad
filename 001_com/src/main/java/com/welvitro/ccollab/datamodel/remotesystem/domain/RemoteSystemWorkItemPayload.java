/*
 * Work item event carrying the pull-request work item and the token of the remote system that sent
 * it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.PrWorkItem;

public interface RemoteSystemWorkItemPayload {

    PrWorkItem getWorkItem();

    RemoteSystemToken getRemoteSystemToken();
}
