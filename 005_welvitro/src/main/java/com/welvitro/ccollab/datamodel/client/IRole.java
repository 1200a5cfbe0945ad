package com.welvitro.ccollab.datamodel.client;

public interface IRole {
    String getSystemName();

    String getName();

    String getDescription();

    /**
     * Bounds on how many participants may hold this role per review.
     */
    int getMinimumRequiredInReview();

    int getMaximumAllowedInReview();

    boolean isModerator();

    boolean isAuthor();

    boolean isReviewer();

    boolean isObserver();

    /**
     * Whether participants in this role must sign the review electronically.
     */
    boolean isRequiredToSign();
}
