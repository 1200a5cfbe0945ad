/*
 * Request contract that pairs a custom field id, a boxed Integer, with a list of definition
 * strings.
 */
package com.welvitro.jsonrpc.systemadmin;

import java.util.List;

public interface CustomFieldDefinitionRequest
{
	public Integer getCustomFieldId();
	public void setCustomFieldId( Integer customFieldId );

	public List<String> getCustomFieldDefinitions();
	public void setCustomFieldDefinitions( List<String> customFieldDefinitions );
}
