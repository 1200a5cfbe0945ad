/*
 * Returns system global values as a map from String keys to String values.
 */
package com.welvitro.collaborator.json.interfaces.serverinfo.response;

import java.util.Map;

public interface SystemGlobalValuesResponse {
	public Map<String, String> getSystemGlobalValues();

	public void setSystemGlobalValues(Map<String, String> systemGlobalValues);
}
