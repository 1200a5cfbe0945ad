/*
 * Request contract that carries an old and a new identifier, both strings, plus a list of
 * configuration strings.
 */
package com.welvitro.jsonrpc.scm;

import java.util.List;

public interface P4UpdateChangelistRequest
{
	String getOldId();

	void setOldId( String oldId );

	String getNewId();

	void setNewId( String newId );

	List<String> getConfigList();

	void setConfigList( List<String> configList );
}
