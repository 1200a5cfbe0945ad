/*
 * Bean-style properties for one assignment: a user string, a pool GUID string and a Role;
 * AssignmentsRequest and AssignReviewPoolRequest both carry it.
 */
package com.welvitro.jsonrpc.review;

public interface Assignment {
    public String getUser();
    public void setUser(String user);

    public String getPoolGuid();
    public void setPoolGuid(String poolGuid);

    public Role getRole();
    public void setRole(Role role);
}
