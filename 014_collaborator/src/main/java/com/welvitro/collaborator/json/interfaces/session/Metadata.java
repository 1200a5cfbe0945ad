/*
 * Declares get/set pairs for three client strings: its name, the server version it expects and a
 * string id.
 */
package com.welvitro.collaborator.json.interfaces.session;

public interface Metadata {
    String getClientName();

    void setClientName(String name);

    String getExpectedServerVersion();

    void setExpectedServerVersion(String expectedServerVersion);

    String getClientStringId();

    void setClientStringId(String clientStringId);
}
