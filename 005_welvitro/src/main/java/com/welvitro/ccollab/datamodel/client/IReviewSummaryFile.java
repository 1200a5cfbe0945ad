/*
 * A file entry inside a changelist, with version id, path, local File, change type, source,
 * annotation, status text and conversations; listeners hear about changes to the last five of
 * these.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.ChangeType;
import com.welvitro.ccollab.datamodel.FileSource;

import java.io.File;
import java.util.List;

/**
 * File in the materials of Review Summary
 */
public interface IReviewSummaryFile {
    IReviewSummaryChangelist getChangelist();

    int getVersionId();

    String getPath();

    File getLocalFile();

    ChangeType getChangeType();

    FileSource getFileSource();

    String getAnnotation();

    String getStatusText();

    List<? extends IConversationSummary> getConversations();

    void addFileListener(IReviewSummaryFileListener listener);

    void removeFileListener(IReviewSummaryFileListener listener);
}
