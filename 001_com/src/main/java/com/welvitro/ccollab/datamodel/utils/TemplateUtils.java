/*
 * Holds message strings for review template administration plus two operations on templates.
 * disableTemplate marks a template inactive, writes a timestamped description if it has none, and
 * saves it. modifyGroupTemplatesAndDefaultTemplateDuringEdit moves group settings from an edited
 * template to its replacement through the template's engine, handling groups linked to the old
 * template first and then groups flagged for all templates.
 */
package com.welvitro.ccollab.datamodel.utils;

import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.util.UtcDateUtils;

import org.apache.commons.lang.StringUtils;

public class TemplateUtils {
	public static final String EMPTY_NAME_MSG = "Template must have a non-empty name.";
	public static final String EMPTY_ID_MSG = "Template id is empty";
	public static final String NOT_EXIST_ID_MSG = "No review template with id %s";
	public static final String EMPTY_ROLEID_MSG = "Role id is empty";
	public static final String NOT_EXIST_ROLEID_MSG = "No role with id %s";
  public static final String NEW_WORKITEM_ONE_REMOTESYSTEM = "Automatic creation of new work item can be chosen only for one remote system.";
	/**
	 * Unlike the constants above, these three are not final and can be reassigned at run time.
	 */
	public static String ALREADY_ENABLED_MSG = "Template already enabled";
	public static String ALREADY_DISABLED_MSG = "Template is already disabled";
	public static String DISABLE_NOT_ALLOWED_MSG = "%s is the only active template, so it cannot be disabled. To disable it, first create another template or enable one that is currently disabled.";

	public static void disableTemplate(ReviewTemplate template) {
		template.setActive(false);
		if (StringUtils.isEmpty(template.getDescription())) {
			// The timestamp is the current time in UTC; it is written only when the description is
			// null or empty, so an existing description is kept.
			String dateString = UtcDateUtils.UTC(System.currentTimeMillis()).toString();
			template.setDescription("Automatically updated on " + dateString + "UTC");
		}
		template.save(true);
	}

	/**
	 * Groups linked to the old template get the new one added and their default moved to it;
	 * groups flagged for all templates only have their default moved.
	 */
	public static void modifyGroupTemplatesAndDefaultTemplateDuringEdit(ReviewTemplate baseTemplate, ReviewTemplate newTemplate)
	{
		Iterable<GroupDescription> customGroupsContainOldTemplate = baseTemplate.getEngine().groupsByTemplate(baseTemplate);
		updateGroupDescriptionData(customGroupsContainOldTemplate, baseTemplate, newTemplate, true);

		Iterable<GroupDescription> groupsContainAllTemplates = baseTemplate.getEngine().getGroupsByAllTemplatesFlag(true);
		updateGroupDescriptionData(groupsContainAllTemplates, baseTemplate, newTemplate, false);
	}

	private static void updateGroupDescriptionData(Iterable<GroupDescription> groups, ReviewTemplate baseTemplate, ReviewTemplate newTemplate, boolean neededAddToGroup)
	{
		int baseTemplateId = baseTemplate.getId();
		int newTemplateId = newTemplate.getId();

		for (GroupDescription group : groups) {
			if (neededAddToGroup) {
				baseTemplate.getEngine().groupTemplateAdd(group, newTemplate);
			}
			// The default is switched whatever neededAddToGroup is: a group whose default id
			// equals baseTemplateId now defaults to newTemplateId.
			if (group.getDefaultReviewTemplateId() == baseTemplateId) {
				group.setDefaultReviewTemplateId(newTemplateId);
			}
		}
	}

}
