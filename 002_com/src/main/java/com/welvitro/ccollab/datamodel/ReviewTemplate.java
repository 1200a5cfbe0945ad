package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.UtcDateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Defines the template for a Review, including Review fields and defect fields.
 */
public class ReviewTemplate extends EngineObjectBase<ReviewTemplate, ReviewTemplateData>
{
	public static final ReviewTemplate[] EMPTY_ARRAY = new ReviewTemplate[0];
	
	public static final String TEMPLATE_CUSTOM_FIELDS = "TemplateCustomFields";
	public static final String REVIEW_FIELDS = "ReviewFields";
	public static final String DEFECT_FIELDS = "DefectFields";
	public static final String PARTICIPANT_FIELDS = "ParticipantFields";
	private static final String DISABLED_EXTERNAL_LINKS = "DisabledExternalLinks";
	private static final String TEMPLATE_DISABLED_EXTERNAL_LINKS = "TemplateDisabledExternalLinks";
	
	private static final String LEGACY_CODEREVIEWER_TEMPLATE_NAME = "CodeReviewer";
	
	// Caches filled by getRoles()
	private List<Role> activeRoles;
	private List<Role> allRoles;
	private Engine engine;

	/**
	 * Registered for "checklistId" in ReviewTemplateData.getValidators, as a foreign key to
	 * ChecklistData.
	 */
	public static DataValidator checklistIdValidator = DataValidator.getIndexedId()
		.setForeignKey(ChecklistData.class, true).setSince(812);
	/**
	 * Registered for "isChecklistMandatory" in ReviewTemplateData.getValidators.
	 */
	public static DataValidator isChecklistMandatoryValidator = new DataValidator(1,1).setSince(812);
	
	/**
	* Creates a new ReviewTemplate object
	*/
	public ReviewTemplate(Engine engine, ReviewTemplateData data)
    {
		super(engine, data);
		this.engine = engine;
    }
	
	/**
	 * Returns the template name.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public String getName() { return data.name; }

	/**
	 * Sets the template name.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public void setName(String name) { data.name = name; }

	/**
	 * Returns the template description.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public String getDescription() { return data.description; }

	/**
	 * Sets the template description.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public void setDescription(String description) { data.description = description; }


	/**
	 * Returns true if the template uses review reject reasons, false otherwise.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public boolean getUseReviewRejectReason() { return data.rejReason.equals(Engine.CHAR_Y); }

	
	/**
	 * Sets whether the template uses review reject reasons.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public void setReviewRejectReason(boolean useReviewRejectReasons) { data.rejReason = useReviewRejectReasons ? Engine.CHAR_Y : Engine.CHAR_N; }

	
	/**
	 * Returns null when reject reasons are off or the global list is empty. Otherwise the list is
	 * split on every CR or LF character, and empty entries are dropped, so "A\r\nB\n\nC" gives [A,
	 * B, C]. The returned list is a new, modifiable list.
	 */
	public ArrayList<String> getReviewRejectReason()
	{
		if (data.rejReason.equals(Engine.CHAR_N))
		{
			return null;
		}
		
		String reviewRejectReasons = engine.getSystemGlobals().getReviewRejectReasons();
		if (reviewRejectReasons.isEmpty()) {
			return null;
		}
		
		String[] reasons = StringUtils.split(reviewRejectReasons, "\r\n");
		return new ArrayList<String>(Arrays.asList(reasons));
	}

	
	/**
	 * Returns true if the template is the default template, false otherwise.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public boolean isDefault() { return data.isDefault.equals(Engine.CHAR_Y); }

	
	/**
	 * Sets whether the template is the default template.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	void setDefault(boolean isDefault) { data.isDefault = isDefault ? Engine.CHAR_Y : Engine.CHAR_N; }
	
	
	/**
	 * Returns true if the template is active, false otherwise.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public boolean isActive() { return data.active.equals(Engine.CHAR_Y); }

	
	/**
	 * Sets whether the template is active.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public void setActive(boolean active) { data.active = active ? Engine.CHAR_Y : Engine.CHAR_N; }
	
	
	public Checklist getCheckList()
	{
		return getEngine().loadEngineObjectById(Checklist.class, data.checklistId);
	}


	public void setChecklist(Checklist checklist)
	{
		data.checklistId = checklist.getId(); 
	}


	public void setChecklistById(Integer checklistId)
	{
		data.checklistId = checklistId; 
	}

	
	/**
	 * Reports false when there is no checklist, whatever the stored flag says.
	 */
	public boolean isChecklistMandatory()
	{
		if (getCheckList() == null)
			return false;
		
		return Engine.CHAR_Y.equals(data.isCLMandatory);
	}


