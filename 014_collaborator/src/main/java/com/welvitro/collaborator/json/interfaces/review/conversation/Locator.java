/*
 * Describes a position through a type string, page, x and y, line number, label, pin number and a
 * link string. The numbers are nullable Integer wrappers, so any of them may be null.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public interface Locator {
    String getType();

    void setType(String type);

    Integer getPage();

    void setPage(Integer page);

    Integer getX();

    void setX(Integer x);

    Integer getY();

    void setY(Integer y);

    Integer getLineNumber();

    void setLineNumber(Integer lineNumber);

    String getLabel();

    void setLabel(String label);

    Integer getPinNumber();

    void setPinNumber(Integer pinNumber);

    String getLocatorLink();

    void setLocatorLink(String locatorLink);
}
