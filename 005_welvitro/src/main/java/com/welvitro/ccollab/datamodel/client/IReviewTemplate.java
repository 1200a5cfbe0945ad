/*
 * Review template: name, description, default flag, roles, custom fields split by target (review,
 * participant, defect) and automatic links.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

/**
 * Review Template
 */
public interface IReviewTemplate {
    String getName();

    String getDescription();

    boolean isDefault();

    List<? extends IRole> getRoles();


    List<? extends ICustomField> getReviewCustomFields();

    List<? extends ICustomField> getParticipantCustomFields();

    List<? extends ICustomField> getDefectCustomFields();

    List<? extends IAutomaticLink> getAutomaticLinks();
}
