/*
 * Describes what can be filed in an external issue tracker behind a remote system. It gives the
 * projects and default project, the issue types per project, and the required or single fields per
 * project and issue type.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

public interface IExternalIssueInfo {
  IRemoteSystem getRemoteSystem();

  List<IExternalIssueProjectInfo> getProjects();

  String getDefaultProject();

  List<String> getProjectNames();

  List<String> getIssueTypes(String projectId);

  List<IExternalIssueFieldInfo> getRequiredFields(String projectId, String issueId);

  IExternalIssueFieldInfo getField(String projectId, String issueId, String fieldId);
}
