package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.util.CompareUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A review template encapsulates a set of information associated with reviews and defects. Administrators may
 * configure review templates for different combinations of data. For example, one review template may have
 * fields that are associated with unit testing, while another is targeted for generic reviews.
 * <p>
 * A ReviewTemplate is engine specific.
 */
public class ReviewTemplate extends EngineObjectBase<ReviewTemplate, ReviewTemplateData> {

    public static final ReviewTemplate[] EMPTY_ARRAY = new ReviewTemplate[0];

    /**
     * FOR INTERNAL USE ONLY!
     */
    public static final String TEMPLATE_CUSTOM_FIELDS = "TemplateCustomFields";

    /**
     * For internal use ONLY!
     */
    public static final String REVIEW_FIELDS = "ReviewFields";

    /**
     * For internal use ONLY!
     */
    public static final String DEFECT_FIELDS = "DefectFields";

    /**
     * For internal use ONLY!
     */
    public static final String PARTICIPANT_FIELDS = "ParticipantFields";

    /**
     * For internal use ONLY!
     */
    private static final String DISABLED_EXTERNAL_LINKS = "DisabledExternalLinks";
    private static final String TEMPLATE_DISABLED_EXTERNAL_LINKS = "TemplateDisabledExternalLinks";

    /**
     * Name and description come from the feature set names, computed once when the class loads.
     * Lookup of the simple template is by this name.
     */
    private static final String
            CODE_REVIEWER_TEMPLATE_NAME = FeatureSetProfessional.SINGLETON.getName(),
            CODE_REVIEWER_TEMPLATE_DESCRIPTION = "The template used when " + FeatureSetProfessional.SINGLETON.getName() + " is installed instead of " + FeatureSetEnterprise.SINGLETON.getName(),
            CODE_REVIEWER_OVERVIEW_FIELD_PROMPT = "Overview";


    /**
     * FOR INTERNAL USE ONLY!!!
     *
     * @param engine The associated engine
     * @param data   The review template data
     */
    public ReviewTemplate(Engine engine, ReviewTemplateData data) {
        super(engine, data);

    }

    /**
     * Gets the name of this template.
     *
     * @return Returns the name of this template.
     */
    public String getName() {
        return data.name;
    }

    /**
     * Changes the name of this template.
     *
     * @param name The name of this template.
     */
    public void setName(String name) {
        data.name = name;
    }

    /**
     * Gets the description of this template.
     *
     * @return Returns the description of this template, may be null.
     */
    public String getDescription() {
        return data.description;
    }

    /**
     * Sets the description of this template.
     *
     * @param description A description of this template, may be null.
     */
    public void setDescription(String description) {
        data.description = description;
    }

    /**
     * @return true if this is the default template.
     */
    public boolean isDefault() {
        // Stored as CHAR_Y or CHAR_N. Any other non-null value reads as false.
        return data.isDefault.equals(Engine.CHAR_Y);
    }

