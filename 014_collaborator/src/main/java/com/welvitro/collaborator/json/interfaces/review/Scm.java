/*
 * Pairs a token with a display name string.
 */
package com.welvitro.collaborator.json.interfaces.review;

public interface Scm {
    String getToken();

    void setToken(String token);

    String getDisplayName();

    void setDisplayName(String displayName);
}
