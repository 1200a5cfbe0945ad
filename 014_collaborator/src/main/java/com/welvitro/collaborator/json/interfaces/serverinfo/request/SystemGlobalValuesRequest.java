/*
 * Names the system global values to fetch, given as a list of strings.
 */
package com.welvitro.collaborator.json.interfaces.serverinfo.request;

import java.util.List;

public interface SystemGlobalValuesRequest {
	public List<String> getSystemGlobalValuesNames();

	public void setSystemGlobalValuesNames(List<String> systemGlobalValuesNames);
}
