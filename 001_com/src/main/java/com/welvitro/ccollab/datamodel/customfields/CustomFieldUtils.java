/*
 * Static helpers for custom fields: message templates, the integer index that selects review,
 * participant, defect or checklist fields, and dispatch on that index to builders, stored
 * descriptions, sequence numbers and product limits. It also checks default values and the phase
 * settings of a field.
 */
package com.welvitro.ccollab.datamodel.customfields;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.MetaDataUtilities;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CustomFieldUtils
{
    public static String NO_LONGER_EXIST_MSG = 
        "The custom field you are editing no longer exists. It may have been deleted by another user.";
    
    /**
     * Templates with %s placeholders are meant to be filled with String.format.
     */
    public static String ALREADY_EXIST_MSG =
        "Field '%s' already exists.";
    
    public static String MAX_LOWER_MIN_MSG =
        "Field '%s' has a maximum that is lower than its minimum.";

    public static String LIMIT_CUSTOM_FIELD_MSG =
        "<p>You have the maximum number of custom fields of this type allowed by %s %s; Please consider upgrading.</p>";

    public static String INVALID_SETTING_COMBINATION_MSG =
        "Invalid combination of the 'Visible Phase' and the 'Due By Phase' setting values.";

    public static String INVALID_DEFAULT_VALUE_MSG =
        "Default value '%s' is not a valid entry for %s";

    public static String INVALID_TYPE_MSG =
        "Custom field type '%s' is not valid";

    public static String EMPTY_ID_MSG =
        "Custom field id is empty";
    
    /**
     * Valid indexes are 0 through 3; getBuilder, getCustomFieldDescription and getCustomFieldLimit
     * throw IllegalArgumentException for any other value.
     */
    public final static int REVIEW_CUSTOM_FIELD_INDEX = 0;
    public final static int PARTICIPANT_CUSTOM_FIELD_INDEX = 1;
    public final static int DEFECT_CUSTOM_FIELD_INDEX = 2;
    public final static int CHECKLIST_CUSTOM_FIELD_INDEX = 3;
    public final static int CUSTOM_FIELD_TYPE_COUNT = 4;

    public static boolean isValidDefaultDisplayName(MetaDataDescription description, String defaultDisplayName)
    {
        // For string fields, an empty or null default is accepted; otherwise its length must lie
        // in [min, max] inclusive, so with min 1 and max 5, "abcdef" (length 6) fails.
        if (description.getType() == MetaDataDescription.Type.STRING || description.getType() == MetaDataDescription.Type.STRINGBIG)
        {
            if (StringUtils.isNotEmpty(defaultDisplayName))
            {
                int length = defaultDisplayName.length();
                if (length < description.getMinimum() || length > description.getMaximum())
                {
                    return false;
                }
            }
        }
        else if (description.getType() == MetaDataDescription.Type.SELECTION)
        {
            // Selection defaults must match an item's display name, ignoring case; a null default
            // matches nothing, so it is rejected.
            return description.getDropDownItems(true).stream().anyMatch(
                item -> item.getDisplayName().equalsIgnoreCase(defaultDisplayName));
        }

        // Types not handled above accept any default.
        return true;
    }
    
    public static String getDefaultDisplayName(MetaDataDescription description, String defaultValue)
    {
        if (description.getType() == MetaDataDescription.Type.SELECTION)
        {
           // Matches on the item's value rather than its display name, ignoring case; it returns
           // null when nothing matches or the field is not a selection.
           return description.getDropDownItems(true).stream().filter(item -> item.getValue().equalsIgnoreCase(defaultValue))
                   .map(IDropDownItem::getDisplayName).findFirst().orElse(null);
        }

        return null;
    }
    
    public static boolean validateNewPhaseValues(Set<Phase> visiblePhases, int mandatoryPhaseBits, boolean allowMovingToRework)
    {
        // A field with no due-by phase is valid with any visible phases.
        if (mandatoryPhaseBits == AbstractPhasesManager.NO_PHASE)
        {
            return true;
        }
        if (mandatoryPhaseBits == AbstractPhasesManager.ANY_PHASE)
        {
            // A field due in every phase needs at least one visible phase.
            return visiblePhases.size() > 0;
        }
        if (allowMovingToRework)
        {
            // When moving to rework is allowed, the due-by bits are not checked; being visible in
            // planning, annotating, inspecting or rework is enough.
            return visiblePhases.contains(Phase.PLANNING)
                || visiblePhases.contains(Phase.ANNOTATING)
                || visiblePhases.contains(Phase.INSPECTING)
                || visiblePhases.contains(Phase.REWORK);
        }
        // Otherwise the mask must name exactly one phase, so 0x08 with only PLANNING visible is
        // invalid, and so is a combined mask like 0x0C.
        Phase dueByPhase = AbstractPhasesManager.getExistingPhase(mandatoryPhaseBits);
        if (dueByPhase == null)
        {
            return false;
        }

        return visiblePhases.contains(dueByPhase);
    }

    public static Object getValueFromString(String value, MetaDataDescription customField)
    {
        switch (customField.getType())
        {
            case STRING:
            case STRINGBIG:
                return value;

            case SELECTION:
            {
                // A selection value is given by its title and stored as the id of the matching
                // drop-down item.
                IDropDownItem item =
                        MetaDataUtilities.convertTitleToDropDownItem(value, customField.getDropDownItems(true));
                return MetaDataObject.getDropDownValueAsId(item);
            }
            default:
                // Types other than strings and single selections are not handled here.
                throw new UnsupportedOperationException(
                        "Type " + customField.getType() + " is not supported in CustomFieldUtils.getValueFromString()");
        }
    }

    public static CustomFieldBuilder getBuilder(String fieldName, CustomFieldBuilder.Type type, int index)
    {
        switch (index)
        {
            case REVIEW_CUSTOM_FIELD_INDEX:
                return CustomFieldBuilder.reviewField(fieldName, type);
            case PARTICIPANT_CUSTOM_FIELD_INDEX:
                return CustomFieldBuilder.reviewParticipantField(fieldName, type);
            case DEFECT_CUSTOM_FIELD_INDEX:
                return CustomFieldBuilder.defectField(fieldName, type);
            case CHECKLIST_CUSTOM_FIELD_INDEX:
                return CustomFieldBuilder.checklistField(fieldName, type);
        }
        throw new IllegalArgumentException("Wrong custom field index " + index);
    }

    public static List<MetaDataDescription> getCustomFieldDescription(Engine engine, int index)
    {
        switch (index)
        {
            case REVIEW_CUSTOM_FIELD_INDEX:
                // These category names match the ones used by the CustomFieldBuilder factories
                // that getBuilder calls for the same index.
                return engine.metaDataDescriptionsForCategory("AdminReviewFields", true);
            case PARTICIPANT_CUSTOM_FIELD_INDEX:
                return engine
                        .metaDataDescriptionsForCategory("AdminReviewParticipantFields",
                                true);
            case DEFECT_CUSTOM_FIELD_INDEX:
                return engine.metaDataDescriptionsForCategory("AdminDefectFields", true);
            case CHECKLIST_CUSTOM_FIELD_INDEX:
                return engine
                        .metaDataDescriptionsForCategory("AdminChecklistFields", true);
        }
        throw new IllegalArgumentException("Wrong custom field index " + index);
    }

    public static int getMaxSequenceNumber(Engine engine, int index)
    {
        List<MetaDataDescription> descriptions = getCustomFieldDescription(engine, index);
        // Takes the highest sequence number among the stored fields of the category chosen by
        // index.
        return MetaDataUtilities.getMaxSequenceNumber(descriptions);
    }

    public static int getCustomFieldLimit(int index)
    {
        switch (index)
        {
            case REVIEW_CUSTOM_FIELD_INDEX:
                // Limits come from the product's feature set, one per category.
                return Product.getFeatures().getReviewCustomFieldLimit();
            case PARTICIPANT_CUSTOM_FIELD_INDEX:
                return Product.getFeatures().getParticipantCustomFieldLimit();
            case DEFECT_CUSTOM_FIELD_INDEX:
                return Product.getFeatures().getDefectCustomFieldLimit();
            case CHECKLIST_CUSTOM_FIELD_INDEX:
                return Product.getFeatures().getChecklistCustomFieldLimit();
        }
        throw new IllegalArgumentException("Wrong custom field index " + index);
    }
}
