/*
 * Describes a conversation thread. It inherits a conversation id through ConversationLocation and
 * adds its comments and defects, a per-user thread state, the reason acceptance is not allowed,
 * and its locators.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

import java.util.List;

public interface Conversation extends ConversationLocation {
    List<CommentSummary> getComments();

    void setComments(List<CommentSummary> comments);

    List<DefectSummary> getDefects();

    void setDefects(List<DefectSummary> defects);

    String getUserThreadState();

    void setUserThreadState(String userThreadState);

    String getWhyNotAllowedToAccept();

    void setWhyNotAllowedToAccept(String whyNotAllowedToAccept);

    /**
     * Each locator is paired with a version id; the origin fields below record the starting
     * version, its content MD5 string and its locator.
     */
    List<LocatorByVersion> getLocators();

    void setLocators(List<LocatorByVersion> locators);

    Integer getOriginVersionId();

    void setOriginVersionId(Integer originVersionId);

    String getOriginVersionContentMD5();

    void setOriginVersionContentMD5(String originVersionContentMD5);

    Locator getOriginLocator();

    void setOriginLocator(Locator originLocator);
}
