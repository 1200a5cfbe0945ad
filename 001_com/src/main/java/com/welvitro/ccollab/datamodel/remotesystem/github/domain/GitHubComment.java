/*
 * Maps a review comment read from JSON onto the system's comment interface, moving body, commit_id
 * and original_commit_id onto Java fields. A comment without a path counts as an overall comment
 * rather than one tied to a file and line.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;

public class GitHubComment implements RemoteSystemComment {
    private int line;
    @JsonProperty("original_position")
    private int originalPosition;
    private String path;
    @JsonProperty("body")
    private String text;
    @JsonProperty("commit_id")
    private String commitHash;
    @JsonProperty("original_commit_id")
    private String originalCommitHash;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean isOverallComment() {
        return path == null;
    }

    /**
     * Prefers the original commit id and falls back to commit_id only when original_commit_id is
     * absent; for example, original abc and current def give abc.
     */
    @Override
    public String getCommitHash() {
        return originalCommitHash != null ? originalCommitHash : commitHash;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public int getLine() {
        return line;
    }

    /**
     * Sets only commit_id, so getCommitHash still returns the original hash whenever one is set.
     */
    public void setCommitHash(String commitHash) {
        this.commitHash = commitHash;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getOriginalPosition() {
        return originalPosition;
    }

    public void setOriginalPosition(int originalPosition) {
        this.originalPosition = originalPosition;
    }

    public String getOriginalCommitHash() {
        return originalCommitHash;
    }

    public void setOriginalCommitHash(String originalCommitHash) {
        this.originalCommitHash = originalCommitHash;
    }

}