    void setDefault(boolean isDefault) {
        data.isDefault = isDefault ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /**
     * @return true if this template is active, i.e. not deleted.
     */
    public boolean isActive() {
        return data.active.equals(Engine.CHAR_Y);
    }

    /**
     * Changes the deleted state of this template.
     *
     * @param active The active state of this template, true means the template is not deleted.
     */
    public void setActive(boolean active) {
        data.active = active ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    private List<Role> activeRoles, allRoles;

    /**
     * Gets all roles associated with this review template.
     *
     * @param onlyActive if true, only return active roles. If false, return all roles.
     * @return Returns all roles associated with this review template.
     */
    public List<Role> getRoles(boolean onlyActive) {

        List<Role> result;

        Role exampleRole;

        // Active and all roles are cached separately, each loaded once until the example role changes.
        // They are the roles of the template that owns the role whose id is data.roleId.
        if (onlyActive) {
            if (activeRoles != null) {
                result = new ArrayList<Role>(activeRoles);
            } else {
                exampleRole = getEngine().loadEngineObjectById(Role.class, data.roleId);
                //use the template of the example role
                activeRoles = getEngine().rolesFind(exampleRole.getTemplate(), onlyActive);
                result = new ArrayList<Role>(activeRoles);

            }
        } else {

            if (allRoles != null) {
                result = new ArrayList<Role>(allRoles);
            } else {
                exampleRole = getEngine().loadEngineObjectById(Role.class, data.roleId);
                //use the template of the example role
                allRoles = getEngine().rolesFind(exampleRole.getTemplate(), onlyActive);
                result = new ArrayList<Role>(allRoles);
            }
        }

        return result;

    }

    /**
     * Sets the roles of this template to the roles belonging to the same template as the given example role.
     *
     * @param exampleRole A example role.
     */
    public void setRolesByExample(Role exampleRole) {
        setRolesByExampleId(exampleRole.getId());
    }

    /**
     * Sets the roles of this template by the id of an example role.
     *
     * @param id The id of the example role.
     */
    public void setRolesByExampleId(Integer id) {
        data.roleId = id;
        activeRoles = null;
        allRoles = null;
    }

    // ************************** User-Defined Field List. ****************
    public MetaDataObject getUserDefinedReviewFields(Review review) {

        // One cached MetaDataObject per review id, built from the active review fields at first
        // use. Field changes made later do not reach a review already cached in this object.
        MetaDataObject result = userDefinedReviewFieldsCache.get(review.getId());

        if (result == null) {
            result = MetaDataObject.createFromFields(getEngine(), getReviewFieldDescriptions(true), review);
            userDefinedReviewFieldsCache.put(review.getId(), result);
        }

        return result;
    }

    private final HashMap<Integer, MetaDataObject> userDefinedReviewFieldsCache = new HashMap<Integer, MetaDataObject>();

    public MetaDataObject getUserDefinedParticipantFields(Review review) {
        MetaDataObject result = userDefinedParticipantsFieldsCache.get(review.getId());

        if (result == null) {
            result = MetaDataObject.createFromFields(getEngine(), getParticipantFieldDescriptions(true), review);
            userDefinedParticipantsFieldsCache.put(review.getId(), result);
        }

        return result;
    }

    private final HashMap<Integer, MetaDataObject> userDefinedParticipantsFieldsCache = new HashMap<Integer, MetaDataObject>();

    /**
     * Not cached: each call builds a fresh object with no owner, holding the field defaults.
     */
    public MetaDataObject getUserDefinedDefectFieldDefaults() {

        // Get default values for defect fields
        return MetaDataObject.createFromFields(getEngine(), getDefectFieldDescriptions(true), null);
    }

    /**
     * @param defect
     * @return User defined field values for the given defect. The defect must be associated with this template.
     * @throws IllegalArgumentException if the defect is not associated this ReviewTemplate.
     */
    public MetaDataObject getUserDefinedDefectFields(Defect defect) {
        // Check the template before touching the cache, so a defect from another template never
        // gets an entry here.
        if (!defect.getReview().getTemplate().equals(this)) {
            throw new IllegalArgumentException("Defect's review has a different template.");
        }

        MetaDataObject result = userDefinedDefectFieldsCache.get(defect.getId());

        if (result == null) {
            result = MetaDataObject.createFromFields(getEngine(), getDefectFieldDescriptions(true), defect);
            userDefinedDefectFieldsCache.put(defect.getId(), result);
        }
        return result;
    }

    /**
     * Method returns user-defined field values that can be used as defaults when creating a new review.
     *
     * @return Default user defined field values for reviews.
     */
    public MetaDataObject getUserDefinedReviewFieldDefaults() {

        MetaDataObject result;

        // Not cached, and built with no owner, so each call returns fresh defaults that belong to
        // no review.
        result = MetaDataObject.createFromFields(getEngine(), getReviewFieldDescriptions(true), null);

        return result;

    }

    private final HashMap<Integer, MetaDataObject> userDefinedDefectFieldsCache = new HashMap<Integer, MetaDataObject>();

    /**
     * FOR INTERNAL USE ONLY!
     *
     * @param metaDataDescriptions
     */
    public void setReviewFieldDescriptions(
            List<MetaDataDescription> metaDataDescriptions) {

        // Only ids are stored, as a set, so duplicate descriptions collapse into one and list
        // order is lost; getFieldDescriptions restores order by sorting on sequence number and id.
        HashSet<Integer> templateFieldIds = new HashSet<Integer>(metaDataDescriptions.size());

        for (MetaDataDescription mdd : metaDataDescriptions) {
            templateFieldIds.add(mdd.getId());
        }

        MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
        metaData.setIntegerSet(REVIEW_FIELDS, templateFieldIds);
    }

    /**
     * FOR INTERNAL USE ONLY!
     *
     * @param metaDataDescriptions
     */
    public void setParticipantFieldDescriptions(
            List<MetaDataDescription> metaDataDescriptions) {

        HashSet<Integer> templateFieldIds = new HashSet<Integer>(metaDataDescriptions.size());

        for (MetaDataDescription mdd : metaDataDescriptions) {
            templateFieldIds.add(mdd.getId());
        }

        MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
        metaData.setIntegerSet(PARTICIPANT_FIELDS, templateFieldIds);
    }

    /**
     * FOR INTERNAL USE ONLY!
     *
     * @param disabledExternalLinks
     */
    public void setDisabledExternalLinks(ExternalLink[] disabledExternalLinks) {

        HashSet<Integer> externalLinkIds = new HashSet<Integer>(disabledExternalLinks.length);

        for (int i = 0; i < disabledExternalLinks.length; i++) {
            externalLinkIds.add(disabledExternalLinks[i].getId());
        }

        MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_EXTERNAL_LINKS);
        metaData.setIntegerSet(DISABLED_EXTERNAL_LINKS, externalLinkIds);
    }

    /**
     * Gets all review field descriptions associated with this template.
     *
     * @param onlyActive if true, only return active review field descriptions, otherwise return all descriptions.
     * @return Returns all review field descriptions associated with this template, never null.
     */
    public List<MetaDataDescription> getReviewFieldDescriptions(boolean onlyActive) {

        return getFieldDescriptions(REVIEW_FIELDS, onlyActive);
    }

    /**
     * Gets all participant field descriptions associated with this template.
     *
     * @param onlyActive if true, only return active participant field descriptions, otherwise return all descriptions.
     * @return Returns all participant field descriptions associated with this template, never null.
     */
    public List<MetaDataDescription> getParticipantFieldDescriptions(boolean onlyActive) {

        return getFieldDescriptions(PARTICIPANT_FIELDS, onlyActive);
    }

    /**
     * Gets all disabled external links associated with this template.
     *
     * @return Returns all disabled external links associated with this template, never null, but maybe empty.
     */
    public List<ExternalLink> getDisabledExternalLinks() {

        List<ExternalLink> results;

        MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_EXTERNAL_LINKS);
        Set<Integer> externalLinkIds = metaData.getIntegerSet(DISABLED_EXTERNAL_LINKS);

        // No stored set means no links are disabled, and the immutable empty list is returned.
        if (externalLinkIds == null) {
            results = Collections.emptyList();
        } else {
            results = getEngine().queryObjectsByIds(ExternalLinkData.class, externalLinkIds);
        }

        return (results);
    }

