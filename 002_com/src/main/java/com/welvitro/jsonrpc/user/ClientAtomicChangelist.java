/*
 * Groups a list of ClientFile entries under one SCM id string.
 */
package com.welvitro.jsonrpc.user;

import java.util.List;

public interface ClientAtomicChangelist
{
	String getScmId();

	void setScmId( String scmId );

	List<ClientFile> getClientFiles();

	void setClientFiles( List<ClientFile> clientFiles );
}
