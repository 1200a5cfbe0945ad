/*
 * Describes the settings of one custom field as get/set pairs: text members, a CustomFieldType, a
 * list of items, length bounds, the review phases where the field is visible or mandatory, and a
 * CustomFieldModifyRole. Every Boolean and Integer member is boxed, so each may be null.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;

import java.util.ArrayList;
import java.util.List;

public interface CustomFieldSettings {

    String getTitle();

    void setTitle(String title);

    String getDescription();

    void setDescription(String description);

    String getValidator();

    void setValidator(String validator);

    Boolean isRequired();

    void setRequired(Boolean required);

    List<ReviewPhase> getVisiblePhases();

    void setVisiblePhases(List<ReviewPhase> phases);

    CustomFieldType getCustomFieldType();

    void setCustomFieldType(CustomFieldType valueType);

    /**
     * The items are typed as the concrete ArrayList rather than List, so implementations must
     * accept and return that class.
     */
    ArrayList<String> getItems();

    void setItems(ArrayList<String> items);

    String getDefaultValue();

    void setDefaultValue(String defaultValue);

    Integer getMinimumLength();

    void setMinimumLength(Integer minimumLength);

    Integer getMaximumLength();

    void setMaximumLength(Integer maximumLength);

    List<ReviewPhase> getMandatoryPhases();

    void setMandatoryPhases(List<ReviewPhase> phases);

    /**
     * This is read-only here, because no matching setter is declared, unlike the other members.
     */
    Boolean isAnyPhaseMandatory();

    void setAllowInspectionReworkMoving(Boolean allow);

    Boolean isAllowInspectionReworkMoving();

    CustomFieldModifyRole getCustomFieldModifyRole();

    void setCustomFieldModifyRole(CustomFieldModifyRole customFieldModifyRole);
}
