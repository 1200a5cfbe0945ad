package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One line of a diff segment, with the ids of the comments on it. The line number is the
 * destination's.
 */
public class BitbucketServerLine {
    @JsonProperty("destination")
    private Integer lineNumber;

    private List<String> commentIds;

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public List<String> getCommentIds() {
        return commentIds;
    }

    public void setCommentIds(List<String> commentIds) {
        this.commentIds = commentIds;
    }
}
