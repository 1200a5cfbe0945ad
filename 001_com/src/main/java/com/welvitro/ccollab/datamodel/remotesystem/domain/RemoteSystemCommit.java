/*
 * Base class for a commit read from a hosting service. Subclasses supply the dates, hashes,
 * parents, message and author data. This class adds fixed-length hash prefixes, date ordering and
 * two settable fields that JsonIgnore keeps out of JSON: a flag to treat a merge as an ordinary
 * commit, and a submodule repository.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;

public abstract class RemoteSystemCommit implements Comparable {

    @JsonIgnore
    protected boolean treatMergeAsUsualCommit;
    @JsonIgnore
    protected String submoduleRepo;

    public abstract Date getDate();

    public abstract Date getCommitDate();

    public abstract String getHash();

    public abstract String getParentHash();

    public abstract List<String> getParentHashes();

    public abstract Date getParentDate();

    public abstract String getMessage();

    public abstract String getUrl();

    public abstract boolean isMerge();

    public abstract String getAuthorName();

    public abstract boolean isSubmoduleCommit();

    public abstract List<String> getAuthorAliases();

    /**
     * substring throws StringIndexOutOfBoundsException if the hash is shorter than the prefix
     * length. A 40-character hash yields its first 11 characters.
     */
    public String getHash11() {
        return getHash().substring(0, 11);
    }

    /**
     * A null parent hash gives an empty string instead of throwing.
     */
    public String getParentHash11() {
        return getParentHash() == null ? "" : getParentHash().substring(0, 11);
    }

    public String getHash12() {
        return getHash().substring(0, 12);
    }

    public String getHash29() {
        return getHash().substring(0, 29);
    }

    public boolean getTreatMergeAsUsualCommit() {
        return treatMergeAsUsualCommit;
    }

    public void setTreatMergeAsUsualCommit(boolean treatMergeAsUsualCommit) {
        this.treatMergeAsUsualCommit = treatMergeAsUsualCommit;
    }

    public String getSubmoduleRepo() {
        return submoduleRepo;
    }

    public void setSubmoduleRepo(String submoduleRepo) {
        this.submoduleRepo = submoduleRepo;
    }

    /**
     * Sorting therefore puts the earliest commit date first. An argument that is not a
     * RemoteSystemCommit throws ClassCastException, and a null commit date throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Object that) {
        return getCommitDate().compareTo(((RemoteSystemCommit) that).getCommitDate());
    }

    /**
     * Shows the 11-character hash prefix.
     */
    @Override
    public String toString() {
        return getHash11();
    }
}
