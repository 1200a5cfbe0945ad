package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;

/**
 * Comment of a webhook payload. The payload carries neither file nor line; they are filled in
 * afterwards from the diffs, and a comment without a path is an overall comment.
 */
public class BitbucketServerComment implements RemoteSystemComment {
    private String id;
    private String text;

    @JsonIgnore
    private String hash;
    @JsonIgnore
    private String path;
    @JsonIgnore
    private Integer line;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @JsonIgnore
    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    @JsonIgnore
    public String getCommitHash() {
        return hash;
    }

    @Override
    @JsonIgnore
    public boolean isOverallComment() {
        return path == null;
    }

    @Override
    @JsonIgnore
    public String getPath() {
        return path;
    }

    @JsonIgnore
    public void setPath(String path) {
        this.path = path;
    }

    @Override
    @JsonIgnore
    public int getLine() {
        return line == null ? -1 : line;
    }

    @JsonIgnore
    public void setLine(Integer line) {
        this.line = line;
    }
}
