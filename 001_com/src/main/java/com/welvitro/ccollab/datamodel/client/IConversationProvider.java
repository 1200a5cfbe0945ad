package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;

import java.util.ArrayList;

public interface IConversationProvider extends IClientEventProvider {
  /**
   * Re-declares the IClientEventProvider method with the same primitive int type.
   */
  @Override
  int getReviewId();

  int getRefreshInterval();

  ArrayList<? extends IContributor> getContributors();

  IConversation getOverallConversation();

  ArrayList<? extends IConversation> getConversations();

  /**
   * Two lookups: one by version plus locator, and one by a single QualifiedLocator.
   */
  IConversation getConversation(IVersion version, ILocator locator);

  IConversation getConversation(QualifiedLocator locator);

  /**
   * @return why the user cannot create a comment or null if comment creation is allowed
   */
  String getWhyNotAllowedToCreateComment();

  /**
   * @return why the user cannot create a defect or null if defect creation is allowed
   */
  String getWhyNotAllowedToCreateDefect();

  /**
   * @return why the user cannot mark the thread as read, or null if marking as read is allowed
   */

  String getWhyNotAllowedToMarkRead();

  /**
   * Follows the naming of the documented getWhyNotAllowedTo methods above, but its own null case
   * is not documented.
   */
  String getWhyNotAllowedToUploadContent();

  void addConversationProviderListener(IConversationProviderListener listener);

  void removeConversationProviderListener(IConversationProviderListener listener);

  /**
   * Defect custom fields are fetched per provider, so different providers may return different
   * sets.
   */
  ArrayList<? extends ICustomField> getDefectCustomFields();

  boolean allowsNewConversations();

  String getReviewOverview();
}
