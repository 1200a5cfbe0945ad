/*
 * One conversation thread at a ConversationLocation, holding its CommentSummary and DefectSummary
 * lists, the user's thread state and a string giving why accepting is denied. Its LocatorByVersion
 * list pairs version ids with Locators, so one thread can carry a position for several versions.
 * The origin version id, the origin content MD5 and the origin Locator are kept apart from that
 * list.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface Conversation extends ConversationLocation {

    public List<CommentSummary> getComments();
    public void setComments(List<CommentSummary> comments);

    public List<DefectSummary> getDefects();
    public void setDefects(List<DefectSummary> defects);

    public String getUserThreadState();
    public void setUserThreadState(String UserThreadState);

    public String getWhyNotAllowedToAccept();
    public void setWhyNotAllowedToAccept(String whyNotAllowedToAccept);
    
    public List<LocatorByVersion> getLocators();
    public void setLocators(List<LocatorByVersion> locators);

    public Integer getOriginVersionId();
    public void setOriginVersionId(Integer originVersionId);

    public String getOriginVersionContentMD5();
    public void setOriginVersionContentMD5(String originVersionContentMD5);

    public Locator getOriginLocator();
    public void setOriginLocator(Locator originLocator);
}
