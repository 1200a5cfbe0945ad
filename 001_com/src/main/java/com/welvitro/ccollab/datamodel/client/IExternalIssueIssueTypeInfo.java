/*
 * A GWT-serializable external issue type, with its name and fields.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public interface IExternalIssueIssueTypeInfo extends IsSerializable {
  List<IExternalIssueFieldInfo> getFields();

  String getName();
}
