package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of comparing two commits: the commits between them and the files they change.
 */
public class GitHubCompare {
    private List<GitHubCommit> commits = new ArrayList<>();
    private List<GitHubFile> files = new ArrayList<>();

    public List<GitHubCommit> getCommits() {
        return commits;
    }

    public void setCommits(List<GitHubCommit> commits) {
        this.commits = commits;
    }

    public List<GitHubFile> getFiles() {
        return files;
    }

    public void setFiles(List<GitHubFile> files) {
        this.files = files;
    }
}
