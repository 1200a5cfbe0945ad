/*
 * Wraps a stored review template record (name, description, Y/N flags, example role id) and lets
 * callers read and change its settings. Its custom field lists and its sets of disabled external
 * links and remote systems live in metadata objects under fixed group and field names, which
 * createSystemMetaData registers. Field-description reads and writes go through the engine with
 * the template's TEMPLATE_CUSTOM_FIELDS metadata object. Per-review, per-defect and
 * per-checklist-item field values are built once and kept in id-keyed maps. cloneTemplate copies
 * settings, checklists, roles, disabled sets and remote-system relations into a new template and
 * saves both templates.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.customfields.CustomFieldBuilder;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.util.UtcDateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Acts as a drop-down item whose value is the id as text and whose label is the name. Each
 * instance also caches its role lists and its custom field value objects.
 */
public class ReviewTemplate extends EngineObjectBase<ReviewTemplate, ReviewTemplateData> implements IDropDownItem
{
	public static final ReviewTemplate[] EMPTY_ARRAY = new ReviewTemplate[0];

    public static final String TEMPLATE_ID_APPENDIX_IN_DROPDOWN_ITEM_NAME = " (id ";
    /**
     * Group name for the template's custom field metadata; createSystemMetaData registers
     * REVIEW_FIELDS, PARTICIPANT_FIELDS and DEFECT_FIELDS under it, each as an integer set.
     */
    public static final String TEMPLATE_CUSTOM_FIELDS = "TemplateCustomFields";
    public static final String REVIEW_FIELDS = "ReviewFields";
    public static final String DEFECT_FIELDS = "DefectFields";
    public static final String PARTICIPANT_FIELDS = "ParticipantFields";
    public static final String CHECKLIST_FIELDS = "ChecklistFields";

    /**
     * Each group/field pair below holds one integer set of the ids of the external links or remote
     * systems that this template turns off.
     */
    private static final String DISABLED_EXTERNAL_LINKS = "DisabledExternalLinks";
    private static final String TEMPLATE_DISABLED_EXTERNAL_LINKS = "TemplateDisabledExternalLinks";
    private static final String DISABLED_REMOTE_SYSTEMS_LINKING = "DisabledRemoteSystemsLinking";
    private static final String TEMPLATE_DISABLED_REMOTE_SYSTEMS_LINKING = "TemplateDisabledRemoteSystemsLinking";
    /**
     * getSimpleTemplate looks this name up before it looks up the product name.
     */
    private static final String LEGACY_CODEREVIEWER_TEMPLATE_NAME = "CodeReviewer";

    /**
     * Filled by the first getRoles call for each onlyActive value and reused by later calls.
     */
    private List<Role> activeRoles;
    private List<Role> allRoles;

    public String getValue()
    {
        return Integer.toString(getId());
    }

    public String getHelpText()
    {
        return null;
    }

    public String getDisplayName()
    {
        return this.data.name;
    }

    public static Comparator<ReviewTemplate> getComparatorByDisplayName() {
        return COMPARATOR_BY_DISPLAY_NAME;
    }

    /**
     * Compares names without regard to case, so "alpha" sorts before "Beta" even though 'B' comes
     * before 'a' in plain char order.
     */
    private final static Comparator<ReviewTemplate> COMPARATOR_BY_DISPLAY_NAME = new Comparator<ReviewTemplate>() {
        public int compare(ReviewTemplate x, ReviewTemplate y)
        {
            return x.getDisplayName().compareToIgnoreCase(y.getDisplayName());
        }
    };

    private Engine engine;
    /**
     * Resolved during construction, after the superclass constructor has run. Every
     * field-description read and write below passes this same object to the engine.
     */
    private MetaDataObject metaDataTemplateCustomField = getMetaData(TEMPLATE_CUSTOM_FIELDS);

    public ReviewTemplate(Engine engine, ReviewTemplateData data)
    {
        super(engine, data);
        this.engine = engine;
    }

    public String getName()
    {
        return this.data.name;
    }

    public void setName(String value)
    {
        this.data.name = value;
    }

    public String getDescription()
    {
        return this.data.description;
    }

    /**
     * Sets the description of the template
     *
     * @param value the description to set
     */
    public void setDescription(String value)
    {
        this.data.description = value;
    }

