/*
 * Exposes only a read-only edition string; no setter is declared.
 */
package com.welvitro.collaborator.json.interfaces.serverinfo.response;

public interface EditionResponse {
	public String getEdition();
}
