/*
 * Declares a get/set pair for a single URL held as a string.
 */
package com.welvitro.collaborator.json.interfaces.systemadmin.request;

public interface ExternalUrlRequest {

    String getUrl();

    void setUrl(String url);

}
