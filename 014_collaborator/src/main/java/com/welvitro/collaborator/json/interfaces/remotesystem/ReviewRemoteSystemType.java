/*
 * Five fixed constants that type a remote system, including NONE.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem;

public enum ReviewRemoteSystemType {
    WORKITEM,
    PR,
    PR_WORKITEM,
    BUILD,
    NONE
}
