/*
 * A titled review checklist with its items, its custom fields and a mandatory flag.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

public interface IReviewChecklist {
  Integer getId();

  String getTitle();

  List<? extends IChecklistItem> getChecklistItems();

  List<? extends ICustomField> getChecklistCustomFields();

  boolean isMandatory();
}
