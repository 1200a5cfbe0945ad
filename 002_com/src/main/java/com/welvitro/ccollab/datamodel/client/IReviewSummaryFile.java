/*
 * Contract for one file entry of a summary changelist. It links back to its changelist and gives
 * path, local file, change type, source, line counts, rework count and conversations, with
 * listener registration.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewSummaryFileListener;

import java.io.File;
import java.util.ArrayList;

public interface IReviewSummaryFile {

  IReviewSummaryChangelist getChangelist();

  int getLatestVersionId();

  // file information
  String getPath();

  File getLocalFile();

  ChangeType getChangeType();

  FileSource getFileSource();

  String getAnnotation();

  Integer getLinesAdded();

  Integer getLinesModified();

  Integer getLinesDeleted();

  String getStatusText();

  int getNumReworks();

  // conversations
  ArrayList<? extends IConversationSummary> getConversations();

  void addFileListener(IReviewSummaryFileListener listener);

  void removeFileListener(IReviewSummaryFileListener listener);
}
