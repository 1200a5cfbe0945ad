/*
 * Extends DefectInfo with a creator id and a Contributor, plus three strings that give why fixing,
 * modifying or deleting the defect is not allowed.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import com.welvitro.collaborator.json.interfaces.review.Contributor;
import com.welvitro.collaborator.json.interfaces.systemadmin.CustomFieldSettingsTarget;

import java.util.List;

public interface DefectSummary extends DefectInfo {
    Integer getCreatorId();

    void setCreatorId(Integer creatorId);

    Contributor getCreator();

    void setCreator(Contributor creator);

    String getWhyNotAllowedToFix();

    void setWhyNotAllowedToFix(String whyNotAllowedToFix);

    String getWhyNotAllowedToModify();

    void setWhyNotAllowedToModify(String whyNotAllowedToModify);

    String getWhyNotAllowedToDelete();

    void setWhyNotAllowedToDelete(String whyNotAllowedToDelete);

    /**
     * These are typed CustomFieldSettingsTarget values, held apart from the inherited string map
     * of user defined fields.
     */
    List<CustomFieldSettingsTarget> getCustomFieldValue();

    void setCustomFieldValue(List<CustomFieldSettingsTarget> customFieldValue);
}