    /**
     * FOR INTERNAL USE ONLY!
     *
     * @param metaDataDescriptions
     */
    public void setDefectFieldDescriptions(
            List<MetaDataDescription> metaDataDescriptions) {

        HashSet<Integer> templateFieldIds = new HashSet<Integer>(metaDataDescriptions.size());

        for (MetaDataDescription mdd : metaDataDescriptions) {
            templateFieldIds.add(mdd.getId());
        }

        MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
        metaData.setIntegerSet(DEFECT_FIELDS, templateFieldIds);
    }

    /**
     * Gets all defect field descriptions associated with this template.
     *
     * @return Returns all defect field descriptions associated with this template, never null.
     */
    public List<MetaDataDescription> getDefectFieldDescriptions(boolean onlyActive) {
        return getFieldDescriptions(DEFECT_FIELDS, onlyActive);
    }

    private List<MetaDataDescription> getFieldDescriptions(String fieldCategory, boolean onlyActive) {
        List<MetaDataDescription> results;

        MetaDataObject metaData = getMetaData(TEMPLATE_CUSTOM_FIELDS);
        Set<Integer> templateFieldIds = metaData.getIntegerSet(fieldCategory);

        // A category that was never set yields an empty immutable list rather than null.
        if (templateFieldIds == null) {
            results = Collections.emptyList();
        } else {
            results = getEngine().queryObjectsByIds(MetaDataDescriptionData.class,
                    templateFieldIds);
        }

        // sort the descriptions by sequence number, then by id
        Collections.sort(results, new Comparator<MetaDataDescription>() {

            public int compare(MetaDataDescription d1, MetaDataDescription d2) {
                int cmp;

                cmp = CompareUtils.compare(d1.getSequenceNumber(),
                        d2.getSequenceNumber());

                if (cmp == 0) {
                    cmp = d1.getId().compareTo(d2.getId());
                }

                return (cmp);
            }
        });

        if (onlyActive) {
            // Filter a copy, never the list in hand: it may be the immutable empty list or the
            // list returned by queryObjectsByIds.
            results = new ArrayList<MetaDataDescription>(results);

            Iterator<MetaDataDescription> iter = results.iterator();

            while (iter.hasNext()) {
                if (!iter.next().isActive()) {
                    iter.remove();
                }
            }
        }

        return (results);
    }

