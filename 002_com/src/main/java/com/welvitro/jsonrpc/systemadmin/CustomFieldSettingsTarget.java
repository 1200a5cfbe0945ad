/*
 * Names a custom field by title and holds its value as a list of strings, which lets one field
 * carry several values.
 */
package com.welvitro.jsonrpc.systemadmin;

import java.util.List;

public interface CustomFieldSettingsTarget
{
	public String getCustomFieldTitle();
	public void setCustomFieldTitle( String customFieldTitle );

	public List<String> getCustomFieldValue();
	public void setCustomFieldValue( List<String> customFieldValue );
}
