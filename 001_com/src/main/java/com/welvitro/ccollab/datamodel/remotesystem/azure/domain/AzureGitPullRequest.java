/*
 * Adapts a pull request read from JSON to the shared RemoteSystemPullRequest contract. The
 * annotations map pullRequestId, sourceRefName and targetRefName onto id and the two branch
 * fields. Branch names are reduced to their last path segment, and the URL is built from the
 * repository. The status string sets the state: "active" means open, while "completed" or
 * "abandoned" means closed. Merge commits supply the head hashes.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;

import java.util.Arrays;
import java.util.List;

public class AzureGitPullRequest implements RemoteSystemPullRequest {
    /**
     * These are the two status values that isClosed counts as closed.
     */
    private static final List<String> CLOSE_PR_ACTIONS = Arrays.asList("completed", "abandoned");
    private AzureGitRepository repository;
    @JsonProperty(value = "pullRequestId")
    private Integer id;
    private AzureGitUser createdBy;
    private String creationDate;
    private String title;
    private String description;
    @JsonProperty(value = "sourceRefName")
    private String sourceBranch;
    @JsonProperty(value = "targetRefName")
    private String destinationBranch;
    private String mergeStatus;
    private String mergeId;
    private AzureGitCommit lastMergeSourceCommit;
    private AzureGitCommit lastMergeTargetCommit;
    private AzureGitCommit lastMergeCommit;
    private List<AzureGitUser> reviewers;
    private String url;
    private String status;

    public AzureGitRepository getRepository() {
        return repository;
    }

    public void setRepository(AzureGitRepository repository) {
        this.repository = repository;
    }

    public AzureGitUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(AzureGitUser createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getSourceBranch() {
        // The field keeps the full ref, and only the last segment is returned. For example,
        // "refs/heads/feature" becomes "feature". fullSourceBranchName gives the unchanged ref.
        return getBranchName(sourceBranch);
    }

    public String fullSourceBranchName() {
        return sourceBranch;
    }

    public void setSourceBranch(String sourceBranch) {
        this.sourceBranch = sourceBranch;
    }

    private String getBranchName(String branch) {
        // The branch must not be null. The text after the last slash is kept, so
        // "refs/heads/team/fix" gives "fix", not "team/fix". A name without a slash is returned
        // unchanged.
        if (!branch.contains("/"))
            return branch;
        branch = branch.substring(branch.lastIndexOf("/") + 1);
        return branch;
    }

    @Override
    public String getDestinationBranch() {
        return destinationBranch;
    }

    public void setDestinationBranch(String destinationBranch) {
        // Here the destination is trimmed when it is set, unlike the source, which is trimmed when
        // it is read. getDestinationBranch therefore returns the stored short name.
        this.destinationBranch = getBranchName(destinationBranch);
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<AzureGitUser> getReviewers() {
        return reviewers;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMergeStatus() {
        return mergeStatus;
    }

    public void setMergeStatus(String mergeStatus) {
        this.mergeStatus = mergeStatus;
    }

    public String getMergeId() {
        return mergeId;
    }

    public void setMergeId(String mergeId) {
        this.mergeId = mergeId;
    }

    public AzureGitCommit getLastMergeSourceCommit() {
        return lastMergeSourceCommit;
    }

    public void setLastMergeSourceCommit(AzureGitCommit lastMergeSourceCommit) {
        this.lastMergeSourceCommit = lastMergeSourceCommit;
    }

    public AzureGitCommit getLastMergeTargetCommit() {
        return lastMergeTargetCommit;
    }

    public void setLastMergeTargetCommit(AzureGitCommit lastMergeTargetCommit) {
        this.lastMergeTargetCommit = lastMergeTargetCommit;
    }

    public AzureGitCommit getLastMergeCommit() {
        return lastMergeCommit;
    }

    public void setLastMergeCommit(AzureGitCommit lastMergeCommit) {
        this.lastMergeCommit = lastMergeCommit;
    }

    @Override
    public boolean isActive() {
        // The comparison is exact and case-sensitive, and a null status counts as not active.
        return "active".equals(status);
    }

    @Override
    public String getAction() {
        // Returns the raw status string, which isClosed checks against CLOSE_PR_ACTIONS.
        return status;
    }

    @Override
    public String closedBy() {
        // Returns the creator's display name, so createdBy must be set.
        return getCreatedBy().getDisplayName();
    }

    @Override
    public String getReason() {
        return null;
    }

    @Override
    public RemoteSystemRepository getForkRepo() {
        return null;
    }

    @Override
    public int getHumanReadableId() {
        return id;
    }

    @Override
    public String getReadableState() {
        return getStatus();
    }

    @Override
    public String getHeadHash() {
        // Both head hashes come from the last merge commits, so those commits must be present. The
        // source commit gives the head hash, and the target commit gives the upstream hash.
        return lastMergeSourceCommit.getHash();
    }

    @Override
    public String getUpstreamHeadHash() {
        return lastMergeTargetCommit.getHash();
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    public void setReviewers(List<AzureGitUser> reviewers) {
        this.reviewers = reviewers;
    }


    @Override
    public String getUrl() {
        return repository.getRepoUri() + "/pullrequest/" + id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }


    public boolean isClosed() {
        return CLOSE_PR_ACTIONS.contains(getAction());
    }

    public boolean hasConflicts() {
        // True only for the exact merge status "conflicts". A null status gives false.
        return "conflicts".equals(mergeStatus);
    }

}
