/*
 * Pairs a guid from HasGuid with free filter text.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.HasGuid;

public interface ParticipantFilterRequest extends HasGuid
{
	String getFilterText();

	void setFilterText(String filterText);
}
