/*
 * Builds the same review-file data model as its parent, except that user message text is taken as
 * stored on the message. The constructor passes every argument straight through, so token
 * handling, conversation selection and version building are all inherited.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.VersionLocatableEngineObjectBase;
import com.welvitro.ccollab.datamodel.client.DiffViewerDisplayMode;
import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.ccollab.datamodel.displaymodel.LogicalFileHistory;

/**
 * Plain text Conversation DM factory
 */
public class ReviewFileServerPlainTextCommentsDMFactory extends ReviewFileServerDMFactory {
    /**
	 * @param currentUser
	 * @param review
	 * @param version
	 * @param history
	 * @param clientGuid
	 * @param clientBuild
	 * @param updateToken
	 * @param diffViewerOptions
	 * @param diffViewerDisplayMode
	 */
	public ReviewFileServerPlainTextCommentsDMFactory(User currentUser, Review review, Version version, LogicalFileHistory history, String clientGuid, int clientBuild, String updateToken, IDiffViewerOptions diffViewerOptions, DiffViewerDisplayMode diffViewerDisplayMode) {
		super(currentUser, review, version, history, clientGuid, clientBuild, updateToken, diffViewerOptions, diffViewerDisplayMode);
	}

    @Override
    protected String getUserMessageText(VersionLocatableEngineObjectBase message) {
        // Returns the message's own text with no further processing in this override, replacing
        // whatever text the inherited factory would otherwise supply.
        return message.getText();
    }
}
