/*
 * Declares an integer id property as a getter and setter pair, inherited by the delete and edit
 * requests and the create response.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem;

public interface HasRemoteSystemId {
    Integer getId();

    void setId(Integer id);
}
