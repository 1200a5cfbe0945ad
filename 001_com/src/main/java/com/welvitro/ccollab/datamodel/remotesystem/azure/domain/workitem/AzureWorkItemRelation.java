/*
 * Wraps one work item relation, made of its url and an attribute map. A relation counts as a pull
 * request link when its url contains Git/PullRequestId. Project, repository and pull request ids
 * are then taken from the last three slash-separated segments, after encoded slashes are decoded.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem;

import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItemRelation;

import java.util.Map;

public class AzureWorkItemRelation implements WorkItemRelation {
  private static final String PULL_REQUEST_URL_PART = "Git/PullRequestId";
  private String url;
  private Map<String, Object> attributes;

  @Override
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Integer getId() {
    // Throws ClassCastException if "id" holds a non-Integer, and NullPointerException if
    // attributes is null.
    return (Integer) attributes.get("id");
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, Object> attributes) {
    this.attributes = attributes;
  }

  // The URL ends in .../{projectId}/{repositoryId}/{pullRequestId}, possibly with encoded slashes
  @Override
  public Integer getPullRequestId() {
    if (pullRequestRelation()) {
      // Example: ".../Git/PullRequestId/p%2Fr%2F42" splits to segments ending p, r, 42, giving 42.
      // A non-numeric last segment makes parseInt throw NumberFormatException.
      String[] parts = url.replace("%2F", "%2f").replace("%2f", "/").split("/");
      return Integer.parseInt(parts[parts.length - 1]);
    }
    return null;
  }

  @Override
  public String getProjectId() {
    if (pullRequestRelation()) {
      String[] parts = url.replace("%2f", "/").replace("%2F", "/").split("/");
      return parts[parts.length - 3];
    }
    return null;
  }

  @Override
  public String getRepositoryId() {
    if (pullRequestRelation()) {
      String[] parts = url.replace("%2f", "/").replace("%2F", "/").split("/");
      return parts[parts.length - 2];
    }
    return null;
  }

  @Override
  public boolean pullRequestRelation() {
    // Every id getter goes through this check, so a null url throws NullPointerException there.
    return url.contains(PULL_REQUEST_URL_PART);
  }
}
