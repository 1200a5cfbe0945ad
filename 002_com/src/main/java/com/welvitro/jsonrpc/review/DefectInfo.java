/*
 * Defect record that joins a defect id and a review id with a creator map, text, name, state,
 * external name, a string map of user-defined fields, location and creation date. Apart from the
 * ids and the two maps, every value is a plain string. DefectSummary extends it, and
 * DefectLogEntry reaches it through that subtype.
 */
package com.welvitro.jsonrpc.review;

import java.util.Map;

public interface DefectInfo extends HasDefectId, HasReviewId {

    public Map<String, String> getCreatorInfo();
    public void setCreatorInfo(Map<String, String> creatorInfo);

    public String getText();
    public void setText(String text);

    public String getName();
    public void setName(String name);

    public String getState();
    public void setState(String state);

    public String getExternalName();
    public void setExternalName(String externalName);

    public Map<String, String> getUserDefinedFields();
    public void setUserDefinedFields(Map<String, String> userDefinedFields);

    public String getLocation();
    public void setLocation(String location);

    public String getCreationDate();
    public void setCreationDate(String creationDate);
}
