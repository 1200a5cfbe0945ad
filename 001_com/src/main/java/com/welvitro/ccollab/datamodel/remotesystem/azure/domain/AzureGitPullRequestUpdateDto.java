/*
 * Builds the request body that completes or abandons a pull request. Because null fields are left
 * out of the JSON, each action sets only its own fields and nulls the rest. createdBy must be set
 * before update, which copies its id into autoCompleteSetBy and then clears it so it is not sent.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AzureGitPullRequestUpdateDto {
    private Map<String, String> completionOptions;
    private Map<String, String> autoCompleteSetBy;
    private String status;
    private AzureGitUser createdBy;

    public AzureGitPullRequestUpdateDto() {
    }

    public Map<String, String> getCompletionOptions() {
        return completionOptions;
    }

    public void setCompletionOptions(Map<String, String> completionOptions) {
        this.completionOptions = completionOptions;
    }


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Status is cleared so this body only sets auto-complete options and does not change the
     * state. Existing options are kept and the listed keys are overwritten. Booleans are sent as
     * strings, and a null autoCloseRelatedWorkitems becomes "null".
     */
    public void update(boolean deleteSourceBranch, Boolean autoCloseRelatedWorkitems) {
        status = null;
        if (completionOptions == null) completionOptions = new HashMap<>();
        autoCompleteSetBy = new HashMap<>();
        autoCompleteSetBy.put("id", createdBy.getId());
        completionOptions.put("squashMerge", "false");
        completionOptions.put("mergeStrategy", "noFastForward");
        completionOptions.put("deleteSourceBranch", String.valueOf(deleteSourceBranch));
        completionOptions.put("transitionWorkItems", String.valueOf(autoCloseRelatedWorkitems));
        createdBy = null;
    }

    /**
     * Setting status to "abandoned" is what closes the pull request. The auto-complete and creator
     * fields are nulled so they are left out of the JSON.
     */
    public void close(boolean deleteSourceBranch) {
        status = "abandoned";
        if (completionOptions == null) completionOptions = new HashMap<>();
        completionOptions.put("deleteSourceBranch", String.valueOf(deleteSourceBranch));
        autoCompleteSetBy = null;
        createdBy = null;
    }

    public Map<String, String> getAutoCompleteSetBy() {
        return autoCompleteSetBy;
    }

    public void setAutoCompleteSetBy(Map<String, String> autoCompleteSetBy) {
        this.autoCompleteSetBy = autoCompleteSetBy;
    }

    public AzureGitUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(AzureGitUser createdBy) {
        this.createdBy = createdBy;
    }
}
