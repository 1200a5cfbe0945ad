/*
 * An IRef that resolves to a review template through the engine and may fail with a client
 * exception.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReviewTemplate;

public interface IReviewTemplateRef extends IRef {
	ReviewTemplate getReviewTemplate(Engine engine) throws CollabClientException;
}
