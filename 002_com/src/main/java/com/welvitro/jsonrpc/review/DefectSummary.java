package com.welvitro.jsonrpc.review;

import com.welvitro.jsonrpc.systemadmin.CustomFieldSettingsTarget;
import com.welvitro.jsonrpc.user.Contributor;

import java.util.List;

/**
 * Extends DefectInfo with a creator id and Contributor, strings giving why modifying or deleting
 * is denied, and a list of CustomFieldSettingsTarget values. Conversation and DefectLogEntry both
 * hold it. Its custom field values use a different type from the CustomField list in
 * BaseDefectRequest.
 */
public interface DefectSummary extends DefectInfo {
    public Integer getCreatorId();
    public void setCreatorId(Integer creatorId);

    public Contributor getCreator();
    public void setCreator(Contributor creator);

    public String getWhyNotAllowedToModify();
    public void setWhyNotAllowedToModify(String whyNotAllowedToModify);

    public String getWhyNotAllowedToDelete();
    public void setWhyNotAllowedToDelete(String whyNotAllowedToDelete);

    public List<CustomFieldSettingsTarget> getCustomFieldValue();
    public void setCustomFieldValue(List<CustomFieldSettingsTarget> customFieldValue);
}
