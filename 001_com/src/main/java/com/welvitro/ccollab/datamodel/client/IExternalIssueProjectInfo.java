/*
 * A GWT-serializable external project, with its name and issue types.
 */
package com.welvitro.ccollab.datamodel.client;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.List;

public interface IExternalIssueProjectInfo extends IsSerializable {
  List<IExternalIssueIssueTypeInfo> getIssueTypes();

  String getName();
}
