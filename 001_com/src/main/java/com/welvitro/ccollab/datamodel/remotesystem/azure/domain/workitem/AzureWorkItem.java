/*
 * Represents a work item read from JSON, with its id, url, a Fields object of title, state and
 * team project, and its relations. It serves PrWorkItem by deriving its own project id from the
 * url and collecting project ids of linked pull requests from the relations. Lookups by review
 * link compare URLs case-insensitively and return either a list position or the relation's id
 * attribute.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.PrWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItemRelation;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AzureWorkItem implements PrWorkItem {
  private String id;
  private Fields fields;
  private String url;
  /**
   * Starts as an empty list so the loops below work when JSON carries no relations.
   */
  private List<AzureWorkItemRelation> relations = Collections.emptyList();
  private Integer linkId;
  private Set<String> projectIds;

  @Override
  public String getStatus() {
    // Reads fields directly, so this throws NullPointerException when no fields were set.
    return getFields().state;
  }

  @Override
  public String getTitle() {
    return getFields().title;
  }

  @Override
  public Set<String> getRelatedProjectIds() {
    // The pull request projects are gathered only on the first call and cached. Relations set
    // later are not reflected, and the cached set itself is returned.
    if (projectIds == null) {
      projectIds = new HashSet<>();
      for (AzureWorkItemRelation relation : relations) {
        if (relation.pullRequestRelation()) {
          projectIds.add(relation.getProjectId());
        }
      }
    }
    // Added on every call; the set ignores the duplicate.
    projectIds.add(getProjectUuid());
    return projectIds;
  }

  @Override
  public RemoteSystemToken getRemoteSystemToken() {
    return RemoteSystemToken.AZURE_GIT;
  }

  @Override
  public Integer getLinkId() {
    return linkId;
  }

  public void setLinkId(Integer remoteId) {
    this.linkId = remoteId;
  }

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Fields getFields() {
    return fields;
  }

  public void setFields(Fields fields) {
    this.fields = fields;
  }

  /**
   * Returns the title field.
   */
  public String getDescription() {
    return fields.getTitle();
  }

  public String getState() {
    return fields.getState();
  }

  public String getProject() {
    return fields.getProject();
  }

  @Override
  public String getProjectUuid() {
    return AzureGitUrlUtil.getProject(url);
  }

  public List<AzureWorkItemRelation> getRelations() {
    return relations;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setRelations(List<AzureWorkItemRelation> relations) {
    this.relations = relations;
  }

  /**
   * Gives the position of the first relation whose URL equals the link, ignoring case, or -1.
   * Example: with relations [A, B] and a link matching B, the result is 1.
   */
  public int getRelationId(String linkToReview) {
    int index = 0;
    while (index < relations.size()) {
      WorkItemRelation relation = relations.get(index);
      if (linkToReview.toLowerCase().equals(relation.getUrl().toLowerCase())) {
        return index;
      }
      index++;
    }
    return -1;
  }

  /**
   * Returns the matching relation's "id" attribute, or 0 when no URL matches.
   */
  public int getLinkId(String linkToReview) {
    for (WorkItemRelation relation : relations) {
      if (linkToReview.toLowerCase().equals(relation.getUrl().toLowerCase())) {
        return ((AzureWorkItemRelation) relation).getId();
      }
    }
    return 0;
  }

  /**
   * Binds the System.Title, System.State and System.TeamProject keys of the work item's fields
   * object.
   */
  public static class Fields {
    @JsonProperty("System.Title")
    private String title;
    @JsonProperty("System.State")
    private String state;
    @JsonProperty("System.TeamProject")
    private String project;

    public String getTitle() {
      return title;
    }

    public void setTitle(String title) {
      this.title = title;
    }

    public String getState() {
      return state;
    }

    public void setState(String state) {
      this.state = state;
    }

    public String getProject() {
      return project;
    }

    public void setProject(String project) {
      this.project = project;
    }
  }

}
