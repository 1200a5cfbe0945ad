/*
 * Lists the events that can reopen a review. Each event carries a lowercase name, a short
 * description and a phrase for users.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

public enum ReviewReopenTrigger implements MultipleOptionsContainerItem {
    /**
     * ReopenReview maps the spaced name to the constant by uppercasing it and turning spaces into
     * underscores, so "commit comment" yields COMMIT_COMMENT.
     */
    PR_UPDATE("pr update", "Push to a PR", "pushes to a PR"),
    COMMENT("comment", "Comment is added to a PR", "comments added to a PR"),
    COMMIT_COMMENT("commit comment", "Comment on a commit is part of a PR", "comments on a commit that are part of a PR");

    private String name;
    private String description;
    private String userDescription;

    ReviewReopenTrigger(String name, String description, String userDescription) {
        this.name = name;
        this.description = description;
        this.userDescription = userDescription;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getDescriptionForUser() {
        return userDescription;
    }

    public boolean isComment() {
        // True for COMMENT and COMMIT_COMMENT, false for PR_UPDATE.
        return equals(ReviewReopenTrigger.COMMENT) || equals(ReviewReopenTrigger.COMMIT_COMMENT);
    }
}
