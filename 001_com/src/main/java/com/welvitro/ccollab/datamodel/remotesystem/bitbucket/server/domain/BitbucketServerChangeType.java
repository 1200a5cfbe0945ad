/*
 * Maps each Bitbucket Server change type, read from its JSON name, to the FileStatus used
 * elsewhere.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.FileStatus;

public enum BitbucketServerChangeType {
    @JsonProperty("MOVE")
    MOVE(FileStatus.RENAMED),
    @JsonProperty("MODIFY")
    MODIFY(FileStatus.MODIFIED),
    @JsonProperty("DELETE")
    DELETE(FileStatus.REMOVED),
    @JsonProperty("ADD")
    ADD(FileStatus.ADDED),
    /**
     * COPY gives ADDED like ADD, so the FileStatus does not tell a copied file from a new one.
     */
    @JsonProperty("COPY")
    COPY(FileStatus.ADDED);

    private final FileStatus fileStatus;

    BitbucketServerChangeType(FileStatus fileStatus) {
        this.fileStatus = fileStatus;
    }

    public FileStatus toFileStatus() {
        return fileStatus;
    }
}
