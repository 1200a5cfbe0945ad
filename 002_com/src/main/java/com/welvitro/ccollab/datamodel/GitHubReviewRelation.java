/*
 * Wraps a stored row that links a review to a pull request number and ref on a remote system; the
 * review and remote system are loaded through the engine by their stored ids on each call.
 */
package com.welvitro.ccollab.datamodel;

public final class GitHubReviewRelation extends EngineObjectBase<GitHubReviewRelation, GitHubReviewRelationData> implements Comparable<GitHubReviewRelation>{
  public GitHubReviewRelation(Engine engine, GitHubReviewRelationData data) {
    super(engine, data);
  }

  public Integer getPullRqNumber() {
    return data.pullRqNumber;
  }

  public Review getReview() {
    return getEngine().loadEngineObjectById(Review.class, data.reviewId);
  }

  public RemoteSystem getRemoteSystem() {
    return getEngine().loadEngineObjectById(RemoteSystem.class, data.remoteSystemId);
  }
  
  public String getRef() {
    return data.ref;
  }

  /**
   * Orders relations by pull request number only.
   */
  @Override
  public int compareTo(GitHubReviewRelation x) {
     return getPullRqNumber().compareTo(x.getPullRqNumber());
  }
}
