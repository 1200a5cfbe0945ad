/*
 * One item held in a remote system and tied to a review: its own id, the review id, a title, a
 * status and a url as strings, and the ReviewRemoteSystem it belongs to. ReviewSummary carries a
 * list of these items.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

public interface ReviewRemoteSystemItem {

    public Integer getId();

    public void setId(Integer id);

    public Integer getReviewId();

    public void setReviewId(Integer reviewId);

    public String getTitle();

    public void setTitle(String title);

    public String getStatus();

    public void setStatus(String status);

    public String getUrl();

    public void setUrl(String url);

    public ReviewRemoteSystem getRemoteSystem();

    public void setRemoteSystem(ReviewRemoteSystem remoteSystem);

}
