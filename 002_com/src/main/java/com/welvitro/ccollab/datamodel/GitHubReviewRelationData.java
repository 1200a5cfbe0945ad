/*
 * Holds the raw fields behind a GitHubReviewRelation; the constructor starts the id and number
 * fields at 0 rather than null, while ref stays null until initialize sets all four.
 */
package com.welvitro.ccollab.datamodel;

public class GitHubReviewRelationData extends DataObjectBase<GitHubReviewRelation, GitHubReviewRelationData> {
  public Integer remoteSystemId;
  public Integer pullRqNumber;
  public Integer reviewId;
  public String ref;

  public GitHubReviewRelationData() {
    remoteSystemId = 0;
    pullRqNumber = 0;
    reviewId = 0;
  }

  public void initialize(Integer reviewId, Integer pullRqNumber, Integer remoteSystemId, String ref) {
    this.reviewId = reviewId;
    this.pullRqNumber = pullRqNumber;
    this.remoteSystemId = remoteSystemId;
    this.ref = ref;
  }
}
