/*
 * Builds review summary DMs whose comment and defect messages carry plain text instead of HTML. It
 * does this only by overriding getUserMessageText, and it passes every constructor argument
 * straight to ReviewSummaryServerDMFactory.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;

import java.util.Map;

/**
 * Review summary DMs where messages are plain text.
 */
public class ReviewSummaryServerPlainTextCommentsDMFactory extends ReviewSummaryServerDMFactory {
    public ReviewSummaryServerPlainTextCommentsDMFactory(Review review,
                                                         Map<String, ScmConsolidationMethod> consolidationMethods,
                                                         User currentUser,
                                                         String clientGuid,
                                                         int clientBuild,
                                                         String updateToken) {
        super(review, consolidationMethods, currentUser, clientGuid, clientBuild, updateToken);
    }

    /**
     * The base factory's newComment and newDefect call this, so both comments and defects get
     * getText rather than getHTMLText.
     */
    @Override
    protected String getUserMessageText(VersionLocatableEngineObjectBase message) {
        return message.getText();
    }
}
