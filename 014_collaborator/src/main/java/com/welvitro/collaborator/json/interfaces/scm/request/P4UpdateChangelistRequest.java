/*
 * Pairs an old and a new changelist identifier, both held as strings, with a list of configuration
 * strings.
 */
package com.welvitro.collaborator.json.interfaces.scm.request;

import java.util.List;

public interface P4UpdateChangelistRequest {
	public String getOldId();

	public void setOldId(String oldId);

	public String getNewId();

	public void setNewId(String newId);

	public List<String> getConfigList();

	public void setConfigList(List<String> configList);
}
