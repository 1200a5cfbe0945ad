/*
 * Changes an existing defect's text and custom fields. The review must first allow the current
 * user to modify this defect. Custom field arguments are then resolved against the defect's
 * current field values using the create command's helper, and Workflow applies the change. The
 * base class saves the defect afterwards.
 */
package com.welvitro.ccollab.client.commands.admin.review.defect;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.ICustomFieldRef;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Workflow;
import org.apache.commons.lang3.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandDefectEdit extends AbstractDefectCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandDefectEdit.class, "edit", "Edit a Defect");

	private String comment;
	private ICustomFieldRef[] customFields;

	@ValidateBean.Optional
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getComment()
	{
		return comment;
	}

	@ValidateBean.Optional
	@ValidateBean.Token("custom-field")
	@ValidateBean.Description("Setting for custom fields, in the form field-name=field-value (e.g. \"Severity=Major\")")
	public void setCustomFields(ICustomFieldRef... customFields)
	{
		this.customFields = customFields;
	}

	public ICustomFieldRef[] getCustomFields()
	{
		return customFields;
	}

	@Override
	protected void execute(Defect defect, IProgressMonitor monitor) throws CollabClientException
	{
		Review review = defect.getReview();
		String whyNotAllowed = review.whyIsNotAllowedToModifyDefect(getCurrentUser(), defect);
		if (StringUtils.isNotBlank(whyNotAllowed))
			throw new CollabClientInvalidInputException(whyNotAllowed);

		Map<String, Object> customFieldsMap = new HashMap<String, Object>();
		if (customFields != null)
		{
			// Unlike creation, the starting values are this defect's own fields, so the output map
			// may also carry its other fields that are already non-null.
			MetaDataObject defectCustomFields = review.getTemplate().getUserDefinedDefectFields(defect);
			CommandDefectCreate.buildCustomFieldsMap(customFieldsMap, defectCustomFields, customFields);
		}

		// With no comment option the current text is passed back, so only the custom fields
		// change. An empty map is passed when no custom fields were given.
		Workflow.changeDefect(getCurrentUser(), defect, ObjectUtils.defaultIfNull(comment, defect.getText()), customFieldsMap);
		monitor.subTask("Defect " + defect.getName() + " edited.");
		ConfigUtils.saveLastDefect(defect.getId());
	}
}