    /**
     * This is an internal method that is required to create default definitions for user defined fields.
     *
     * @param engine
     * @param prompt
     * @param description
     * @param sequence
     * @param perUser
     * @return Review field meta data description
     */
    public static MetaDataDescription createUserDefinedReviewMultiSelectValue(Engine engine,
                                                                              String prompt, String description, int sequence, boolean perUser) {

        return CustomFieldBuilder.reviewField(prompt, CustomFieldBuilder.Type.MULTI_SELECTION).setDescription(description).setSequence(sequence).setPerUser(perUser).build

                (engine);

    }

    /**
     * This is an internal method that adds the given field to the review fields of the template,
     * if exactly one template exists.
     *
     * @param engine
     * @param field
     */
    public static synchronized void updateDefaultTemplateReviewFields(Engine engine, MetaDataDescription field) {

        // A limit of 2 is enough to tell "exactly one" from "more than one": with 5 templates the
        // query returns 2, the size check fails and nothing is changed.
        List<ReviewTemplate> templates = engine.reviewTemplatesFind(false, 2);

        if (templates.size() == 1) {
            ReviewTemplate template = templates.get(0);
            // Copy before adding, because getFieldDescriptions can return Collections.emptyList(),
            // which throws on add. Inactive fields are read too (false) so that writing the list
            // back does not drop them from the template.
            List<MetaDataDescription> descriptions = new ArrayList<MetaDataDescription>(
                    template.getReviewFieldDescriptions(false));
            descriptions.add(field);
            template.setReviewFieldDescriptions(descriptions);
            // The set call above writes into this instance's metadata. Refreshing makes the next
            // update in this class load the stored state instead of reusing it.
            template.refresh();//refresh so that subsequent updates do not mess up with the same instance
        }
    }

    /**
     * This is an internal method that adds the given field to the participant fields of the template,
     * if exactly one template exists.
     *
     * @param engine
     * @param field
     */
    public static synchronized void updateDefaultTemplateParticipantFields(Engine engine, MetaDataDescription field) {

        List<ReviewTemplate> templates = engine.reviewTemplatesFind(false, 2);

        if (templates.size() == 1) {
            ReviewTemplate template = templates.get(0);
            List<MetaDataDescription> descriptions = new ArrayList<MetaDataDescription>(
                    template.getParticipantFieldDescriptions(false));
            descriptions.add(field);
            template.setParticipantFieldDescriptions(descriptions);
            template.refresh();//refresh so that subsequent updates do not mess up
            // with the same instance
        }
    }

    /**
     * Removes review fields of the "AdminDefectFields" category from all review templates.
     *
     * @param engine
     */
    public static synchronized void purgeDefectFieldsFromReviewTemplates(Engine engine) {

        // This handles at most the first 1000 templates the query returns. Each template is
        // rewritten and refreshed even when no field was removed.
        List<ReviewTemplate> templates = engine.reviewTemplatesFind(false, 1000);

        if (templates != null) {
            for (ReviewTemplate template : templates) {
                // Copy so that iter.remove works even when the stored set is empty and an
                // immutable list comes back.
                List<MetaDataDescription> descriptions = new ArrayList<MetaDataDescription>(
                        template.getReviewFieldDescriptions(false));
                Iterator<MetaDataDescription> iter = descriptions.iterator();
                while (iter.hasNext()) {
                    if ("AdminDefectFields".equals(iter.next().getCategory())) {
                        iter.remove();
                    }
                }

                template.setReviewFieldDescriptions(descriptions);
                template.refresh();//refresh so that subsequent updates do not mess up with the same instance
            }
        }
    }

