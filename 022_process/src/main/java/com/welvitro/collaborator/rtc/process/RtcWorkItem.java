/*
 * Holds a work item's owner, friendly name, short description, URL and extra logins in final
 * fields, with a reflection-built toString over these fields for logging.
 */
package com.welvitro.collaborator.rtc.process;

import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;

class RtcWorkItem
{
	public final String owner;
	public final String friendlyName;
	public final String shortDescription;
	public final String url;
	public final Set<String> extraLogins;
	
	RtcWorkItem(String owner,
			    String friendlyName,
			    String shortDescription,
			    String url,
			    Set<String> extraLogins)
	{
		this.owner = owner;
		this.friendlyName = friendlyName;
		this.shortDescription = shortDescription;
		this.url = url;
		this.extraLogins = extraLogins;
	}
	
	@Override public String toString()
	{
		return ToStringBuilder.reflectionToString(this);
	}
}
