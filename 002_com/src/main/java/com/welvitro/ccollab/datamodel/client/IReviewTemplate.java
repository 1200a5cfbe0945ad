package com.welvitro.ccollab.datamodel.client;

import java.util.ArrayList;

/**
 * Provides the ability to view a particular review template.
 */
public interface IReviewTemplate {
  /**
   * Returns an integer representing the review template ID.
   */
  int getId();

  /**
   * Review template name
   */
  String getName();

  /**
   * Review template description
   */
  String getDescription();

  /**
   * Is this the default review template?
   */
  boolean isDefault();

  /**
   * List of the template roles.
   */
  ArrayList<? extends IRole> getRoles();

  /**
   * List of the review custom fields.
   */
  ArrayList<? extends ICustomField> getReviewCustomFields();

  /**
   * List of the review reject reasons.
   */
  ArrayList<String> getReviewRejectReasons();

  /**
   * List of the participant custom fields.
   */
  ArrayList<? extends ICustomField> getParticipantCustomFields();

  /**
   * List of the defect custom fields.
   */
  ArrayList<? extends ICustomField> getDefectCustomFields();

  /**
   * List of the automatic links.
   */
  ArrayList<? extends IAutomaticLink> getAutomaticLinks();

  /**
   * Flag showing if the template is active or not.
   */
  boolean isActive();
}