    /**
     * This is an internal method that adds the given field to the defect fields of the template,
     * if exactly one template exists.
     *
     * @param engine
     * @param field
     */
    public static synchronized void updateDefaultTemplateDefectFields(Engine engine, MetaDataDescription field) {
        List<ReviewTemplate> templates = engine.reviewTemplatesFind(false, 2);

        if (templates.size() == 1) {
            ReviewTemplate template = templates.get(0);
            List<MetaDataDescription> descriptions = new ArrayList<MetaDataDescription>(
                    template.getDefectFieldDescriptions(false));
            descriptions.add(field);
            template.setDefectFieldDescriptions(descriptions);
            template.refresh();//refresh so that subsequent updates do not mess up
            // with the same instance
        }
    }

    /**
     * Finds the template with name = CODE_REVIEWER_TEMPLATE_NAME. If this template doesn't exist it is created.
     *
     * @param engine - the engine
     * @return ReviewTemplate
     */
    public static ReviewTemplate getSimpleTemplate(Engine engine) {
        ReviewTemplate template;
        // An existing template is returned unchanged. Only a missing one triggers
        // setUpSimpleTemplate, which also deactivates all other templates.
        template = engine.reviewTemplateByName(CODE_REVIEWER_TEMPLATE_NAME);
        if (template == null) {
            template = setUpSimpleTemplate(engine);
        }
        return template;
    }

    /**
     * Sets up the simple template and makes it the only active and default template.
     * If the template doesn't exist, it will create a new one.
     *
     * @param engine - The engine.
     * @return ReviewTemplate
     */
    static ReviewTemplate setUpSimpleTemplate(Engine engine) {
        ReviewTemplate template = engine.reviewTemplateByName(CODE_REVIEWER_TEMPLATE_NAME);
        if (template == null) {
            template = engine.reviewTemplateCreate(CODE_REVIEWER_TEMPLATE_NAME, CODE_REVIEWER_TEMPLATE_DESCRIPTION);
        }

        // setup roles
        template.setRolesByExampleId(1);

        // create the overview field
        MetaDataDescription mddReviewOverview = CustomFieldBuilder.reviewField(CODE_REVIEWER_OVERVIEW_FIELD_PROMPT, CustomFieldBuilder.Type.BIG_STRING).setSequence(1).build(engine);

        // This replaces any review fields the template had before with the single overview field.
        template.setReviewFieldDescriptions(Collections.singletonList(mddReviewOverview));

        // no defect fields for this template
        template.setDefectFieldDescriptions(Collections.<MetaDataDescription>emptyList());

        // Mark the simple template as default & active and others as active false/default false.
        for (ReviewTemplate t : engine.reviewTemplatesFind(false, 10000)) {
            boolean isSimpleTemplate = t.equals(template);
            t.setActive(isSimpleTemplate);
            t.setDefault(isSimpleTemplate);
        }

        engine.saveAll();
        return template;

    }

    /**
     * FOR INTERNAL USE ONLY!
     *
     * @param engine
     */
    static void createSystemMetaData(Engine engine) {

        // These register the three integer sets that getMetaData(TEMPLATE_CUSTOM_FIELDS) later
        // reads and writes. Each group's defaults object is created only after all descriptions of
        // that group exist.
        engine.metaDataDescriptionCreate(TEMPLATE_CUSTOM_FIELDS, REVIEW_FIELDS,
                MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
        engine.metaDataDescriptionCreate(TEMPLATE_CUSTOM_FIELDS, PARTICIPANT_FIELDS,
                MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
        engine.metaDataDescriptionCreate(TEMPLATE_CUSTOM_FIELDS, DEFECT_FIELDS,
                MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);

        MetaDataObject.createForDefaults(engine, TEMPLATE_CUSTOM_FIELDS);

        engine.metaDataDescriptionCreate(TEMPLATE_DISABLED_EXTERNAL_LINKS,
                DISABLED_EXTERNAL_LINKS, MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);

        MetaDataObject.createForDefaults(engine, TEMPLATE_DISABLED_EXTERNAL_LINKS);

    }
}
