/*
 * Describes a custom field whose choices form a tree reached from getRoot. Each node holds a value
 * and child nodes; a flat item list and a default value sit alongside.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.ArrayList;

public interface ICustomFieldTreeSelection extends ICustomField {

  @Override
  String getTitle();

  interface ICustomFieldTreeSelectionNode {
    String getValue();

    ArrayList<? extends ICustomFieldTreeSelectionNode> getChildren();
  }

  ArrayList<String> getItems();

  ICustomFieldTreeSelectionNode getRoot();

  String getDefaultValue();
}