	public void setChecklistMandatory(boolean isMandatory)
	{
		data.isCLMandatory = isMandatory ? Engine.CHAR_Y : Engine.CHAR_N; 
	}

	
	/**
	 * Returns the checklist items for the given review, or null if this template has no checklist.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public List<ReviewChecklistItem> getReviewChecklistItems(Review review)
	{
		if (!hasChecklist())
		{
			return null;
		}

		return getEngine().getReviewChecklistItems(review);
	}

	
	/**
	 * Returns <code>true</code> if the template has a checklist, false otherwise.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public boolean hasChecklist()
	{	
		return null != getEngine().loadEngineObjectById(Checklist.class, data.checklistId);
	}

	
	/**
	 * Returns true if the review's template does not have a checklist or all checklist items have been checked.
	 * 
	 * @param review  The current review.
	 * @exception DataModelException if a data model error occurs.
	 */
	public boolean isChecklistComplete(Review review)
	{
		// If the review doesn't have a checklist, there is nothing left to check.
		if (!review.getTemplate().hasChecklist())
			return true;

		List<ReviewChecklistItem> checklistItems = getReviewChecklistItems(review);
		
		// An empty item list counts as complete.
		for (ReviewChecklistItem item : checklistItems)
		{
			if (!item.isChecked())
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the roles that can be participants in reviews using this template, optionally only
	 * the active ones. The roles are found through the template of the example role.
	 * 
	 * @exception DataModelException if a data model error occurs.
	 */
	public List<Role> getRoles(boolean onlyActive)
	{
		// Active and all roles are cached separately, one per flag value, until roleId changes.
		// Every call returns a copy of the cached list. Roles come from the template of the role
		// stored in roleId, and that role must exist.
		List<Role> result = null;
		
		if (onlyActive)
		{
			if (activeRoles != null)
			{
				result = new ArrayList<Role>(activeRoles);
			}
			else
			{
				Role exampleRole = getEngine().loadEngineObjectById(Role.class, data.roleId);
				activeRoles = getEngine().rolesFind(exampleRole.getTemplate(), onlyActive);
				result = new ArrayList<Role>(activeRoles);
			}
		}
		else
		{
			if (allRoles != null)
			{
				result = new ArrayList<Role>(allRoles);
			}
			else
			{
				Role exampleRole = getEngine().loadEngineObjectById(Role.class, data.roleId);
				allRoles = getEngine().rolesFind(exampleRole.getTemplate(), onlyActive);
				result = new ArrayList<Role>(allRoles);
			}
		}
		
		return result;
	}

	
	/**
	 * Sets the example role whose template is used to find the roles of this template.
	 * 
	 * @param exampleRole the example role
	 * @exception DataModelException if a data model error occurs.
	 */
	public void setRolesByExample(Role exampleRole)
	{
		setRolesByExampleId(exampleRole.getId());
	}

	
	public int getRoleId()
	{
		return data.roleId;
	}


	public void setRolesByExampleId(Integer id)
	{
		data.roleId = id;
		activeRoles = null;
		allRoles = null;
	}

	
	/**
	 * Returns the set of user-defined fields for a given Review, represented in a MetaDataObject
	 * @param review target Review
	 * @return instance MetaData object containing user-defined fields for input Review. 
	 * If the metadata has not been saved does not exist OR this Template has no field descriptions associated with reviews 
	 * a new one is returned
	 */	
	public MetaDataObject getUserDefinedReviewFields(Review review)
	{
		// Built on the first request for a review id and reused afterwards, so later calls for the
		// same id return the same object.
		MetaDataObject result = userDefinedReviewFieldsCache.get(review.getId());
		if (null == result)
		{
			result = MetaDataObject.createFromFields(getEngine(), getReviewFieldDescriptions(true), review);
			userDefinedReviewFieldsCache.put(review.getId(), result);
		}
		
		return result;
	}
	private final HashMap<Integer, MetaDataObject> userDefinedReviewFieldsCache = new HashMap<Integer, MetaDataObject>();

	
	/**
	 * Returns the set of user-defined participant fields for a given Review, represented in a MetaDataObject
	 * @param review target Review
	 * @return instance MetaData object containing user-defined participant fields for input Review. 
	 * If the metadata has not been saved does not exist OR this Template has no field descriptions associated with participants
	 * a new one is returned
	 */	
	public MetaDataObject getUserDefinedParticipantFields(Review review)
	{
		MetaDataObject result = userDefinedParticipantsFieldsCache.get(review.getId());
		if (null == result)
		{
			result = MetaDataObject.createFromFields(getEngine(), getParticipantFieldDescriptions(true), review);
			userDefinedParticipantsFieldsCache.put(review.getId(), result);
		}
		
		return result;
	}
	private final HashMap<Integer, MetaDataObject> userDefinedParticipantsFieldsCache = new HashMap<Integer, MetaDataObject>();
	
	
	/**
	 * Returns a metadata object with the user-defined defect fields listed but without any existing values
	 */
	public MetaDataObject getUserDefinedDefectFieldDefaults()
	{
		// No target object is given, so the result holds the field list without stored values.
		return MetaDataObject.createFromFields(getEngine(), getDefectFieldDescriptions(true), null);
	}

	
	/**
	 * Returns the set of user-defined fields for a given defect, represented in a MetaDataObject
	 * @param defect target defect.
	 * @return instance metadata object containing user-defined fields for specified defect.
	 * If the metadata has not been saved does not exist OR this template has no field descriptions associated with defects
	 * a new one is returned.
	 */	
	public MetaDataObject getUserDefinedDefectFields(Defect defect)
	{
		// Ensure that the specified defect belongs to a Review associated with 
		// this Template
		if (!defect.getReview().getTemplate().equals(this))
			throw new IllegalArgumentException("Defect's review has a different template.");
		
		// Cached by defect id, in the same way as the review field cache.
		MetaDataObject result = userDefinedDefectFieldsCache.get(defect.getId());
		if (null == result)
		{
			result = MetaDataObject.createFromFields(getEngine(), getDefectFieldDescriptions(true), defect);
			userDefinedDefectFieldsCache.put(defect.getId(), result);
		}
		
		return result;
	}
	
	
	public MetaDataObject getUserDefinedReviewFieldDefaults()
	{
		return MetaDataObject.createFromFields(getEngine(), getReviewFieldDescriptions(true), null);
	}

	
	private final HashMap<Integer, MetaDataObject> userDefinedDefectFieldsCache = new HashMap<Integer, MetaDataObject>();
	
	public void setReviewFieldDescriptions(List<MetaDataDescription> metaDataDescriptions)
	{
		// Only the ids are stored, so duplicates collapse and the list order is lost. The getters
		// reorder the fields by sequence number.
		HashSet<Integer> templateFieldIds = new HashSet<Integer>(metaDataDescriptions.size());
		for (MetaDataDescription mdd : metaDataDescriptions) { templateFieldIds.add(mdd.getId()); }
		MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
		metaData.setIntegerSet(REVIEW_FIELDS, templateFieldIds);
	}
	
	
	public void setParticipantFieldDescriptions(List<MetaDataDescription> metaDataDescriptions)
	{
		HashSet<Integer> templateFieldIds = new HashSet<Integer>(metaDataDescriptions.size());
		for (MetaDataDescription mdd : metaDataDescriptions) { templateFieldIds.add(mdd.getId()); }
		MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
		metaData.setIntegerSet(PARTICIPANT_FIELDS, templateFieldIds);
	}
	
	
	public void setDisabledExternalLinks(ExternalLink[] disabledExternalLinks) {
		// Only the link ids are stored. Duplicate links collapse into one entry.
		HashSet<Integer> externalLinkIds = new HashSet<Integer>(disabledExternalLinks.length);
		for (int i = 0; i < disabledExternalLinks.length; i++) {
			externalLinkIds.add(disabledExternalLinks[i].getId());
		}
		
		MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_EXTERNAL_LINKS);
		metaData.setIntegerSet(DISABLED_EXTERNAL_LINKS, externalLinkIds);
	}
	
	
	/**
	 * Get the list of review fields, optionally only the active ones.
	 */
	public List<MetaDataDescription> getReviewFieldDescriptions(boolean onlyActive)
	{
		return getFieldDescriptions(REVIEW_FIELDS, onlyActive);
	}


	public List<MetaDataDescription> getParticipantFieldDescriptions(boolean onlyActive) {
		return getFieldDescriptions(PARTICIPANT_FIELDS, onlyActive);
	}
	
	
	public List<ExternalLink> getDisabledExternalLinks() {
		MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_EXTERNAL_LINKS);
		Set<Integer> externalLinkIds = metaData.getIntegerSet(DISABLED_EXTERNAL_LINKS);
		List<ExternalLink> results;
		// A null set means nothing was ever stored, and an empty list is returned.
		if(externalLinkIds == null) {
			results = Collections.<ExternalLink>emptyList();
		} else {
			results = getEngine().queryObjectsByIds(ExternalLinkData.class, externalLinkIds);
		}
		return results;
	}
	
	
	/**
	 * Write out the available defect field descriptions so that they can be re-associated with this object
	 * later
	 * 
	 * @param metaDataDescriptions
	 */
	public void setDefectFieldDescriptions(List<MetaDataDescription> metaDataDescriptions)
	{
		HashSet<Integer> templateFieldIds = new HashSet<Integer>(metaDataDescriptions.size());
		for (MetaDataDescription mdd : metaDataDescriptions) { templateFieldIds.add(mdd.getId()); }
		MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
		metaData.setIntegerSet(DEFECT_FIELDS, templateFieldIds);
	}

