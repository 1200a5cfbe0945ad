/*
 * Adapts a commit read from JSON to the shared RemoteSystemCommit contract. The annotations map
 * commitId, remoteUrl and comment onto hash, url and message. Dates come from the nested author
 * and committer objects. Parent handling relies on the parents list, which starts empty, so a
 * commit with no parents gives a null parent hash and is not a merge.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gwt.thirdparty.guava.common.collect.Iterables;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AzureGitCommit extends RemoteSystemCommit {

    @JsonProperty(value = "commitId")
    private String hash;
    @JsonProperty(value = "remoteUrl")
    private String url;
    private AzureGitCommitAuthor author;
    private AzureGitCommitAuthor committer;

    @JsonProperty(value = "comment")
    private String message;

    /**
     * Starts empty, so the parent-based methods work when the JSON has no parents field. Setting
     * it to null removes that guarantee for isMerge.
     */
    private List<String> parents = Collections.emptyList();

    /**
     * Not filled from the commit JSON; it is set only through setParentDate.
     */
    private Date parentDate;

    @Override
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Date getDate() {
        // Uses the author's date, while getCommitDate uses the committer's. The author must be
        // present.
        return author.getDate();
    }

    @Override
    public Date getCommitDate() {
        return committer.getDate();
    }

    @Override
    public String getParentHash() {
        // Takes the last parent. For ["a1", "b2"] this returns "b2", and for an empty list it
        // returns null.
        return parents != null && !parents.isEmpty() ? Iterables.getLast(parents) : null;
    }

    @Override
    public List<String> getParentHashes() {
        return parents;
    }


    @Override
    public Date getParentDate() {
        return parentDate;
    }

    public void setParentDate(Date parentDate) {
        this.parentDate = parentDate;
    }


    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isMerge() {
        // A commit with two or more parents counts as a merge, and one with a single parent does
        // not.
        return parents.size() > 1;
    }

    @Override
    public String getAuthorName() {
        // Returns the author's name, matching getAuthorAliases.
        return author.getName();
    }

    @Override
    public boolean isSubmoduleCommit() {
        return false;
    }

    @Override
    public List<String> getAuthorAliases() {
        // Returns an empty list when the author is missing, and otherwise the name followed by the
        // email.
        List<String> authorAliases = new ArrayList<>();

        if (author != null) {
            authorAliases.add(author.getName());
            authorAliases.add(author.getEmail());
        }

        return authorAliases;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public AzureGitCommitAuthor getAuthor() {
        return author;
    }

    public void setAuthor(AzureGitCommitAuthor author) {
        this.author = author;
    }

    public AzureGitCommitAuthor getCommitter() {
        return committer;
    }

    public void setCommitter(AzureGitCommitAuthor committer) {
        this.committer = committer;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

}
