/*
 * Declares a get/set pair for a boxed client build number, which may be null.
 */
package com.welvitro.collaborator.json.interfaces.session.request;

public interface ClientBuildRequest {
    void setClientBuild(Integer clientBuild);

    Integer getClientBuild();
}
