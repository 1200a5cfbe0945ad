/*
 * Holds a review template's stored values, which ReviewTemplate reads and writes directly. Flags
 * use Engine's Y/N characters, and initialize needs a non-blank name.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

class ReviewTemplateData extends DataObjectBase<ReviewTemplate, ReviewTemplateData>
{
	public ReviewTemplateData()
	{
	}
	
	
	public void initialize(String name, String description)
	{
		// isBlank also rejects whitespace-only names such as "  ", not just null or empty ones.
		if(StringUtils.isBlank(name))
		{
			throw new DataModelException("Review templates must have a name.");
		}
		this.name = name;
		this.description = description;
	}
	
	
	@Override
	public void getValidators(Map<String, DataValidator> validators)
	{
		// The base validators go in first, so the two entries below replace any base entry with
		// the same key.
		super.getValidators(validators);
		
		validators.put("checklistId", ReviewTemplate.checklistIdValidator);
		validators.put("isChecklistMandatory", ReviewTemplate.isChecklistMandatoryValidator);
	}


	public String name = "";
	public String description = "";
	public Character rejReason = Engine.CHAR_Y;
	public Character active = Engine.CHAR_Y;
	public Character isDefault = Engine.CHAR_N;
	/**
	 * ReviewTemplate.getRoles loads the role with this id and reads its template, so the id must
	 * name an existing role.
	 */
	public Integer roleId = 1;
	public Integer checklistId = 0;
	public Character isCLMandatory = Engine.CHAR_N;
}
