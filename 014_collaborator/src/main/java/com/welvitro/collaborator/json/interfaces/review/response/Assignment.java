/*
 * Interface for one assignment record, pairing a user string and a pool guid with a Role enum
 * value.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

public interface Assignment {

    public String getUser();

    public void setUser(String user);

    public String getPoolGuid();

    public void setPoolGuid(String poolGuid);

    public Role getRole();

    public void setRole(Role role);

}
