/*
 * Names a source review and holds boxed Boolean flags for what to copy, plus a title string.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface CopyReviewRequest extends HasReviewId
{
	/**
	 * Each copy flag is a boxed Boolean, so null is a third state next to true and false.
	 */
	Boolean getCopyParticipants();
	void setCopyParticipants(Boolean copyParticipants);

	void setCopyCustomFields(Boolean copyCustomFields);
	Boolean getCopyCustomFields();

	void setCopyParticipantCustomFields(Boolean copyParticipantsCustomFields);
	Boolean getCopyParticipantCustomFields();

	void setCopyMaterials(Boolean copyMaterials);
	Boolean getCopyMaterials();

	void setCopyRemoteSystemLinks(Boolean copyRemoteSystemLinks);
	Boolean getCopyRemoteSystemLinks();

	void setCopySubcriptions(Boolean copySubcriptions);
	Boolean getCopySubcriptions();

	String getTitle();
	void setTitle(String title);
}
