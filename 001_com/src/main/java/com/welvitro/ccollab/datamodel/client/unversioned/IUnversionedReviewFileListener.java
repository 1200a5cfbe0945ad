/*
 * Callback for participant changes on a review file; its one method receives the file together
 * with the new participant list.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IUser;

import java.util.List;

public interface IUnversionedReviewFileListener
{
    public void reviewParticipantsChanged(IReviewFile reviewFile, List<IUser> newParticipantList);
}
