/*
 * Extends UserInfo with one extra property, an initials string.
 */
package com.welvitro.collaborator.json.interfaces.review;

import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

public interface Contributor extends UserInfo {
    String getInitials();

    void setInitials(String initials);
}
