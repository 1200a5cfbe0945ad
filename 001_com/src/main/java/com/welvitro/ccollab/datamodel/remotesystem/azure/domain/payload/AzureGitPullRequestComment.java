/*
 * Maps a pull request comment from JSON onto the shared comment interface. Only the text and the
 * author come from the payload, and every position query returns a fixed value.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitUser;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;

public class AzureGitPullRequestComment implements RemoteSystemComment {
    /**
     * The JSON key content binds to this field, and getText returns it.
     */
    @JsonProperty("content") private String text;
    private AzureGitUser author;


    public AzureGitUser getAuthor() {
        return author;
    }

    public void setAuthor(AzureGitUser author) {
        this.author = author;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * This is always true, so every comment counts as a whole-review comment; the commit hash,
     * path and line below are fixed at null, null and 0. JsonIgnore keeps these getters out of
     * JSON binding.
     */
    @JsonIgnore
    @Override
    public boolean isOverallComment() {
        return true;
    }

    @JsonIgnore
    @Override
    public String getCommitHash() {
        return null;
    }

    @JsonIgnore
    @Override
    public String getPath() {
        return null;
    }

    @JsonIgnore
    @Override
    public int getLine() {
        return 0;
    }
}
