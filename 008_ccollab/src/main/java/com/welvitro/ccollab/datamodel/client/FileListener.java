/*
 * Callback that FileViewEvents.notifyFileChanged invokes for each listener registered under the
 * changed file's key.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.api.IReview;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;

public interface FileListener
{
    void fileChanged(IReview review, LogicalFileHistory file);
}
