/*
 * Links a review to a remote system as a work item, pull request or build status. The kind is
 * stored as the name of a Type constant. The review and the remote system are loaded through the
 * engine on every access rather than held. A remote id of -1 marks a pull-request relation as a
 * push instead of a pull request.
 */
package com.welvitro.ccollab.datamodel;

import com.google.common.collect.ComparisonChain;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemRemoteSystemConfig;

import java.util.Date;

/**
 * Represents a review that is linked with a remote system.
 */
public final class RemoteSystemReviewRelation extends EngineObjectBase<RemoteSystemReviewRelation, RemoteSystemReviewRelationData> {

  /**
   * Stored by name in the data's type field and read back with valueOf.
   */
  public enum Type {
    WORKITEM,
    PR,
    BUILD_STATUS
  }

  /**
   * Matches any tag from "<" to the next ">".
   */
  private static String HTML_TAG_REGEX = "<[^>]*>";

  public RemoteSystemReviewRelation(Engine engine, RemoteSystemReviewRelationData data) {
    super(engine, data);
  }

  /**
   * Get the remote id of the relation; -1 marks a push rather than a pull request.
   *
   * @return the remote id
   */
  public Integer getRemoteId() {
    return data.remoteId;
  }

  /**
   * Loads the review through the engine on each call.
   */
  public Review getReview() {
    return getEngine().loadEngineObjectById(Review.class, data.reviewId);
  }

  public Integer getReviewId() {
    return data.reviewId;
  }

  public RemoteSystem getRemoteSystem() {
    return getEngine().loadEngineObjectById(RemoteSystem.class, data.remoteSystemId);
  }

  public Integer getRemoteSystemId() {
    return data.remoteSystemId;
  }

  public void setRemoteSystemId(Integer id) {
    data.remoteSystemId = id;
  }

  public String getRef() {
    return data.ref;
  }

  public void setRef(String ref) {
    data.ref = ref;
  }

  public String getTitle() {
    return data.title;
  }

  public String getTitleWithoutHtml() {
    // The line breaks are turned into newlines first, before the generic tag regex can replace
    // them with spaces. For example, "a<br/>b<i>c</i>" becomes "a\nb c ".
    return data.title != null ? data.title.replace("<br/>", "\n").replaceAll(HTML_TAG_REGEX, " ") : null;
  }

  public void setTitle(String title) {
    data.title = title;
  }

  public String getStatus() {
    return data.status;
  }

  public void setStatus(String status) {
    data.status = status;
  }

  public String getUrl() {
    // Loads the remote system and parses its config twice. The result is null unless the config is
    // a work-item config, which then builds the link from the stored ref.
    return getRemoteSystem().getJsonConfig() instanceof WorkItemRemoteSystemConfig ?
        ((WorkItemRemoteSystemConfig) getRemoteSystem().getJsonConfig()).computeUrlToWorkItem(data.ref) : null;
  }

  public Date getLastStatusCheck() {
    return data.lastStatusCheck;
  }

  public void setLastStatusCheck(Date lastStatusCheck) {
    data.lastStatusCheck = lastStatusCheck;
  }

  @Override
  public int compareTo(RemoteSystemReviewRelation that) {
    // Arguments are swapped, with the other object's value first, so sorting is descending: a
    // higher remote id comes first, and ties go to the higher review id.
    return ComparisonChain.start().
        compare(that.getRemoteId(), getRemoteId()).
        compare(that.getReviewId(), getReviewId()).
        result();
  }

  public boolean isPullRequest() {
    // A pull-request relation counts as a pull request only when its remote id is not -1; isPush
    // below is its complement within the PR type.
    return getRemoteId() != -1
        && Type.PR.equals(getRelationType());
  }

  public boolean isPush() {
    return getRemoteId() == -1
        && Type.PR.equals(getRelationType());
  }

  public boolean isWorkItem() {
    return Type.WORKITEM.equals(getRelationType());
  }

  public boolean isBuildStatus() {
    return Type.BUILD_STATUS.equals(getRelationType());
  }

  public Type getRelationType() {
    // Throws if the stored type is null or not an exact Type name.
    return Type.valueOf(data.type);
  }

  public void setRelationType(RemoteSystemReviewRelation.Type type) {
    data.type = type.name();
  }
}