	/**
	 * Read out the available defect field descriptions, optionally only the active ones.
	 * 
	 * @param onlyActive
	 */
	public List<MetaDataDescription> getDefectFieldDescriptions(boolean onlyActive)
	{
		return getFieldDescriptions(DEFECT_FIELDS, onlyActive);
	}
	
	
	private List<MetaDataDescription> getFieldDescriptions(String fieldCategory, boolean onlyActive) {
		MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
		Set<Integer> templateFieldIds = metaData.getIntegerSet(fieldCategory);
		List<MetaDataDescription> results;
		// A category that was never stored gives an empty list rather than null.
		if(templateFieldIds == null)
		{
			results = Collections.<MetaDataDescription>emptyList();
		} else {
			results = getEngine().queryObjectsByIds(MetaDataDescriptionData.class, templateFieldIds);
		}
		
		
		// Orders fields by sequence number, breaking ties by id so equal sequences still come out
		// in a fixed order. Example: sequences 2, 1, 1 with ids 7, 9, 4 give ids 4, 9, 7.
		Collections.sort(results, new Comparator<MetaDataDescription>() {
			public int compare(MetaDataDescription d1, MetaDataDescription d2) {
				int cmp = CompareUtils.compare(d1.getSequenceNumber(), d2.getSequenceNumber());
				if (cmp == 0) {
					cmp = d1.getId().compareTo(d2.getId());
				}
				return cmp;
			}
		});
		
		if (onlyActive) {
			// The list is copied before inactive entries are removed, because it may be the
			// immutable empty list or the list the query returned. Filtering after sorting keeps
			// the sorted order.
			results = new ArrayList<MetaDataDescription>(results);
			for (Iterator<MetaDataDescription> iter = results.iterator(); iter.hasNext();) {
				if (!iter.next().isActive()) {
					iter.remove();
				}
			}
		}
		
		return results;
	}
	
	
	public ReviewTemplate cloneTemplate(boolean disableCurrent)
	{
		ReviewTemplate templateNew = engine.reviewTemplateCreate(getName(), getDescription());
		templateNew.setReviewRejectReason(getUseReviewRejectReason());
		// Only active field descriptions are copied, so the clone has no inactive fields.
		templateNew.setReviewFieldDescriptions(getReviewFieldDescriptions(true));
		templateNew.setDefectFieldDescriptions(getDefectFieldDescriptions(true));
		if (Product.getFeatures().supportsParticipantCustomFields()) {
			templateNew.setParticipantFieldDescriptions(getParticipantFieldDescriptions(true));
		}
		if (Product.getFeatures().supportsChecklists()) {
			Checklist checklist = getCheckList(); 
			// With no checklist, the clone keeps its default checklist id.
			if (checklist != null)
			{
				templateNew.setChecklist(getCheckList()); 
			}
			// This copies the effective flag, which is false whenever this template has no
			// checklist.
			templateNew.setChecklistMandatory(isChecklistMandatory());
		}
		templateNew.setRolesByExampleId(getRoleId());
		List<ExternalLink> externalLinks = getDisabledExternalLinks();
		ExternalLink[] externalLinksArray = new ExternalLink[externalLinks.size()];
		templateNew.setDisabledExternalLinks(externalLinks.toArray(externalLinksArray));
		
		// This template is disabled only after everything has been copied from it. An existing
		// description is kept, and a UTC timestamp is written only when it is null or empty.
		if (disableCurrent)
		{
			setActive(false);
			if(StringUtils.isEmpty(getDescription())){
				setDescription("Automatically updated on " + UtcDateUtils.UTC(System.currentTimeMillis()).toString() + "UTC");
			}
		}
		
		// Saves both the new template and any changes made to this one.
		engine.saveAll();
		return templateNew;
	}
		
	
	public static MetaDataDescription createUserDefinedReviewMultiSelectValue(Engine engine, String prompt, String description, int sequence, boolean perUser)
	{
		return
			CustomFieldBuilder.reviewField(prompt, CustomFieldBuilder.Type.MULTI_SELECTION)
				.setDescription(description)
				.setSequence(sequence)
				.setPerUser(perUser)
			.build(engine);
	}
	
	
	public static synchronized void purgeDefectFieldsFromReviewTemplates(Engine engine)
	{		
		// Removes review fields in the "AdminDefectFields" category from every template found,
		// leaving all other review fields, including inactive ones, in place.
		List<ReviewTemplate> templates = engine.reviewTemplatesFind(false, 1000);
		
		if(templates != null){
			
			for(ReviewTemplate template: templates)
			{
				// The list is copied so that entries can be removed while iterating.
				List<MetaDataDescription> descriptions = new ArrayList<MetaDataDescription>(template.getReviewFieldDescriptions(false));
				
				for (Iterator<MetaDataDescription> iter = descriptions.iterator(); iter.hasNext();) {
					if("AdminDefectFields".equals(iter.next().getCategory()))
					{
						iter.remove();
					}
				}
				
				template.setReviewFieldDescriptions(descriptions);
				
				template.refresh();

			}
		}
	}


