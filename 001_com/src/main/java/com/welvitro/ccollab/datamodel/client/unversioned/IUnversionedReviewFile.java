/*
 * Combines IReviewFile with the phase and access getters of IUnversionedConversationProvider, and
 * adds an initial locator and a participant list. Its add and remove methods both take
 * IUnversionedReviewFileListener.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IUser;

import java.util.List;

public interface IUnversionedReviewFile extends IReviewFile, IUnversionedConversationProvider
{
    public ILocator getInitialLocator();

    public List<IUser> getParticipants();

    public void addUnversionedReviewFileListener(IUnversionedReviewFileListener listener);

    public void removeUnversionedReviewSummaryListener(IUnversionedReviewFileListener listener);
}
