/*
 * Describes one remote system record as five get/set pairs: integer id, token, title, config
 * string and a ReviewRemoteSystemType.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem;

public interface RemoteSystem {
    Integer getId();

    void setId(Integer id);

    String getToken();

    void setToken(String token);

    String getTitle();

    void setTitle(String title);

    String getConfig();

    void setConfig(String config);

    ReviewRemoteSystemType getType();

    void setType(ReviewRemoteSystemType type);
}
