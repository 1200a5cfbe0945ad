/*
 * A remote system user identified by a mutable username.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

public interface RemoteSystemUser {

    String getUsername();

    void setUsername(String username);
}
