/*
 * Jackson-mapped settings for required pull request reviews within branch protection, with
 * snake_case JSON keys bound to camelCase fields through @JsonProperty.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RequiredPullRequestReviews {

    private String url;
    /**
     * Starts as an empty Restrictions object, so the getter returns non-null when the JSON omits
     * "dismissal_restrictions" and the setter is never called with null.
     */
    @JsonProperty("dismissal_restrictions")
    private Restrictions dismissalRestrictions = new Restrictions();
    /**
     * Both boolean flags stay false when their keys are absent from the JSON.
     */
    @JsonProperty("dismiss_stale_reviews")
    private boolean dismissStaleReviews;
    @JsonProperty("require_code_owner_reviews")
    private boolean requireCodeOwnerReviews;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Restrictions getDismissalRestrictions() {
        return dismissalRestrictions;
    }

    public void setDismissalRestrictions(Restrictions dismissalRestrictions) {
        this.dismissalRestrictions = dismissalRestrictions;
    }

    public boolean isDismissStaleReviews() {
        return dismissStaleReviews;
    }

    public void setDismissStaleReviews(boolean dismissStaleReviews) {
        this.dismissStaleReviews = dismissStaleReviews;
    }

    public boolean isRequireCodeOwnerReviews() {
        return requireCodeOwnerReviews;
    }

    public void setRequireCodeOwnerReviews(boolean requireCodeOwnerReviews) {
        this.requireCodeOwnerReviews = requireCodeOwnerReviews;
    }

}
