/*
 * Summary factory for unversioned reviews that differs from its parent only in how a user
 * message's text is produced: it returns the message's stored text unchanged.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;

import java.util.Map;

public class UnversionedReviewSummaryServerPlainTextCommentsDMFactory extends UnversionedReviewSummaryServerDMFactory
{
    public UnversionedReviewSummaryServerPlainTextCommentsDMFactory(Review review, Map<String, ScmConsolidationMethod> consolidationMethods,
                                                                    float changelistTableCharWidth, User currentUser, String clientGuid, String updateToken)
    {
        super(review, consolidationMethods, changelistTableCharWidth, currentUser, clientGuid, updateToken);
    }

    @Override
    protected String getUserMessageText(VersionLocatableEngineObjectBase message)
    {
        // The raw stored text is returned, with no other formatting applied to it.
        return message.getText();
    }
}
