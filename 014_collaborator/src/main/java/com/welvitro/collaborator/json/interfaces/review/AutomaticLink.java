/*
 * Describes a link rule through a title, regex, URL format, tooltip and a nullable Boolean
 * case-sensitivity flag, each as a get/set pair.
 */
package com.welvitro.collaborator.json.interfaces.review;

public interface AutomaticLink {
    String getTitle();

    void setTitle(String title);

    String getRegex();

    void setRegex(String regex);

    String getUrlFormat();

    void setUrlFormat(String urlFormat);

    String getTooltip();

    void setTooltip(String tooltip);

    Boolean getCaseSensitive();

    void setCaseSensitive(Boolean caseSensitive);
}