    /**
     * True only when the stored flag is Y.
     */
    public boolean getUseReviewRejectReason()
    {
        return this.data.rejReason.equals(Engine.CHAR_Y);
    }

    public void setReviewRejectReason(boolean value)
    {
        this.data.rejReason = value ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /**
     * Returns if comments are allowed during a rework step
     *
     * @return true if comments are allowed during a rework step
     */
    public boolean isCommentsDuringReworkEnabled()
    {
        return this.data.isCommentsDuringRework.equals(Engine.CHAR_Y);
    }

    /**
     * Sets whether comments may be added during a rework step
     *
     * @param value true if comments are allowed during a rework step
     */
    public void setCommentsDuringRework(boolean value)
    {
        this.data.isCommentsDuringRework = value ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public boolean isCommentsAfterDeadlineEnabled()
    {
        return this.data.isCommentsAfterDeadline.equals(Engine.CHAR_Y);
    }

    public void setCommentsAfterDeadline(boolean value)
    {
        this.data.isCommentsAfterDeadline = value ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /**
     * Returns null when the template's flag is N or the system-wide reasons text is empty.
     * Otherwise it splits that text on CR and LF characters.
     */
    public ArrayList<String> getReviewRejectReason()
    {
        ArrayList<String> reasonsList = null;

        // Only a stored N leads to null here, whereas getUseReviewRejectReason requires a Y to
        // report true.
        if(this.data.rejReason.equals(Engine.CHAR_N))
            return null;
        String reasons = engine.getSystemGlobals().getReviewRejectReasons();
        if(reasons.isEmpty())
            return null;
        // Each of CR and LF is a separator, and runs of them count as one, so "Bad\r\n\r\nLate"
        // yields ["Bad", "Late"] with no empty entries.
        String[] msgs = StringUtils.split(reasons, "\r\n");
        reasonsList = new ArrayList<>(Arrays.asList(msgs));

        return reasonsList;
    }

    public boolean isDefault()
    {
        return this.data.isDefault.equals(Engine.CHAR_Y);
    }

    /**
     * Package-private; setUpSimpleTemplate uses it to make the simple template the only default.
     */
    void setDefault(boolean value)
    {
        this.data.isDefault = value ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    public boolean isActive()
    {
        return this.data.active.equals(Engine.CHAR_Y);
    }

    public void setActive(boolean value)
    {
        this.data.active = value ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /**
     * Returns the default checklist for the template
     *
     * @return the default checklist
     */
    public Checklist getDefaultCheckList()
    {
        return getEngine().reviewTemplateChecklistDefault(this.data.id);
    }

    /**
     * Returns the checklists list of the template
     *
     * @param onlyEnabled if true only enabled checklists will be returned
     * @return list of checklist's data related to the template
     */
    public List<ReviewTemplateChecklists> getReviewTemplateChecklists(boolean onlyEnabled)
    {
        return getEngine().reviewTemplateChecklistsFind(onlyEnabled, this.getId());
    }

    /**
     * Returns the checklists list of the template
     *
     * @return list of checklists related to the template
     */
    public List<Checklist> getChecklists()
    {
        // Includes enabled checklist links only. Links whose checklist does not load are dropped
        // by the null filter.
        return getEngine().reviewTemplateChecklistsFind(true, this.getId()).stream()
            .map(ReviewTemplateChecklists::getChecklist).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public boolean isRemoteSystemLinksEnabled()
    {
        return Engine.CHAR_Y.equals(this.data.isRSLEnabled);
    }

    public void setRemoteSystemLinksEnabled(boolean isEnabled)
    {
        this.data.isRSLEnabled = isEnabled ? Engine.CHAR_Y : Engine.CHAR_N;
    }

    /**
     * The role list is found through an example role: the role stored as roleId is loaded, and the
     * engine lists the roles of that role's template. The first call for each onlyActive value
     * returns the cached list itself, and later calls return copies of it.
     */
    public List<Role> getRoles(boolean onlyActive)
    {
        List<Role> result = null;

        if (onlyActive)
        {
            if (activeRoles != null)
            {
                result = new ArrayList<>(activeRoles);
            } else
            {
                // The cache is empty, so the example role is loaded here. setRolesByExampleId does
                // not reset either cache.
                Role exampleRole = getEngine().loadEngineObjectById(Role.class, this.data.roleId);
                result = activeRoles = getEngine().rolesFind(exampleRole.getTemplate(), onlyActive);
            }
        } else
        {
            if (allRoles != null)
            {
                result = new ArrayList<Role>(allRoles);
            } else
            {
                Role exampleRole = getEngine().loadEngineObjectById(Role.class, this.data.roleId);
                result = allRoles = getEngine().rolesFind(exampleRole.getTemplate(), onlyActive);
            }
        }

        return result;
    }

	/**
	 * Stores only the example role's id; getRoles and getRole resolve it again on each call.
	 */
	public void setRolesByExample(Role exampleRole)
    {
        setRolesByExampleId(exampleRole.getId());
    }

    public int getRoleId()
    {
        return this.data.roleId;
    }

    public Role getRole()
    {
        return getEngine().loadEngineObjectById(Role.class, this.data.roleId);
    }

    public void setRolesByExampleId(Integer id)
    {
        this.data.roleId = id;
    }

    /**
     * Builds the review's custom field values from the active review field descriptions on first
     * request, then returns the same object for that review id.
     */
    public MetaDataObject getUserDefinedReviewFields(Review review)
    {
        MetaDataObject result = userDefinedReviewFieldsCache.get(review.getId());
        if (result == null)
        {
            result = MetaDataObject.createFromFields(getEngine(), getReviewFieldDescriptions(true), review);
            userDefinedReviewFieldsCache.put(review.getId(), result);
        }

        return result;
    }

    /**
     * Keyed by review id; filled by getUserDefinedReviewFields.
     */
    private final HashMap<Integer, MetaDataObject> userDefinedReviewFieldsCache = new HashMap<>();

    /**
     * Keyed by review id, so one participant field object is shared per review.
     */
    public MetaDataObject getUserDefinedParticipantFields(Review review)
    {
        MetaDataObject result = userDefinedParticipantsFieldsCache.get(review.getId());
        if (result == null)
        {
            result = MetaDataObject.createFromFields(getEngine(), getParticipantFieldDescriptions(true), review);
            userDefinedParticipantsFieldsCache.put(review.getId(), result);
        }

        return result;
    }

    /**
     * Unlike the other getters, this one takes its field descriptions from the checklist item
     * rather than from this template's field lists.
     */
    public MetaDataObject getUserDefinedChecklistItemsFields(ReviewChecklistItem reviewChecklistItem)
    {
        MetaDataObject result = userDefinedChecklistItemsFieldsCache.get(reviewChecklistItem.getId());
        if (result == null)
        {
            result = MetaDataObject.createFromFields(getEngine(), reviewChecklistItem.getChecklistItemFieldDescriptions(true), reviewChecklistItem);
            userDefinedChecklistItemsFieldsCache.put(reviewChecklistItem.getId(), result);
        }

        return result;
    }

    private final HashMap<Integer, MetaDataObject> userDefinedParticipantsFieldsCache = new HashMap<>();
    private final HashMap<Integer, MetaDataObject> userDefinedChecklistItemsFieldsCache = new HashMap<>();

    /**
     * Built with no owner object and not cached, so each call returns a new defaults object.
     */
    public MetaDataObject getUserDefinedDefectFieldDefaults()
    {
        return MetaDataObject.createFromFields(getEngine(), getDefectFieldDescriptions(true), null);
    }

    /**
     * Rejects a defect whose review uses another template before the cache is read, so the cache
     * holds only this template's defects.
     */
    public MetaDataObject getUserDefinedDefectFields(Defect defect)
    {
        if (!defect.getReview().getTemplate().equals(this))
            throw new IllegalArgumentException("Defect's review has a different template.");
        MetaDataObject result = userDefinedDefectFieldsCache.get(defect.getId());
        if (result == null)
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

    private final HashMap<Integer, MetaDataObject> userDefinedDefectFieldsCache = new HashMap<>();

    public void setReviewFieldDescriptions(List<MetaDataDescription> metaDataDescriptions)
    {
        setMetaDataFieldDescriptions(metaDataDescriptions, REVIEW_FIELDS);
    }

    public void setParticipantFieldDescriptions(List<MetaDataDescription> metaDataDescriptions)
    {
        setMetaDataFieldDescriptions(metaDataDescriptions, PARTICIPANT_FIELDS);
    }

    /**
     * Collects the ids into a set, so duplicate links collapse to one id, and replaces the whole
     * stored set. An empty array stores an empty set.
     */
    public void setDisabledExternalLinks(ExternalLink[] disabledExternalLinks)
    {
        HashSet<Integer> externalLinkIds = new HashSet<>(disabledExternalLinks.length);

        for (int f = 0; f < disabledExternalLinks.length; f++)
        {
            externalLinkIds.add(disabledExternalLinks[f].getId());
        }

        MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_EXTERNAL_LINKS);
        metaData.setIntegerSet(DISABLED_EXTERNAL_LINKS, externalLinkIds);
    }

    /**
     * Same approach as setDisabledExternalLinks, for remote system ids.
     */
    public void setDisabledRemoteSystemsLinking(RemoteSystem[] disabledRemoteSystems)
    {
        HashSet<Integer> disabledRemoteSystemIds = new HashSet<>(disabledRemoteSystems.length);

        for (int idx = 0; idx < disabledRemoteSystems.length; idx++)
        {
            disabledRemoteSystemIds.add(disabledRemoteSystems[idx].getId());
        }

        MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_REMOTE_SYSTEMS_LINKING);
        metaData.setIntegerSet(DISABLED_REMOTE_SYSTEMS_LINKING, disabledRemoteSystemIds);
    }

    /**
     * Reads the current disabled list, appends the link and rewrites the whole set. Disabling a
     * link that is already disabled leaves the set unchanged, because ids are deduplicated.
     */
    public void disableExternalLink(ExternalLink externalLink)
    {
        List<ExternalLink> disabledExternalLinks = new ArrayList<ExternalLink>(getDisabledExternalLinks());
        disabledExternalLinks.add(externalLink);
        setDisabledExternalLinks(disabledExternalLinks.toArray(new ExternalLink[disabledExternalLinks.size()]));
    }

    public List<MetaDataDescription> getReviewFieldDescriptions(boolean returnActiveOnly)
    {
        return getMetaDataFieldDescriptions(REVIEW_FIELDS, returnActiveOnly);
    }

    /**
     * The REVIEW_FIELDS, PARTICIPANT_FIELDS and DEFECT_FIELDS getters all delegate here, passing
     * the template's TEMPLATE_CUSTOM_FIELDS metadata object.
     */
    public List<MetaDataDescription> getMetaDataFieldDescriptions(String fieldName, boolean returnActiveOnly) {
        return engine.getMetaDataFieldDescriptions(fieldName, returnActiveOnly, metaDataTemplateCustomField);
    }

    public List<MetaDataDescription> getParticipantFieldDescriptions(boolean returnActiveOnly)
    {
        return getMetaDataFieldDescriptions(PARTICIPANT_FIELDS, returnActiveOnly);
    }

    /**
     * If no set was ever stored, returns an empty immutable list. Otherwise the engine loads the
     * links by their ids.
     */
    public List<ExternalLink> getDisabledExternalLinks() {
        MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_EXTERNAL_LINKS);
        Set<Integer> externalLinkIds = metaData.getIntegerSet(DISABLED_EXTERNAL_LINKS);
        List<ExternalLink> results;
        if (externalLinkIds == null)
            results = Collections.emptyList();
        else
            results = getEngine().queryObjectsByIds(ExternalLinkData.class, externalLinkIds);
        return results;
    }

    public List<RemoteSystem> getDisabledRemoteSystemsLinking()
    {
        MetaDataObject metaData = getMetaData(TEMPLATE_DISABLED_REMOTE_SYSTEMS_LINKING);
        Set<Integer> remoteSystemIds = metaData.getIntegerSet(DISABLED_REMOTE_SYSTEMS_LINKING);
        List<RemoteSystem> results;
        if (remoteSystemIds == null)
            results = Collections.emptyList();
        else
            results = getEngine().queryObjectsByIds(RemoteSystemData.class, remoteSystemIds);
        return results;
    }

    public void setDefectFieldDescriptions(List<MetaDataDescription> metaDataDescriptions)
    {
        setMetaDataFieldDescriptions(metaDataDescriptions, DEFECT_FIELDS);
    }

    /**
     * Every setter for a custom field list ends here, with the field name choosing the list.
     */
    public void setMetaDataFieldDescriptions(List<MetaDataDescription> metaDataDescriptions, String fieldName) {
        engine.setMetaDataFieldDescriptions(metaDataDescriptions, metaDataTemplateCustomField, fieldName);
    }

    public List<MetaDataDescription> getDefectFieldDescriptions(boolean returnActiveOnly)
    {
        return getMetaDataFieldDescriptions(DEFECT_FIELDS, returnActiveOnly);
    }

    /**
     * Creates a copy of this template
     *
     * @param disableCurrent if true the current (source) template will be disabled
     * @return the newly created (destination) template
     */
    public ReviewTemplate cloneTemplate(boolean disableCurrent)
    {
        // The new template gets the same name and description. Only active review, defect and
        // participant field descriptions are carried over.
        ReviewTemplate templateNew = engine.reviewTemplateCreate(getName(), getDescription());
        templateNew.setReviewRejectReason(getUseReviewRejectReason());
        templateNew.setReviewFieldDescriptions(getReviewFieldDescriptions(true));
        templateNew.setDefectFieldDescriptions(getDefectFieldDescriptions(true));
        // Participant fields and checklists are copied only when the product's feature set
        // supports them.
        if (Product.getFeatures().supportsParticipantCustomFields())
        {
            templateNew.setParticipantFieldDescriptions(getParticipantFieldDescriptions(true));
        }
        if (Product.getFeatures().supportsChecklists())
        {
            // Passing false copies every checklist link, disabled ones included, with its
            // mandatory and default flags.
            List<ReviewTemplateChecklists> reviewTemplateChecklists = getReviewTemplateChecklists(false);
            reviewTemplateChecklists.forEach(reviewTemplateChecklist -> getEngine()
                .reviewTemplateChecklistCreate(templateNew.getId(), reviewTemplateChecklist.getChecklistId(),
                    reviewTemplateChecklist.isChecklistMandatory(), reviewTemplateChecklist.isChecklistDefault()));
        }
        // The copy points at the same example role, so getRoles on it resolves the same role set.
        templateNew.setRolesByExampleId(getRoleId());
        // Each list is turned into an array so that it can go through the setters, which store
        // only the ids.
        List<ExternalLink> externalLinks = getDisabledExternalLinks();
        ExternalLink[] externalLinksArray = new ExternalLink[externalLinks.size()];
        templateNew.setDisabledExternalLinks(externalLinks.toArray(externalLinksArray));
        List<RemoteSystem> remoteSystems = getDisabledRemoteSystemsLinking();
        RemoteSystem[] remoteSystemsArray = new RemoteSystem[remoteSystems.size()];
        templateNew.setDisabledRemoteSystemsLinking(remoteSystems.toArray(remoteSystemsArray));

        // Each remote-system relation found for this template id is recreated for the new template
        // with its auto-create-defect flag and default project.
        List<RemoteSystemReviewTemplateRelation> remoteSystemReviewTemplateRelations = engine.getRemoteSystemReviewTemplateRelations(0, getId(), null, false);
        for (RemoteSystemReviewTemplateRelation relation : remoteSystemReviewTemplateRelations)
        {
            engine.remoteSystemReviewTemplateRelationCreateOrUpdate(templateNew.getId(), relation.getRemoteSystemId(), relation.getAutoCreateDefect(), relation.getDefaultProject());
        }

        // The source template is deactivated. It gets a timestamped description only when its
        // description is empty, e.g. "Automatically updated on <UTC time>UTC".
        if (disableCurrent)
        {
            setActive(false);
            if (StringUtils.isEmpty(getDescription()))
                setDescription("Automatically updated on " + UtcDateUtils.UTC(System.currentTimeMillis()).toString() + "UTC");
        }

        // Persists the new template and any changes made to this one in a single save.
        engine.saveAll();

        return templateNew;
    }

    public static MetaDataDescription createUserDefinedReviewMultiSelectValue(Engine engine, String prompt,
                                                                              String description, int sequence, boolean perUser)
    {
        return CustomFieldBuilder
                .reviewField(prompt, CustomFieldBuilder.Type.MULTI_SELECTION)
                .setDescription(description)
                .setSequence(sequence)
                .setPerUser(perUser)
                .build(engine);
    }

    /**
     * Synchronized on the class so that two callers don't rewrite the same templates at once. For
     * each template returned for 1000, it drops every review field description, active or not,
     * whose category is AdminDefectFields, writes the rest back and refreshes the template.
     */
    public static synchronized void purgeDefectFieldsFromReviewTemplates(Engine engine)
    {
        List<ReviewTemplate> templates = engine.getReviewTemplatesList(1000);

        if (templates != null)
        {
            for (ReviewTemplate template : templates)
            {
                // The removal runs on a copy, so the list returned by the engine is not changed.
                List<MetaDataDescription> descriptions = new ArrayList<>(template.getReviewFieldDescriptions(false));
                Iterator<MetaDataDescription> iter = descriptions.iterator();
                while (iter.hasNext())
                {
                    if ("AdminDefectFields".equals(iter.next().getCategory()))
                        iter.remove();
                }

                template.setReviewFieldDescriptions(descriptions);
                template.refresh();
            }
        }
    }

    /**
     * Looks up the legacy name first, then the product name, and creates a template only when
     * neither exists.
     */
    public static ReviewTemplate getSimpleTemplate(Engine engine) {
        ReviewTemplate template = engine.reviewTemplateByName(LEGACY_CODEREVIEWER_TEMPLATE_NAME);
        if (template != null)
            return template;
        // Both the lookup name and the name of a newly created template come from the current
        // product name.
        String templateName = Product.current.getProductName();
        template = engine.reviewTemplateByName(templateName);
        if (template != null)
            return template;
        String templateDescription = "The template used when " + Product.current.getProductName() + " is installed " +
                "instead of " + FeatureSetEnterprise.SINGLETON.getName();
        return setUpSimpleTemplate(engine, templateName, templateDescription);
    }

    /**
     * Creates the template with one big-text "Overview" review field at sequence 1 and no defect
     * fields.
     */
    private static ReviewTemplate setUpSimpleTemplate(Engine engine, String templateName, String templateDescription) {
        ReviewTemplate template = engine.reviewTemplateCreate(templateName, templateDescription);
        template.setRolesByExampleId(1);
        MetaDataDescription mddReviewOverview = CustomFieldBuilder.reviewField("Overview", CustomFieldBuilder.Type.BIG_STRING).setSequence(1).build(engine);
        template.setReviewFieldDescriptions(Collections.singletonList(mddReviewOverview));
        template.setDefectFieldDescriptions(Collections.<MetaDataDescription>emptyList());
        // Only the simple template stays active and becomes the default
        for (ReviewTemplate t : engine.getReviewTemplatesList(10000)) {
            // Every other template is set inactive and loses its default flag.
            boolean isSimpleTemplate = t.equals(template);
            t.setActive(isSimpleTemplate);
            t.setDefault(isSimpleTemplate);
        }
        // Saves the flag changes on all listed templates together with the new template.
        engine.saveAll();
        return template;
    }

    public static final DataValidator isChecklistMandatoryValidator = new DataValidator(1, 1).setSince(812);


    /**
     * For each of the three groups, the field descriptions are registered first and then the
     * group's defaults object is created. The getMetaData calls above read these groups.
     */
    static void createSystemMetaData(Engine engine)
    {
        engine.metaDataDescriptionCreate(TEMPLATE_CUSTOM_FIELDS, REVIEW_FIELDS, MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
        engine.metaDataDescriptionCreate(TEMPLATE_CUSTOM_FIELDS, PARTICIPANT_FIELDS, MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
        engine.metaDataDescriptionCreate(TEMPLATE_CUSTOM_FIELDS, DEFECT_FIELDS, MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
        MetaDataObject.createForDefaults(engine, TEMPLATE_CUSTOM_FIELDS);
        engine.metaDataDescriptionCreate(TEMPLATE_DISABLED_EXTERNAL_LINKS, DISABLED_EXTERNAL_LINKS, MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
        MetaDataObject.createForDefaults(engine, TEMPLATE_DISABLED_EXTERNAL_LINKS);
        engine.metaDataDescriptionCreate(TEMPLATE_DISABLED_REMOTE_SYSTEMS_LINKING, DISABLED_REMOTE_SYSTEMS_LINKING, MetaDataDescription.Type.INTEGER_SET, ReviewTemplate.class);
        MetaDataObject.createForDefaults(engine, TEMPLATE_DISABLED_REMOTE_SYSTEMS_LINKING);
    }
}
