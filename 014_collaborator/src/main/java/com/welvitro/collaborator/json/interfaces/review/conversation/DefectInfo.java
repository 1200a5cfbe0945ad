/*
 * Describes one defect, taking the defect and review ids from two inherited interfaces. It adds a
 * creator map, text, name, state, external name and an outdated flag. It also has a string map of
 * user defined fields, a location and a creation date.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

import java.util.Map;

public interface DefectInfo extends HasDefectId, HasReviewId {
    Map<String, String> getCreatorInfo();

    void setCreatorInfo(Map<String, String> creatorInfo);

    String getText();

    void setText(String text);

    String getName();

    void setName(String name);

    String getState();

    void setState(String state);

    String getExternalName();

    void setExternalName(String externalName);

    Boolean isOutdated();

    void setOutdated(Boolean outdated);

    Map<String, String> getUserDefinedFields();

    void setUserDefinedFields(Map<String, String> userDefinedFields);

    String getLocation();

    void setLocation(String location);

    String getCreationDate();

    void setCreationDate(String creationDate);
}
