/*
 * Binds a pull request from either of two JSON shapes and answers the generic
 * RemoteSystemPullRequest questions from whichever shape was filled. One shape fills source and
 * destination with a branch, commit and repository. The other fills the server-style fromRef and
 * toRef with a display id and latest commit. Branch and hash getters use source or destination
 * when present and fall back to the ref fields. URLs pass through BitbucketServerUrlConverter. The
 * methods marked JsonIgnore are derived values that stay out of serialization.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerRepositoryDump;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;

import java.util.List;

public class BitbucketPullRequest implements RemoteSystemPullRequest {


    /**
     * Doubles as the human-readable id; no separate display number is kept.
     */
    private int id;
    private String title;
    private String description;
    private BitbucketPullRequestState state;
    private BitbucketUser author;
    private BitbucketLinks links;
    private BitbucketPullRequestRepositoryDump source;
    private BitbucketPullRequestRepositoryDump destination;
    private List<BitbucketUser> reviewers;
    /**
     * Bound from the JSON key "closed_by" and stays null when the payload has none.
     */
    @JsonProperty("closed_by")
    private BitbucketUser closedBy;
    private String reason;
    private BitbucketServerRepositoryDump fromRef;
    private BitbucketServerRepositoryDump toRef;
    private String version;

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setDescription(String description) {
        this.description = description;
    }

    public BitbucketPullRequestState getState() {
        return state;
    }

    public void setState(BitbucketPullRequestState state) {
        this.state = state;
    }

    public BitbucketUser getAuthor() {
        return author;
    }

    public void setAuthor(BitbucketUser author) {
        this.author = author;
    }

    public BitbucketLinks getLinks() {
        return links;
    }

    public void setLinks(BitbucketLinks links) {
        this.links = links;
    }

    public BitbucketPullRequestRepositoryDump getSource() {
        return source;
    }

    public void setSource(BitbucketPullRequestRepositoryDump source) {
        this.source = source;
    }

    public BitbucketPullRequestRepositoryDump getDestination() {
        return destination;
    }

    public void setDestination(BitbucketPullRequestRepositoryDump destination) {
        this.destination = destination;
    }

    @Override
    public List<BitbucketUser> getReviewers() {
        return reviewers;
    }

    public void setReviewers(List<BitbucketUser> reviewers) {
        this.reviewers = reviewers;
    }

    public BitbucketUser getClosedBy() {
        return closedBy;
    }

    public void setClosedBy(BitbucketUser closedBy) {
        this.closedBy = closedBy;
    }

    @Override
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public BitbucketServerRepositoryDump getFromRef() {
        return fromRef;
    }

    public void setFromRef(BitbucketServerRepositoryDump fromRef) {
        this.fromRef = fromRef;
    }

    public BitbucketServerRepositoryDump getToRef() {
        return toRef;
    }

    public void setToRef(BitbucketServerRepositoryDump toRef) {
        this.toRef = toRef;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Uses the destination's branch name when destination is set, and otherwise toRef's display
     * id. For example, a destination on branch main gives main without reading toRef.
     */
    @Override
    @JsonIgnore
    public String getDestinationBranch() {
        return getDestination() != null ? getDestination().getBranch().getName() : getToRef().getDisplayId();
    }

    /**
     * Same rule for the other end: source's branch name first, else fromRef's display id.
     */
    @Override
    @JsonIgnore
    public String getSourceBranch() {
        return getSource() != null ? getSource().getBranch().getName() : getFromRef().getDisplayId();
    }

    /**
     * Picks the html link when there is one and falls back to the self link. It then returns the
     * converter's clean form of that address.
     */
    @Override
    @JsonIgnore
    public String getUrl() {
        String url = getLinks().getHtml() == null ? getLinks().getSelf().getHref() : getLinks().getHtml().getHref();
        return new BitbucketServerUrlConverter(url).getCleanUrl();
    }

    /**
     * Only OPEN counts as active; MERGED and DECLINED both give false.
     */
    @Override
    @JsonIgnore
    public boolean isActive() {
        return getState().equals(BitbucketPullRequestState.OPEN);
    }

    /**
     * Reports the state constant's name, so the action text is exactly OPEN, MERGED or DECLINED.
     */
    @Override
    @JsonIgnore
    public String getAction() {
        return getState().name();
    }

    /**
     * Returns an empty string rather than null when no closed_by user was bound.
     */
    @Override
    @JsonIgnore
    public String closedBy() {
        return getClosedBy() != null ? getClosedBy().getUsername() : "";
    }

    /**
     * Compares the uuids of the source and destination repositories. Equal uuids mean the same
     * repository and give null; different uuids return the source repository as the fork. Only
     * source and destination are read here, never fromRef or toRef.
     */
    @Override
    @JsonIgnore
    public BitbucketRepository getForkRepo() {
        return getSource().getRepository().getUuid().equals(getDestination().getRepository().getUuid()) ? null : getSource().getRepository();
    }

    @Override
    @JsonIgnore
    public int getHumanReadableId() {
        return getId();
    }

    /**
     * Lower-cases the state name, so DECLINED becomes declined.
     */
    @Override
    public String getReadableState() {
        return state.name().toLowerCase();
    }

    /**
     * With source set, returns its commit hash; otherwise returns fromRef's latest commit.
     * getUpstreamHeadHash applies the same rule to destination and toRef.
     */
    @Override
    @JsonIgnore
    public String getHeadHash() {
        return getSource() == null ? getFromRef().getLatestCommit() : getSource().getCommit().getHash();
    }

    @Override
    public String getUpstreamHeadHash() {
        // Mirrors getHeadHash: needs destination or toRef.
        return getDestination() == null ? getToRef().getLatestCommit() : getDestination().getCommit().getHash();
    }

    /**
     * Always 0; this class binds no timestamp from the payload.
     */
    @Override
    public long getTimestamp() {
        return 0;
    }
}
