/*
 * Holds the review fields shared by create and edit requests: title, group guid, template name,
 * deadline, access policy and four lists of custom fields. The template id comes from
 * HasTemplateId.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.subscription.HasTemplateId;

import java.util.Date;
import java.util.List;

public interface BaseReview extends HasTemplateId
{
	String getTitle();
	void setTitle(String title);

	String getGroupGuid();
	void setGroupGuid(String groupGuid);

	/**
	 * The template can be given here by name, alongside the id from HasTemplateId.
	 */
	String getTemplateName();
	void setTemplateName(String template);

	Date getDeadline();
	void setDeadline(Date deadline);

	AccessPolicy getAccessPolicy();
	void setAccessPolicy(AccessPolicy accessPolicy);

	List<CustomField> getCustomFields();
	void setCustomFields(List<CustomField> customFields);

	/**
	 * Uses the same CustomField element type as getCustomFields but is kept as a separate list;
	 * the participant and checklist item lists follow the same pattern.
	 */
	List<CustomField> getInternalCustomFields();
	void setInternalCustomFields(List<CustomField> customFields);

	List<CustomField> getParticipantCustomFields();
	void setParticipantCustomFields(List<CustomField> participantCustomFields);

	List<CustomField> getChecklistItemCustomFields();
	void setChecklistItemCustomFields(List<CustomField> checklistItemCustomFields);
}
