/*
 * Models a discussion thread anchored at a location across a file's versions. It holds the
 * thread's comments and defects, the user's thread state, a read flag and listeners, and is
 * comparable so threads can be sorted.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;

import java.util.ArrayList;

public interface IConversation extends IVersionLocatable, Comparable<IConversation> {
  Integer getId();

  Integer getConversationId ();

  String getRemoteSystemTitle();

  IConversationProvider getConversationProvider();

  ArrayList<? extends IComment> getComments();

  ArrayList<? extends IDefect> getDefects();

  UserThreadState getUserThreadState();

  String getWhyNotAllowedToAccept();

  /**
   * There are three locator lookups: for a given version, for a line number, or for placing a new
   * comment in a version.
   */
  ILocator getLocator(IVersion version);

  ILocator getLocator(int line);

  ILocator getNewCommentLocator(IVersion version);

  boolean isRead();

  void addConversationListener(IConversationListener listener);

  void removeConversationListener(IConversationListener listener);
}
