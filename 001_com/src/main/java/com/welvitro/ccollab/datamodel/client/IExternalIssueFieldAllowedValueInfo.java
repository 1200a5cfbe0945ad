/*
 * Pairs an allowed value of an external issue field with its id.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IExternalIssueFieldAllowedValueInfo {
  String getId();

  String getValue();
}