	/**
	 * The legacy name is looked up first, so an existing template with that name wins over one
	 * named after the product. A new template is created only when neither name is found.
	 */
	public static ReviewTemplate getSimpleTemplate(Engine engine) {
		ReviewTemplate template = engine.reviewTemplateByName(LEGACY_CODEREVIEWER_TEMPLATE_NAME);
		if (template != null) {
			return template;
		}
		
		String templateName = Product.current.getProductName();
		template = engine.reviewTemplateByName(templateName);
		if (template != null) {
			return template;
		}
		
		String templateDescription = "The template used when " + Product.current.getProductName() + 
			" is installed instead of " + FeatureSetEnterprise.SINGLETON.getName();
		return setUpSimpleTemplate(engine, templateName, templateDescription);
	}

	
	private static ReviewTemplate setUpSimpleTemplate(Engine engine, String templateName, String templateDescription) {
		ReviewTemplate template = engine.reviewTemplateCreate(templateName, templateDescription);
		// Role id 1 is also the default roleId of a new template's data.
		template.setRolesByExampleId(1);
		
		MetaDataDescription mddReviewOverview = 
			CustomFieldBuilder.reviewField("Overview", CustomFieldBuilder.Type.BIG_STRING).setSequence(1).build(engine);
		
		template.setReviewFieldDescriptions(Collections.singletonList(mddReviewOverview));
		template.setDefectFieldDescriptions(Collections.<MetaDataDescription>emptyList());
		
		// Only the simple template stays active and becomes the default
		for (ReviewTemplate t : engine.reviewTemplatesFind(false, 10000)) {
			boolean isSimpleTemplate = t.equals(template);
			t.setActive(isSimpleTemplate);
			t.setDefault(isSimpleTemplate);
		}

		// One save stores the new template, its field lists and the changed flags of all other
		// templates together.
		engine.saveAll();
		
		return template;
	}
	
	
	/**
	 * Create system MetaData Descriptions.
	 */
	static void createSystemMetaData(Engine engine)
	{
		// The three field categories share the TEMPLATE_CUSTOM_FIELDS group. The disabled links
		// use their own group. Each group's descriptions are created before its defaults object.
		engine.metaDataDescriptionCreate(
			TEMPLATE_CUSTOM_FIELDS, REVIEW_FIELDS,
			com.welvitro.ccollab.datamodel.MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
		engine.metaDataDescriptionCreate(
			TEMPLATE_CUSTOM_FIELDS, PARTICIPANT_FIELDS,
			com.welvitro.ccollab.datamodel.MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
		engine.metaDataDescriptionCreate(
			TEMPLATE_CUSTOM_FIELDS, DEFECT_FIELDS,
			com.welvitro.ccollab.datamodel.MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
		MetaDataObject.createForDefaults(engine, TEMPLATE_CUSTOM_FIELDS);
		
		engine.metaDataDescriptionCreate(
			TEMPLATE_DISABLED_EXTERNAL_LINKS, DISABLED_EXTERNAL_LINKS,
			com.welvitro.ccollab.datamodel.MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
		MetaDataObject.createForDefaults(engine, TEMPLATE_DISABLED_EXTERNAL_LINKS);
	}
}
