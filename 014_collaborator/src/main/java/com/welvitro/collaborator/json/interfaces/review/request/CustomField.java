/*
 * One named custom field whose value is a Set of strings, so duplicate values collapse, with an
 * optional user and checklist item id.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import java.util.Set;

public interface CustomField
{
	String getName();
	void setName(String name);
	Set<String> getValue();
	void setValue(Set<String> value);
	String getUser();
	void setUser(String user);

	Integer getReviewChecklistItemId();
	void setReviewChecklistItemId(Integer reviewChecklistItemId);
}
