/*
 * Core user record with a numeric id and GUID, a login, a name and contact details, and boxed
 * enabled and admin flags; Contributor and CreateRequest build on it.
 */
package com.welvitro.jsonrpc.user;

public interface UserInfo
{
	public Integer getId();

	public void setId( Integer id );

	public String getGuid();

	public void setGuid( String guid );

	public String getLogin();

	public void setLogin( String login );

	public String getFullName();

	public void setFullName( String fullName );

	public String getPhone();

	public void setPhone( String phone );

	public String getEmail();

	public void setEmail( String email );

	public Boolean getEnabled();

	public void setEnabled( Boolean enabled );

	public Boolean getAdmin();

	public void setAdmin( Boolean admin );
}
