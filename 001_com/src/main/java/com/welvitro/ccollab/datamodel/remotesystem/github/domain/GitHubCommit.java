/*
 * Represents a commit read from JSON and exposes it through the common commit base class: hash,
 * message, URL, dates, authors and parents. Dates, message and author identity live in a nested
 * commit details object, while the top-level author holds only a login. For merges, the parent
 * chosen depends on the inherited treatMergeAsUsualCommit flag, and getParentHash and
 * getParentDate apply the same rule. Equality and hashing use only the hash, so two instances with
 * the same sha are interchangeable in sets and maps.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class GitHubCommit extends RemoteSystemCommit {
    @JsonProperty("sha")
    private String hash;
    @JsonProperty("html_url")
    private String url;
    private CommitDetails commit;
    private List<GitHubCommit> parents;
    private List<GitHubFile> files;
    private Author author;

    /**
     * Not read from JSON; callers set it through setSubmoduleCommit.
     */
    @JsonIgnore
    private boolean submoduleCommit;

    public GitHubCommit() {}

    /**
     * Builds a commit known only by its hash; details, parents and files stay null until they are
     * set.
     */
    public GitHubCommit(String hash) {
        this.hash = hash;
    }

    public CommitDetails getCommit() {
        return commit;
    }

    public void setCommit(CommitDetails commit) {
        this.commit = commit;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public List<GitHubCommit> getParents() {
        return parents;
    }

    public void setParents(List<GitHubCommit> parents) {
        this.parents = parents;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Creates the nested details and author entries on demand, so a commit built from a hash alone
     * can still take an author date. Existing entries are kept, and only their date is replaced.
     */
    public void setDate(Date date) {
        if (getCommit() == null) {
            CommitDetails commitDetails = new CommitDetails();
            setCommit(commitDetails);
        }
        if (getCommit().getAuthor() == null) {
            CommitDetails.CommitAuthorInfo author = new CommitDetails.CommitAuthorInfo();
            getCommit().setAuthor(author);
        }
        getCommit().getAuthor().setDate(date);
    }

    public List<GitHubFile> getFiles() {
        return files;
    }

    public void setFiles(List<GitHubFile> files) {
        this.files = files;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    /**
     * Reads the author date from the nested details; the committer date is a separate value,
     * returned by getCommitDate.
     */
    @Override
    public Date getDate() {
        return commit.getAuthor().getDate();
    }

    @Override
    public Date getCommitDate() {
        return commit.getCommitter().getDate();
    }

    /**
     * Uses the same on-demand creation as setDate, but for the committer entry.
     */
    public void setCommitDate(Date commitDate) {
        if (getCommit() == null) {
            CommitDetails commitDetails = new CommitDetails();
            setCommit(commitDetails);
        }
        if (getCommit().getCommitter() == null) {
            CommitDetails.CommitAuthorInfo committer = new CommitDetails.CommitAuthorInfo();
            getCommit().setCommitter(committer);
        }
        getCommit().getCommitter().setDate(commitDate);
    }

    @Override
    public String getHash() {
        return hash;
    }

    /**
     * With exactly two parents, and merges not treated as usual commits, the second parent is
     * chosen; otherwise the first. Example: parents [a1, b2] give b2, or a1 when
     * treatMergeAsUsualCommit is true. A single parent or three parents give the first, and no
     * parents give null.
     */
    @Override
    public String getParentHash() {
        if (getParents().isEmpty()) {
            return null;
        } else if (getParents().size() == 2 && !treatMergeAsUsualCommit) {
            return getParents().get(1).getHash();
        } else {
            return getParents().get(0).getHash();
        }
    }

    /**
     * Keeps parent order and includes every parent, whatever the merge flag says.
     */
    @Override
    public List<String> getParentHashes() {
        List<String> hashes = new ArrayList<String>();
        for (GitHubCommit parent : parents) {
            hashes.add(parent.getHash());
        }
        return hashes;
    }

    /**
     * Picks the parent by the same rule as getParentHash and returns that parent's author date.
     */
    @Override
    public Date getParentDate() {
        if (getParents().isEmpty()) {
            return null;
        } else if (getParents().size() == 2 && !treatMergeAsUsualCommit) {
            return getParents().get(1).getDate();
        } else {
            return getParents().get(0).getDate();
        }
    }

    @Override
    public String getMessage() {
        return commit.getMessage();
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Only exactly two parents count as a merge; a commit with three parents does not.
     */
    @Override
    public boolean isMerge() {
        return getParents().size() == 2;
    }

    @Override
    public String getAuthorName() {
        return author == null ? null : author.getLogin();
    }

    /**
     * Collects up to three identities, in order: the account login, then the commit author's email
     * and name. A group is skipped when its source object is absent, but a present object with
     * null fields still adds null entries.
     */
    @Override
    public List<String> getAuthorAliases() {
        List<String> authorAliases = new ArrayList<String>();
        if (author != null) {
            authorAliases.add(author.getLogin());
        }
        if (commit != null && commit.getAuthor() != null) {
            authorAliases.add(commit.getAuthor().getEmail());
            authorAliases.add(commit.getAuthor().getName());
        }
        return authorAliases;
    }

    @Override
    public boolean isSubmoduleCommit() {
        return submoduleCommit;
    }

    public void setSubmoduleCommit(boolean submoduleCommit) {
        this.submoduleCommit = submoduleCommit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GitHubCommit that = (GitHubCommit) o;
        return Objects.equals(hash, that.hash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hash);
    }

    /**
     * The account linked to the commit, holding only its login.
     */
    public static class Author {
        private String login;

        public String getLogin() {
            return login;
        }

        public void setLogin(String login) {
            this.login = login;
        }
    }

    /**
     * Nested commit metadata: author and committer entries, each with a date, name and email, plus
     * the message.
     */
    public static class CommitDetails {
        private CommitAuthorInfo author;
        private CommitAuthorInfo committer;
        private String message;


        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public CommitAuthorInfo getAuthor() {
            return author;
        }

        public void setAuthor(CommitAuthorInfo author) {
            this.author = author;
        }

        public CommitAuthorInfo getCommitter() {
            return committer;
        }

        public void setCommitter(CommitAuthorInfo committer) {
            this.committer = committer;
        }

        public static class CommitAuthorInfo {
            private Date date;
            private String name;
            private String email;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getEmail() {
                return email;
            }

            public void setEmail(String email) {
                this.email = email;
            }

            public Date getDate() {
                return date;
            }

            public void setDate(Date date) {
                this.date = date;
            }
        }
    }
}
