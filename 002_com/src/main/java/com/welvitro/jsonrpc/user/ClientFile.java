/*
 * Pairs a local file string with a list of ClientFileDefect entries.
 */
package com.welvitro.jsonrpc.user;

import java.util.List;

public interface ClientFile
{
	String getLocalFile();

	void setLocalFile( String localFile );

	List<ClientFileDefect> getDefects();

	void setDefects( List<ClientFileDefect> defects );
}
