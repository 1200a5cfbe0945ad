package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.api.IMetaDataDescription;
import com.welvitro.ccollab.datamodel.api.IReviewTemplate;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.commons.ArrayUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A review template. Its roles come from one example role id. Its custom review fields, custom
 * defect fields and disabled external links are stored as sets of ids in metadata on the template.
 */
public class ReviewTemplate extends EngineObjectBase<ReviewTemplate, ReviewTemplateData> implements IReviewTemplate
{
	/** Empty array of ReviewTemplate */
	public static final ReviewTemplate[] EMPTY_ARRAY = new ReviewTemplate[0];

	public static final String TEMPLATE_CUSTOM_FIELDS = "TemplateCustomFields";
	private static final String REVIEW_FIELDS = "ReviewFields";
	private static final String DEFECT_FIELDS = "DefectFields";
	private static final String DISABLED_EXTERNAL_LINKS = "DisabledExternalLinks";
	private static final String TEMPLATE_DISABLED_EXTERNAL_LINKS = "TemplateDisabledExternalLinks";

	/**
	 * The simple template is found by this name, so changing the name makes getSimpleTemplate
	 * create a second one.
	 */
	private static final String CODE_REVIEWER_TEMPLATE_NAME = FeatureSetProfessional.SINGLETON.getName();
	private static final String CODE_REVIEWER_TEMPLATE_DESCRIPTION = "The template used when " + FeatureSetProfessional.SINGLETON.getName()
			+ " is installed instead of " + FeatureSetEnterprise.SINGLETON.getName();

	private static final String CODE_REVIEWER_OVERVIEW_FIELD_PROMPT = "Overview";

	/**
	 * Both role arrays are filled on first use and kept for the life of this object.
	 */
	private Role[] activeRoles;
	private Role[] allRoles;

	public ReviewTemplate(Engine engine, ReviewTemplateData data)
	{
		super(engine, data);
	}

	//	============================================================
	//
	//	reviewtemplate name
	//
	//	============================================================

	/**
	 * Returns the externally displayed name of this review template.
	 *
	 * @return The externally displayed name.
	 */
	public String getName()
	{
		return data.name;
	}

	/** Updates the name of this review template 
	 *
	 * @param name The new name of the review template.
	 */
	public void setName(String name)
	{
		data.name = name;
	}

	//	============================================================
	//
	//	reviewtemplate description
	//
	//	============================================================

	/**
	 * Returns the description of this review template.
	 *
	 * @return The description of the review template.
	 */
	public String getDescription()
	{
		return data.description;
	}

	/** Updates the description of this review template.
	 *
	 * @param description The new description of the review template.
	 */
	public void setDescription(String description)
	{
		data.description = description;
	}

	//	============================================================
	//
	//	isDefault
	//
	//	============================================================

	/**
	 * Determines if this review template is the default.
	 *
	 * @return true if this template is the default.
	 */
	public boolean isDefault()
	{
		return data.isDefault.equals(Engine.CHAR_Y);
	}

	void setDefault(boolean defaultSetting)
	{
		data.isDefault = (defaultSetting ? Engine.CHAR_Y : Engine.CHAR_N);
	}

	//	============================================================
	//
	//	isActive
	//
	//	============================================================

	/**
	 * Determines if the review template is active.
	 *
	 * @return true if the template is active.
	 */
	public boolean isActive()
	{
		return data.active.equals(Engine.CHAR_Y);
	}

	/** Updates the active status of this review template.
	 *
	 * @param active true to make the template active.
	 */
	public void setActive(boolean active)
	{
		data.active = active ? Engine.CHAR_Y : Engine.CHAR_N;
	}

	//	============================================================
	//
	//	reviewtemplate roles
	//
	//	============================================================

