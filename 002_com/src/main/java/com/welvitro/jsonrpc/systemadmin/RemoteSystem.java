/*
 * Contract describing a remote system by integer id and string token, with a title and a
 * configuration kept as a single string.
 */
package com.welvitro.jsonrpc.systemadmin;

public interface RemoteSystem
{
	public Integer getId();

	public void setId( Integer id );

	public String getToken();

	public void setToken( String token );

	public String getTitle();

	public void setTitle( String title );

	public String getConfig();

	public void setConfig( String config );
}
