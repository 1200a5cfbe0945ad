/*
 * Maps a Bitbucket Server commit from JSON onto RemoteSystemCommit. The id serves as the hash.
 * authorTimestamp and committerTimestamp fill the two dates. The parent list supplies the parent
 * hashes, the parent date and the merge flag. Commits with exactly two parents count as merges:
 * the second parent is used unless treatMergeAsUsualCommit is set. getUrl passes the HTML link
 * through BitbucketServerUrlConverter. Equality and hash use the id alone.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketLinks;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.BitbucketServerUrlConverter;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class BitbucketServerCommit extends RemoteSystemCommit {

    public static final String URL = "/commits/";

    private String id;
    private BitbucketLinks links;
    private String message;
    private List<BitbucketServerCommit> parents;
    private BitbucketServerAuthor author;
    @JsonProperty("authorTimestamp")
    private Date date;
    @JsonProperty("committerTimestamp")
    private Date commitDate;
    /**
     * Not read from JSON; it changes only through setSubmoduleCommit.
     */
    @JsonIgnore
    private boolean submoduleCommit;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public Date getCommitDate() {
        return commitDate;
    }

    public void setCommitDate(Date commitDate) {
        this.commitDate = commitDate;
    }

    public BitbucketLinks getLinks() {
        return links;
    }

    public void setLinks(BitbucketLinks links) {
        this.links = links;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<BitbucketServerCommit> getParents() {
        return parents;
    }

    public void setParents(List<BitbucketServerCommit> parents) {
        this.parents = parents;
    }

    @Override
    public String getHash() {
        return id;
    }

    public BitbucketServerAuthor getAuthor() {
        return author;
    }


    public void setAuthor(BitbucketServerAuthor author) {
        this.author = author;
    }

    @Override
    public String getAuthorName() {
        // A commit without an author gives null.
        return author == null ? null : author.getName();
    }

    @Override
    public List<String> getAuthorAliases() {
        // Name first, then e-mail address; without an author the list is empty.
        List<String> authorAliases = new ArrayList<>();
        if (author != null) {
            authorAliases.add(author.getName());
            authorAliases.add(author.getEmailAddress());
        }
        return authorAliases;
    }

    @Override
    @JsonIgnore
    public String getParentHash() {
        if (getParents().isEmpty()) {
            return null;
        }

        // for a merge commit take the second parent, unless merges are treated as usual commits
        return (getParents().size() == 2 && !treatMergeAsUsualCommit) ? getParents().get(1).getHash() : getParents().get(0).getHash();
    }

    @Override
    @JsonIgnore
    public List<String> getParentHashes() {
        List<String> hashes = new ArrayList<>();
        // Hashes keep the order of the parent list.
        for (BitbucketServerCommit parent : parents) {
            hashes.add(parent.getHash());
        }
        return hashes;
    }

    @Override
    @JsonIgnore
    public Date getParentDate() {
        if (getParents().isEmpty()) {
            return null;
        }

        // for a merge commit take the second parent, unless merges are treated as usual commits
        return (getParents().size() == 2 && !treatMergeAsUsualCommit) ? getParents().get(1).getDate() : getParents().get(0).getDate();
    }

    @Override
    public String getUrl() {
        String url = getLinks().getHtml().getHref();
        // A user link such as "/projects/~Login/repos/app/commits/x" is rewritten to
        // "/users/login/repos/app/commits/x".
        return new BitbucketServerUrlConverter(url).getCleanUrl();
    }

    @Override
    public boolean isMerge() {
        // Exactly two parents only; a commit with three parents is not a merge here.
        return getParents().size() == 2;
    }

    public void setSubmoduleCommit(boolean submoduleCommit) {
        this.submoduleCommit = submoduleCommit;
    }

    @Override
    public boolean isSubmoduleCommit() {
        return submoduleCommit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BitbucketServerCommit that = (BitbucketServerCommit) o;
        // Compares ids only, matching hashCode; two commits with null ids are equal.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
