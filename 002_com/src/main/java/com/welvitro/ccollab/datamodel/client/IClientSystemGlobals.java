/*
 * Read-only view of server-wide settings and the current user's profile as a client sees them:
 * display labels, defaults, system messages, identity details and subscription lists. Every member
 * is a getter, so implementations decide where the values come from.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.collections.PathTree;

import java.util.ArrayList;

public interface IClientSystemGlobals {

    String getDefectLabelSingular();

    String getDefectsLabelPlural();

    String getGroupLabelSingular();

    String getGroupsLabelPlural();

    String getSelectGroupPrompt();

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
     * Subscriptions come as an author list and a file list for each of the moderator, reviewer and
     * observer roles; author lists hold Integers and file lists hold Strings.
     */
    ArrayList<Integer> getModeratorAuthorSubscriptions();

    ArrayList<String> getModeratorFileSubscriptions();

    ArrayList<Integer> getReviewerAuthorSubscriptions();

    ArrayList<String> getReviewerFileSubscriptions();
    
    ArrayList<Integer> getObserverAuthorSubscriptions();

    ArrayList<String> getObserverFileSubscriptions();

    boolean shouldShowGroupSelect();

    boolean isESigsEnabled();

    String getESigsSignPrompt();

    String getESigsDeclinePrompt();
}
