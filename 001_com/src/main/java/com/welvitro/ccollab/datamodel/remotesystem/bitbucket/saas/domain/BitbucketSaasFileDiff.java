/*
 * Describes one file entry of a diffstat: its status plus the old and new file, read from the
 * 'old' and 'new' JSON fields.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketFile;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;

public class BitbucketSaasFileDiff
{
    private FileStatus status;
    @JsonProperty("old")
    private BitbucketFile previousFile;
    @JsonProperty("new")
    private BitbucketFile currentFile;

    public FileStatus getStatus()
    {
        return status;
    }

    public void setStatus(FileStatus status)
    {
        this.status = status;
    }

    public BitbucketFile getPreviousFile()
    {
        return previousFile;
    }

    public void setPreviousFile(BitbucketFile previousFile)
    {
        this.previousFile = previousFile;
    }

    public BitbucketFile getCurrentFile()
    {
        return currentFile;
    }

    public void setCurrentFile(BitbucketFile currentFile)
    {
        this.currentFile = currentFile;
    }

    public String getFileName()
    {
        // Uses the new path when present and falls back to the old one, so a file with only an old
        // side still has a name; yields null when neither side exists.
        return currentFile != null ? currentFile.getPath() : previousFile != null ? previousFile.getPath() : null;
    }

    public String getOldFileLink()
    {
        // A file without an old side yields null instead of a link.
        if (previousFile == null)
        {
            return null;
        }

        return previousFile.getLinks().getSelf().getHref();
    }
}
