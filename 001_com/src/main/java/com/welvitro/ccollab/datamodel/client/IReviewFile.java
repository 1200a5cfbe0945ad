/*
 * Extends a conversation provider with a reviewed file's versions: all, upstream and changed ones,
 * lookup by id, and a default version with its previous version. It also gives per-path version
 * ids, automatic links, the SCM, the change type, the change table and file listeners.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IReviewFileListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IReviewFile extends IConversationProvider {
  ArrayList<? extends IVersion> getVersions();

  List<? extends IVersion> getUpstreamVersions();

  IVersion getVersion(int versionId);

  ArrayList<? extends IVersion> getChangedVersions();

  IVersion getDefaultVersion();

  IVersion getDefaultPrevVersion();

  /**
   * Maps each path string to an Integer version id.
   */
  HashMap<String, Integer> getReviewPathVersionIds();

  ArrayList<? extends IAutomaticLink> getAutomaticLinks();

  IScm getScm();

  ChangeType getChangeType();

  IFileChangeInformation getFileChangeInformation();

  void addReviewFileListener(IReviewFileListener listener);

  void removeReviewFileListener(IReviewFileListener listener);
}
