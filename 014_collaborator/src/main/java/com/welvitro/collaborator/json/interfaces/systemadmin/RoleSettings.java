/*
 * Describes one role as get/set pairs: a numeric id, a system name, a name and a description,
 * minimum and maximum counts per review, and whether the role must sign.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin;

public interface RoleSettings {
    Integer getId();

    void setId(Integer id);

    String getSystemName();

    void setSystemName(String systemName);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    Integer getMinimumRequiredInReview();

    void setMinimumRequiredInReview(Integer minimumRequiredInReview);

    Integer getMaximumAllowedInReview();

    void setMaximumAllowedInReview(Integer maximumAllowedInReview);

    Boolean isRequiredToSign();

    void setRequiredToSign(Boolean requiredToSign);
}
