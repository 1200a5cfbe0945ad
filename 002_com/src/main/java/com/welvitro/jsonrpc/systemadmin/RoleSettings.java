/*
 * Settings contract for a review role, combining an id and two names with per-review participant
 * limits and a signing requirement.
 */
package com.welvitro.jsonrpc.systemadmin;

public interface RoleSettings
{
	public Integer getId();
	public void setId( Integer id );

	/**
	 * Kept separate from the name below, this gives each role two string identifiers in addition
	 * to its numeric id.
	 */
	public String getSystemName();
	public void setSystemName( String systemName );

	public String getName();
	public void setName( String name );

	public String getDescription();
	public void setDescription( String description );

	public Integer getMinimumRequiredInReview();
	public void setMinimumRequiredInReview( Integer minimumRequiredInReview );

	public Integer getMaximumAllowedInReview();
	public void setMaximumAllowedInReview( Integer maximumAllowedInReview );

	public Boolean isRequiredToSign();
	public void setRequiredToSign( Boolean isRequiredToSign );
}
