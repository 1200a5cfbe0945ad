/*
 * Gives the client server-wide settings and the current user's profile. These cover configurable
 * labels for defects and groups, the default deadline, version order, tree view and zoom, system
 * messages and e-signature prompts, and the user's per-role subscriptions.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.collections.PathTree;

import java.util.ArrayList;

public interface IClientSystemGlobals {
  String getDefectLabelSingular();

  String getDefectsLabelPlural();

  String getGroupLabelSingular();

  String getGroupsLabelPlural();

  int getReviewDeadlineDefault();

  String getCreateBugUrlTemplate();

  String getSystemWideWarnings();

  String getSystemWideMessage();

  boolean getAllowMarkAllRead();

  String getServerGuid();

  IUser getSelf();

  String getFullName();

  String getPhone();

  String getEmail();

  boolean isTutorialMode();

  VersionOrder getDefaultVersionOrder();

  PathTree.ChildrenStyle getDefaultTreeView();

  /**
   * There are nine subscription lists, one for each pairing of role (moderator, reviewer,
   * observer) and kind. Author and template lists hold Integer values; file lists hold String
   * values.
   */
  ArrayList<Integer> getModeratorAuthorSubscriptions();

  ArrayList<String> getModeratorFileSubscriptions();

  ArrayList<Integer> getModeratorTemplateSubscriptions();

  ArrayList<Integer> getReviewerAuthorSubscriptions();

  ArrayList<String> getReviewerFileSubscriptions();

  ArrayList<Integer> getReviewerTemplateSubscriptions();

  ArrayList<Integer> getObserverAuthorSubscriptions();

  ArrayList<String> getObserverFileSubscriptions();

  ArrayList<Integer> getObserverTemplateSubscriptions();

  boolean shouldShowGroupSelect();

  boolean isESigsEnabled();

  /**
   * The e-signature state is also offered as a single char, beside the isESigsEnabled boolean.
   */
  char getESignatureEnableStatus();

  String getESigsSignPrompt();

  String getESigsDeclinePrompt();

  boolean isNextPageScrollMode();

  PagedImageDiffZoomLevel getDiffViewerDefaultScale();
}
