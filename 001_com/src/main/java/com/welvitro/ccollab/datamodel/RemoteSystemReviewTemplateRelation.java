/*
 * Links a remote system to a review template and stores a per-link auto-create-defect flag and
 * default project. The getters and setters forward directly to the data object. getRemoteSystem
 * loads the linked system through the engine on every call.
 */
package com.welvitro.ccollab.datamodel;

/**
 * Links a remote system to a review template.
 */
public final class RemoteSystemReviewTemplateRelation extends
    EngineObjectBase<RemoteSystemReviewTemplateRelation, RemoteSystemReviewTemplateRelationData> {
  public RemoteSystemReviewTemplateRelation(Engine engine, RemoteSystemReviewTemplateRelationData data) {
    super(engine, data);
  }

  public Integer getReviewTemplateId() {
    return data.reviewTemplateId;
  }

  public void setReviewTemplateId(Integer reviewTemplateId) {
    this.data.reviewTemplateId = reviewTemplateId;
  }

  public Integer getRemoteSystemId() {
    return data.remoteSystemId;
  }

  public void setRemoteSystemId(Integer remoteSystemId) {
    this.data.remoteSystemId = remoteSystemId;
  }

  /**
   * Returns the raw stored character rather than a boolean, so callers must interpret it and
   * handle null themselves.
   */
  public Character getAutoCreateDefect() {
    return data.autoCreateDefect;
  }

  public void setAutoCreateDefect(Character autoCreateDefect) {
    this.data.autoCreateDefect = autoCreateDefect;
  }

  public String getDefaultProject() {
    return data.defaultProject;
  }

  public void setDefaultProject(String defaultProject) {
    this.data.defaultProject = defaultProject;
  }

  public RemoteSystem getRemoteSystem() {
    return getEngine().loadEngineObjectById(RemoteSystem.class, data.remoteSystemId);
  }
}
