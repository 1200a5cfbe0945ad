/*
 * Holds the data for moving a review on: its ReviewSummary, an explanation, the current
 * ReviewPhase, reasons the user may not wait, finish or annotate, an author role flag and name,
 * and signature data.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.ReviewPhase;

import java.util.Map;

public interface ReviewMovingOn {

    public ReviewSummary getReviewSummary();

    public void setReviewSummary(ReviewSummary reviewSummary);

    public String getExplanation();

    public void setExplanation(String explanation);

    public ReviewPhase getPhase();

    public void setPhase(ReviewPhase phase);

    /**
     * Unlike the single-string reasons elsewhere, the waiting and finishing reasons are maps from
     * String keys to String reasons, so several reasons can be returned at once.
     */
    public Map<String, String> getWhyNotAllowedToWait();

    public void setWhyNotAllowedToWait(Map<String, String> whyNotAllowedToWait);

    public Map<String, String> getWhyNotAllowedToFinish();

    public void setWhyNotAllowedToFinish(Map<String, String> whyNotAllowedToFinish);

    public String getWhyNotAllowedToAnnotate();

    public void setWhyNotAllowedToAnnotate(String whyNotAllowedToAnnotate);

    /**
     * The is-prefixed getters here return Boolean wrappers, which can be null.
     */
    public Boolean isAuthorRole();

    public void setAuthorRole(Boolean isAuthorRole);

    public String getAuthorRoleName();

    public void setAuthorRoleName(String authorRoleName);

    public String getSignatureStatus();

    public void setSignatureStatus(String signatureStatus);

    public Boolean isNeedsSignatures();

    public void setNeedsSignatures(Boolean needsSignatures);

}
