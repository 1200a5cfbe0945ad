/*
 * Extends IConversationProvider with getters for a Phase and a ReviewAccess; both the review file
 * and review summary interfaces build on it.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

public interface IUnversionedConversationProvider extends IConversationProvider
{
    public Phase getPhase();

    public ReviewAccess getReviewAccess();
}
