/*
 * Holds a branch-protection settings object as Jackson binds it. Three members take snake_case
 * JSON names through @JsonProperty, and restrictions binds by its field name. Each setting is a
 * nested object rather than a flag, so a setting absent from the JSON stays null instead of taking
 * a default. Callers must null-check each getter before reading inside it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Protection of a branch. A setting left null is off.
 */
public class BranchProtection {
    /**
     * The JSON key differs from the Java name, so this annotation is what binds the field;
     * removing it would leave the field null after reading.
     */
    @JsonProperty("required_status_checks")
    private RequiredStatusChecks requiredStatusChecks;

    @JsonProperty("enforce_admins")
    private EnforceAdmins enforceAdmins;

    @JsonProperty("required_pull_request_reviews")
    private RequiredPullRequestReviews requiredPullRequestReviews;

    private Restrictions restrictions;

    public RequiredStatusChecks getRequiredStatusChecks() {
        return requiredStatusChecks;
    }

    public void setRequiredStatusChecks(RequiredStatusChecks requiredStatusChecks) {
        this.requiredStatusChecks = requiredStatusChecks;
    }

    public EnforceAdmins getEnforceAdmins() {
        return enforceAdmins;
    }

    public void setEnforceAdmins(EnforceAdmins enforceAdmins) {
        this.enforceAdmins = enforceAdmins;
    }

    public RequiredPullRequestReviews getRequiredPullRequestReviews() {
        return requiredPullRequestReviews;
    }

    public void setRequiredPullRequestReviews(RequiredPullRequestReviews requiredPullRequestReviews) {
        this.requiredPullRequestReviews = requiredPullRequestReviews;
    }

    public Restrictions getRestrictions() {
        return restrictions;
    }

    public void setRestrictions(Restrictions restrictions) {
        this.restrictions = restrictions;
    }

    /**
     * Admin enforcement arrives as an object with an "enabled" member, such as {"enabled": true},
     * not as a bare boolean, so it needs its own wrapper type; enabled defaults to false when the
     * member is missing.
     */
    public static class EnforceAdmins {
        private boolean enabled;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
