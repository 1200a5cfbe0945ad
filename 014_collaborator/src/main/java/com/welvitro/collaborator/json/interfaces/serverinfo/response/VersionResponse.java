/*
 * Exposes only a read-only version string; no setter is declared.
 */
package com.welvitro.collaborator.json.interfaces.serverinfo.response;

public interface VersionResponse {
	public String getVersion();
}
