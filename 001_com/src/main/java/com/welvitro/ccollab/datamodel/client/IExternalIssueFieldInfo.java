/*
 * Describes one field of an external issue type: its id, name, required-field kind and allowed
 * values. It can also look up an allowed value's id from its text.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.unversioned.ExternalIssueRequiredFieldType;

import java.util.List;

public interface IExternalIssueFieldInfo {
  String getId();

  String getName();

  ExternalIssueRequiredFieldType getRequiredFieldType();

  List<IExternalIssueFieldAllowedValueInfo> getAllowedValues();

  String getAllowedValueIdByValue(String value);
}
