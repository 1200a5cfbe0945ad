/*
 * Exposes the minimum Java client build as a read-only Integer.
 */
package com.welvitro.collaborator.json.interfaces.serverinfo.response;

public interface MinimumJavaClientBuildResponse {

    Integer getMinimumJavaClientBuild();
}