	/**
	 * Retrieve the roles associated with this review template.
	 *
	 * @param onlyActive Set to true to return only "active" roles.
	 *
	 * @return An array of the active and/or inactive roles associated with this reviewtemplate.
	 */
	public Role[] getRoles(boolean onlyActive)
	{
		Role[] result = null;

		if (onlyActive)
		{
			if (this.activeRoles != null)
			{
				// Callers get a copy, so changing the returned array leaves the cached one as it
				// was.
				result = this.activeRoles.clone();
			}
			else
			{
				// All roles that share the template of the example role with data.roleId belong to
				// this template.
				Role exampleRole = getEngine().roleById(data.roleId);
				this.activeRoles = getEngine().rolesFind(exampleRole.getTemplate(), onlyActive);
				result = this.activeRoles.clone();
			}
		}
		else
		{
			if (this.allRoles != null)
			{
				result = this.allRoles.clone();
			}
			else
			{
				Role exampleRole = getEngine().roleById(data.roleId);
				this.allRoles = getEngine().rolesFind(exampleRole.getTemplate(), onlyActive);
				result = this.allRoles.clone();
			}
		}

		return result;
	}

	/**
	 * Sets the roles associated with this reviewtemplate.
	 *
	 * @param exampleRole An example role with all the template's roles.
	 */
	public void setRolesByExample(Role exampleRole)
	{
		setRolesByExampleId(exampleRole.getId());
	}

	/**
	 * Sets the roles associated with this reviewtemplate given a role id in the template.
	 *
	 * @param id A role ID that is part of the template's roles.
	 */
	public void setRolesByExampleId(Integer id)
	{
		data.roleId = id;
	}

	//	============================================================
	//
	//	template user defined review fields
	//
	//	============================================================

	/**
	 * Returns a MetaDataObject containing the user-defined review fields of this template for a given review.
	 *
	 * @param review the review whose fields are returned.
	 */
	public MetaDataObject getUserDefinedReviewFields(Review review)
	{
		// One object is built per review id and reused. It is built from the active review fields
		// as they were at that first call.
		MetaDataObject result = userDefinedReviewFieldsCache.get(review.getId());
		if (result == null)
		{
			result = MetaDataObject
					.createFromFields(getEngine(), getReviewFieldDescriptions(true), review);
			userDefinedReviewFieldsCache.put(review.getId(), result);
		}
		return result;
	}

	private final HashMap<Integer, MetaDataObject> userDefinedReviewFieldsCache = new HashMap<Integer, MetaDataObject>();

	//	============================================================
	//
	//	template user defined defect fields
	//
	//	============================================================

	/** Returns a MetaDataObject containing the default user-defined defect fields of this template. These fields are not bound to a defect.
	 *
	 */
	public MetaDataObject getUserDefinedDefectFieldDefaults()
	{
		// Unlike the review defaults, this includes inactive defect fields.
		return MetaDataObject
				.createFromFields(getEngine(), getDefectFieldDescriptions(false), null);
	}

	public MetaDataObject getUserDefinedDefectFields(Defect defect)
	{
		// Defect fields come from the template of the defect's review. Any other template's field
		// set would not match the defect.
		if (!defect.getReview().getTemplate().equals(this))
		{
			throw new IllegalArgumentException("Defect's review has a different template.");
		}

		// Cached by defect id in the same way as the review fields.
		MetaDataObject result = userDefinedDefectFieldsCache.get(defect.getId());
		if (result == null)
		{
			result = MetaDataObject
					.createFromFields(getEngine(), getDefectFieldDescriptions(false), defect);
			userDefinedDefectFieldsCache.put(defect.getId(), result);
		}
		return result;
	}

	/** Returns a MetaDataObject containing the default user-defined review fields of this template. These fields are not bound to a review.
	 *
	 */
	public MetaDataObject getUserDefinedReviewFieldDefaults()
	{
		return MetaDataObject
				.createFromFields(getEngine(), getReviewFieldDescriptions(true), null);
	}

	private final HashMap<Integer, MetaDataObject> userDefinedDefectFieldsCache = new HashMap<Integer, MetaDataObject>();

	//	============================================================
	//
	//	User defined template review fields
	//
	//	============================================================

