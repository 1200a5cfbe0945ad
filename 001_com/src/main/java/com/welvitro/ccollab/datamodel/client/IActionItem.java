/*
 * Describes one pending review task for a user. It is comparable to other items, so lists of them
 * can be sorted.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IActionItem extends Comparable<IActionItem> {
  ActionItemType getType();

  String getRelativeUrl();

  Integer getReviewId();

  String getNextActionText();

  String getReviewText();

  String getRoleText();
}
