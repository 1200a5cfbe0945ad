/*
 * Exposes the server build number as a read-only Integer.
 */
package com.welvitro.collaborator.json.interfaces.serverinfo.response;

public interface ServerBuildResponse {

	Integer getServerBuild();
}
