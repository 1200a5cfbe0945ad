/*
 * Holds search text, a custom field name and a boxed Integer find place.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public interface ReviewsFindByTextRequest
{

	String getSearchText();

	void setSearchText(String searchText);

	String getCustomFieldName();

	void setCustomFieldName(String customFieldName);

	Integer getFindPlace();

	void setFindPlace(Integer findPlace);
}
