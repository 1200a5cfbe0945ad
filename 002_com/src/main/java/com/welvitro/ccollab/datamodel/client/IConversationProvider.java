/*
 * Supplies the conversations of one review, including an overall conversation, together with its
 * contributors, refresh interval and defect custom fields. The getWhyNotAllowed methods each
 * return a String for one action, and listeners can be registered for changes to the provider.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;

import java.util.ArrayList;

public interface IConversationProvider extends IClientEventProvider {
    int getReviewId();

    int getRefreshInterval();

    ArrayList<? extends IContributor> getContributors();

    IConversation getOverallConversation();

    ArrayList<? extends IConversation> getConversations();

    String getWhyNotAllowedToCreateComment();

    String getWhyNotAllowedToCreateDefect();

    String getWhyNotAllowedToMarkRead();

    String getWhyNotAllowedToUploadContent();

    void addConversationProviderListener(IConversationProviderListener listener);
    void removeConversationProviderListener(IConversationProviderListener listener);

    ArrayList<? extends ICustomField> getDefectCustomFields();
    boolean allowsNewConversations();
}
