/*
 * Search text paired with the name of the custom field to match it against.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public interface ReviewsFindByCustomFieldValueRequest
{

	String getSearchText();

	void setSearchText(String searchText);

	String getCustomFieldName();

	void setCustomFieldName(String customFieldName);

}