	/**
	 * Sets the review fields on the template.
	 *
	 * @param metaDataDescriptions an array of MetaDataDescription objects representing the new visible review fields for the template.
	 */
	public void setReviewFieldDescriptions(MetaDataDescription[] metaDataDescriptions)
	{
		// The ids go into a set, so duplicates collapse and input order is lost. Display order
		// comes from the sort in getReviewFieldDescriptions.
		HashSet<Integer> templateFieldIds = new HashSet<Integer>(metaDataDescriptions.length);
		for (int f = 0; f < metaDataDescriptions.length; ++f)
		{
			templateFieldIds.add(metaDataDescriptions[f].getId());
		}
		MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
		metaData.setIntegerSet(REVIEW_FIELDS, templateFieldIds);
	}

	/**
	 * Sets the external links on the template to be disabled for reviews occurring with this review template.
	 *
	 * @param disabledExternalLinks Array of disabled external links
	 */
	public void setDisabledExternalLinks(ExternalLink[] disabledExternalLinks)
	{
		HashSet<Integer> externalLinkIds = new HashSet<Integer>(disabledExternalLinks.length);
		for (int f = 0; f < disabledExternalLinks.length; ++f)
		{
			externalLinkIds.add(disabledExternalLinks[f].getId());
		}
		MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_EXTERNAL_LINKS);
		metaData.setIntegerSet(DISABLED_EXTERNAL_LINKS, externalLinkIds);
	}

	/**
	 * Returns the review field descriptions for the template.
	 *
	 * @param onlyActive Set to true to filter-out inactive descriptions.
	 */
	public MetaDataDescription[] getReviewFieldDescriptions(boolean onlyActive)
	{
		MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
		Set<Integer> templateFieldIds = metaData.getIntegerSet(REVIEW_FIELDS);
		MetaDataDescription[] results;

		// A null set means the fields were never set for this template, and an empty array is
		// returned.
		if (templateFieldIds == null)
		{
			results = new MetaDataDescription[0];
		}
		else
		{
			results = (MetaDataDescription[]) getEngine().queryObjectsByIds(MetaDataDescriptionData.class, templateFieldIds);
		}

		// Fields are sorted by sequence number, and the id breaks ties so the order is fixed. For
		// example, (seq 2, id 7), (1, 9), (1, 4) become (1, 4), (1, 9), (2, 7).
		Arrays.sort(results, new Comparator<MetaDataDescription>()
		{

			public int compare(MetaDataDescription d1, MetaDataDescription d2)
			{
				int cmp = CompareUtils.compare(d1.getSequenceNumber(), d2.getSequenceNumber());
				if (cmp == 0)
				{
					cmp = d1.getId().compareTo(d2.getId());
				}
				return cmp;
			}

		});

		if (onlyActive)
		{
			// Walking backwards keeps the indexes of the entries not yet checked valid after each
			// removal.
			for (int i = results.length; i-- > 0; )
			{
				if (!results[i].isActive())
				{
					results = (MetaDataDescription[]) ArrayUtils.remove(results, i);
				}
			}
		}

		return results;
	}

	/**
	 * Returns the disabled external links for the template.
	 *
	 */
	public ExternalLink[] getDisabledExternalLinks()
	{
		MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_EXTERNAL_LINKS);
		Set<Integer> externalLinkIds = metaData.getIntegerSet(DISABLED_EXTERNAL_LINKS);
		ExternalLink[] results;

		if (externalLinkIds == null)
		{
			results = new ExternalLink[0];
		}
		else
		{
			results = (ExternalLink[]) getEngine().queryObjectsByIds(ExternalLinkData.class, externalLinkIds);
		}

		return results;
	}

	//	============================================================
	//
	//	User defined template defect fields
	//
	//	============================================================

	/**
	 * Sets the defect fields on the template.
	 *
	 * @param metaDataDescriptions an array of MetaDataDescription objects representing the new visible defect fields for the template.
	 */
	public void setDefectFieldDescriptions(MetaDataDescription[] metaDataDescriptions)
	{
		HashSet<Integer> templateFieldIds = new HashSet<Integer>(metaDataDescriptions.length);
		for (int f = 0; f < metaDataDescriptions.length; ++f)
		{
			templateFieldIds.add(metaDataDescriptions[f].getId());
		}
		MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
		metaData.setIntegerSet(DEFECT_FIELDS, templateFieldIds);
	}

	/**
	 * Returns the defect field descriptions for the template.
	 *
	 * @param onlyActive Set to true to filter-out inactive descriptions.
	 */
	public MetaDataDescription[] getDefectFieldDescriptions(boolean onlyActive)
	{
		MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
		Set<Integer> templateFieldIds = metaData.getIntegerSet(DEFECT_FIELDS);
		MetaDataDescription[] results;

		if (templateFieldIds == null)
		{
			results = new MetaDataDescription[0];
		}
		else
		{
			results = (MetaDataDescription[]) getEngine().queryObjectsByIds(MetaDataDescriptionData.class, templateFieldIds);
		}

		// Defect fields are not sorted and come back in the order the query returns them.
		if (onlyActive)
		{
			for (int i = results.length; i-- > 0; )
			{
				if (!results[i].isActive())
				{
					results = (MetaDataDescription[])ArrayUtils.remove(results, i);
				}
			}
		}

		return results;
	}

	//	============================================================
	//
	//	establish new user defined review fields field
	//
	//	============================================================
	
	/**
	 * Creates a new user defined review field.
	 *
	 * @param prompt The prompt of the new user defined review field.
	 * @param type The data type of the data in field.
	 */
	public static MetaDataDescription createUserDefinedReviewField(Engine engine, String prompt, IMetaDataDescription.Type type)
	{
		MetaDataDescription result = engine.metaDataDescriptionCreate("AdminReviewFields", prompt, type, Review.class);
		updateDefaultTemplateReviewFields(engine, result);
		return result;
	}

	/**
	 * Creates a new user defined review field having a specific length.
	 *
	 * @param prompt The prompt of the new user defined review field.
	 * @param type The data type of the data in field.
	 * @param min The minimum length of the data in field.
	 * @param max The maximum length of the data in field.
	 */
	public static MetaDataDescription createUserDefinedReviewField(Engine engine, String prompt, IMetaDataDescription.Type type,
			int min, int max)
	{
		MetaDataDescription result = engine.metaDataDescriptionCreate("AdminReviewFields", prompt, type, min,
				max, Review.class);
		updateDefaultTemplateReviewFields(engine, result);
		return result;
	}

	/**
	 * Creates a new user defined review field which is STRING_SELECT-based.
	 *
	 * @param prompt The prompt of the new user defined review field.
	 * @param description Description of field to add to the select pick list for this prompt.
	 * @param sequence Sequence of the select pick list.
	 * @param typeIn Indicate if it is possible for the user to enter a type-in value (only used for STRING_SELECT and STRING_MULTISELECT fields)
	 */
	public static MetaDataDescription createUserDefinedReviewSelectValue(Engine engine, String prompt, String description, int sequence,
			boolean typeIn)
	{
		MetaDataDescription result = engine.metaDataDescriptionCreateSelectField("AdminReviewFields", prompt,
				description, sequence, typeIn, Review.class);
		updateDefaultTemplateReviewFields(engine, result);
		return result;
	}

	/**
	 * Creates a new user defined review field which is STRING_MULTISELECT_BASED.
	 *
	 * @param prompt The prompt of the new user defined review field.
	 * @param description Description of field to add to the select pick list for this prompt.
	 * @param sequence Sequence of the select pick list.
	 */
	public static MetaDataDescription createUserDefinedReviewMultiSelectValue(Engine engine, String prompt, String description, int sequence)
	{
		MetaDataDescription result = engine.metaDataDescriptionCreateMultiSelectField("AdminReviewFields", prompt,
				description, sequence, Review.class);
		updateDefaultTemplateReviewFields(engine, result);
		return result;
	}

	/**
	 * Asking for at most two templates is enough to tell exactly one from several. Synchronized so
	 * two new fields cannot overwrite each other's read-modify-write of the field set.
	 */
	public static synchronized void updateDefaultTemplateReviewFields(Engine engine, MetaDataDescription field)
	{
		// only when exactly one template exists is the new field added to it
		ReviewTemplate[] templates = engine.reviewTemplatesFind(false, 2);
		if (templates.length == 1)
		{
			ReviewTemplate template = templates[0];
			MetaDataDescription[] descriptions = template.getReviewFieldDescriptions(false);
			descriptions = (MetaDataDescription[])ArrayUtils.add(descriptions, field);
			template.setReviewFieldDescriptions(descriptions);
			// Refreshing after the change lets the template show the updated field set.
			template.refresh();
		}
	}

	//	============================================================
	//
	//	purgeDefectFieldsFromReviewTemplates
	//
	//	============================================================

	public static synchronized void purgeDefectFieldsFromReviewTemplates(Engine engine)
	{
		ReviewTemplate[] templates;

		// the single purpose here is to identify admin defect fields and remove them from all review templates
		templates = engine.reviewTemplatesFind(false, 1000);
		if (templates == null)
		{
			return;
		}

		for (int t = 0; t < templates.length; ++t)
		{
			ReviewTemplate template = templates[t];
			MetaDataDescription[] descriptions = template.getReviewFieldDescriptions(false);

			// Backwards so removals do not skip the entry that follows.
			for (int d = descriptions.length; d-- > 0; )
			{
				if ("AdminDefectFields".equals(descriptions[d].getCategory()))
				{
					descriptions = (MetaDataDescription[])ArrayUtils.remove(descriptions, d);
				}
			}

			// Written back even when nothing was removed.
			template.setReviewFieldDescriptions(descriptions);
			template.refresh();
		}
	}

	//	============================================================
	//
	//	establish new user defined defect field
	//
	//	============================================================

	/**
	 * Creates a new user defined defect field.
	 *
	 * @param prompt The prompt of the new user defined defect field.
	 * @param type The data type of the data in field.
	 */
	public static MetaDataDescription createUserDefinedDefectField(Engine engine, String prompt, IMetaDataDescription.Type type)
	{
		MetaDataDescription result = engine.metaDataDescriptionCreate("AdminDefectFields", prompt, type, Defect.class);
		updateDefaultTemplateDefectFields(engine, result);
		return result;
	}

	/**
	 * Creates a new user defined defect field having a specific length.
	 *
	 * @param prompt The prompt of the new user defined defect field.
	 * @param type The data type of the data in field.
	 * @param min The minimum length of the data in field.
	 * @param max The maximum length of the data in field.
	 */
	public static MetaDataDescription createUserDefinedDefectField(Engine engine, String prompt, IMetaDataDescription.Type type, int min, int max)
	{
		MetaDataDescription result = engine.metaDataDescriptionCreate("AdminDefectFields", prompt, type, min, max, Defect.class);
		updateDefaultTemplateDefectFields(engine, result);
		return result;
	}

	/**
	 * Creates a new user defined defect field which is STRING_SELECT-based.
	 *
	 * @param prompt The prompt of the new user defined defect field.
	 * @param description Description of field to add to the select pick list for this prompt.
	 * @param sequence Sequence of the select pick list.
	 * @param typeIn Indicate if it is possible for the user to enter a type-in value (only used for STRING_SELECT fields)
	 */
	public static MetaDataDescription createUserDefinedDefectSelectValue(Engine engine, String prompt, String description, int sequence,
			boolean typeIn)
	{
		MetaDataDescription result = engine.metaDataDescriptionCreateSelectField("AdminDefectFields", prompt, description,
				sequence, typeIn, Defect.class);
		updateDefaultTemplateDefectFields(engine, result);
		return result;
	}

	/**
	 * Creates a new user defined defect field which is STRING_MULTISELECT_BASED.
	 *
	 * @param prompt The prompt of the new user defined defect field.
	 * @param description Description of field to add to the select pick list for this prompt.
	 * @param sequence Sequence of the select pick list.
	 */
	public static MetaDataDescription createUserDefinedDefectMultiSelectValue(Engine engine, String prompt, String description, int sequence)
	{
		MetaDataDescription result = engine.metaDataDescriptionCreateMultiSelectField("AdminDefectFields", prompt,
				description, sequence, Defect.class);
		updateDefaultTemplateDefectFields(engine, result);
		return result;
	}

	public static synchronized void updateDefaultTemplateDefectFields(Engine engine, MetaDataDescription field)
	{
		ReviewTemplate[] templates = engine.reviewTemplatesFind(false, 2);
		if (templates.length == 1)
		{
			ReviewTemplate template = templates[0];
			MetaDataDescription[] descriptions = template.getDefectFieldDescriptions(false);
			descriptions = (MetaDataDescription[])ArrayUtils.add(descriptions, field);
			template.setDefectFieldDescriptions(descriptions);
			template.refresh();
		}
	}

	//	============================================================
	//
	//	simple template
	//
	//	============================================================

	public static ReviewTemplate getSimpleTemplate(Engine engine)
	{
		ReviewTemplate template = engine.reviewTemplateByName(CODE_REVIEWER_TEMPLATE_NAME);

		if (template == null)
		{
			template = setUpSimpleTemplate(engine);
		}

		return template;
	}

	/**
	 * Reuses a template with the simple name if one exists, else creates it. Either way its roles,
	 * fields and flags are reset.
	 */
	static ReviewTemplate setUpSimpleTemplate(Engine engine)
	{
		ReviewTemplate template = engine.reviewTemplateByName(CODE_REVIEWER_TEMPLATE_NAME);

		if (template == null)
		{
			template = engine.reviewTemplateCreate(CODE_REVIEWER_TEMPLATE_NAME, CODE_REVIEWER_TEMPLATE_DESCRIPTION);
		}

		template.setRolesByExampleId(1);
		// Each call creates a new Overview field. If only one template exists, the field is also
		// added to that template before the set below replaces its field list.
		MetaDataDescription mddReviewOverview = createUserDefinedReviewField(engine, CODE_REVIEWER_OVERVIEW_FIELD_PROMPT,
				IMetaDataDescription.Type.STRINGBIG);
		mddReviewOverview.setSequenceNumber(1);
		template.setReviewFieldDescriptions(new MetaDataDescription[] { mddReviewOverview });
		// An empty array stores an empty set rather than null.
		template.setDefectFieldDescriptions(new MetaDataDescription[] {});

		// only the simple template stays active and default
		ReviewTemplate[] allTemplates = engine.reviewTemplatesFind(false, 10000);
		for (ReviewTemplate t : allTemplates)
		{
			// Every other template is made inactive and non-default, so the simple template is the
			// only one offered.
			boolean isSimpleTemplate = t.equals(template);
			t.setActive(isSimpleTemplate);
			t.setDefault(isSimpleTemplate);
		}

		// Saves the new field, the template and the flag changes on every template together.
		engine.saveAll();

		return template;
	}

	/**
	 * (Re)creates the required system meta data and its default objects. 
	 */
	static void createSystemMetaData(Engine engine)
	{
		// Review and defect field ids share one metadata category under separate keys. Disabled
		// links have their own category.
		engine.metaDataDescriptionCreate(TEMPLATE_CUSTOM_FIELDS, REVIEW_FIELDS, IMetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
		engine.metaDataDescriptionCreate(TEMPLATE_CUSTOM_FIELDS, DEFECT_FIELDS, IMetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
		MetaDataObject.createForDefaults(engine, TEMPLATE_CUSTOM_FIELDS);
		engine.metaDataDescriptionCreate(TEMPLATE_DISABLED_EXTERNAL_LINKS, DISABLED_EXTERNAL_LINKS, IMetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
		MetaDataObject.createForDefaults(engine, TEMPLATE_DISABLED_EXTERNAL_LINKS);
	}

}
