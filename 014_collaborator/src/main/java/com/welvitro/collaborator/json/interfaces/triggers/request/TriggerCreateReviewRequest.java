/*
 * Trigger request for creating a review: adds a review id, an add-on-match flag, an author and two
 * message strings to the base trigger fields.
 */
package com.welvitro.collaborator.json.interfaces.triggers.request;

public interface TriggerCreateReviewRequest extends TriggerBaseRequest {

    Integer getReviewId();

    void setReviewId(Integer reviewId);

    /**
     * The flag is a Boolean rather than a boolean, so an absent value stays null.
     */
    Boolean isAddOnMatch();

    void setAddOnMatch(Boolean addOnMatch);

    String getAuthor();

    void setAuthor(String author);

    String getReviewMessage();

    void setReviewMessage(String reviewMessage);

    String getChangelistDisplayMessage();

    void setChangelistDisplayMessage(String changelistDisplayMessage);

}
