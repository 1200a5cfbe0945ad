/*
 * One version of a review file, linking back to its IReviewFile, with SCM version, comment, date,
 * changelist id, author, content MD5, path, local file, change type, source, title and document
 * details.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IVersionListener;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.FileSource;

import java.io.File;
import java.util.Date;

/**
 * File Version in Review Summary
 */
public interface IVersion {
    IReviewFile getReviewFile();

    int getId();

    String getScmVersion();

    String getComment();

    Date getDate();

    String getChangelistScmId();

    String getAuthor();

    String getContentMd5();

    String getPath();

    File getLocalFile();

    String getName();

    ChangeType getChangeType();

    FileSource getFileSource();

    String getTitle();

    boolean isDocument();

    /**
     * Boxed, so it can hold null, unlike the primitive int returned by getId.
     */
    Integer getNumPages();

    void addVersionListener(IVersionListener listener);

    void removeVersionListener(IVersionListener listener);
}
