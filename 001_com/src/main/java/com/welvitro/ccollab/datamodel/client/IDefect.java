/*
 * Describes a defect raised in review: its id, creator, text, state, creation time and external
 * name. It also gives reasons why it may not be fixed, modified or deleted, and supports listener
 * registration.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IDefectListener;

import java.util.Date;

public interface IDefect extends ICustomFieldTarget {
  int getId();

  IContributor getCreator();

  String getText();

  DefectState getState();

  Date getCreationDate();

  String getExternalName();

  String getWhyNotAllowedToFix();

  String getWhyNotAllowedToModify();

  String getWhyNotAllowedToDelete();

  void addDefectListener(IDefectListener listener);

  void removeDefectListener(IDefectListener listener);
}
