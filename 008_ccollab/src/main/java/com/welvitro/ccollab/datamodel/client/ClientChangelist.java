/*
 * Client-side changelist that keeps the values passed to its constructor and serves them through
 * IChangelist getters, several of them returning the client subtypes ClientUser, ClientScm and
 * ClientVersion. Every field is final except the version list, which code in the same package
 * fills later through setVersions, so the object is built in two steps and reports no versions
 * until that call.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.api.IChangelist;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ClientChangelist extends ClientModelObject implements IChangelist
{
	public static final ClientChangelist[] EMPTY_ARRAY = new ClientChangelist[0];

	private final String scmIdentifier;
	private final boolean atomic;
	private final String formattedIdentifier;
	private final boolean local;
	private final Date date;
	private final String author;
	private final ClientUser user;
	private final String comment;
	/**
	 * Starts as an immutable empty list, so getVersions returns an empty array rather than
	 * throwing if setVersions is never called.
	 */
	private List<ClientVersion> versions = Collections.emptyList();
	private final ClientScm scm;
	private final String hostGuid;

	/**
	 * Versions are not a constructor argument; set them afterwards with setVersions.
	 */
	public ClientChangelist(int id, String scmIdentifier, boolean atomic, String formattedIdentifier,
							boolean local, Date date, String author, ClientUser user, String comment,
							ClientScm scm, String hostGuid)
	{
		super(id);
		this.scmIdentifier = scmIdentifier;
		this.atomic = atomic;
		this.formattedIdentifier = formattedIdentifier;
		this.local = local;
		this.date = date;
		this.author = author;
		this.user = user;
		this.comment = comment;
		this.scm = scm;
		this.hostGuid = hostGuid;
	}

	public String getScmIdentifier()
	{
		return scmIdentifier;
	}

	public boolean isAtomic()
	{
		return atomic;
	}

	@Override
	public String getFormattedIdentifier()
	{
		return formattedIdentifier;
	}

	@Override
	public boolean isLocal()
	{
		return local;
	}

	@Override
	public Date getDate()
	{
		return date;
	}

	@Override
	public String getAuthor()
	{
		return author;
	}

	@Override
	public ClientUser getUser()
	{
		return user;
	}

	@Override
	public String getComment()
	{
		return comment;
	}

	/**
	 * Package-private and stores the list reference as given; passing null makes later getVersions
	 * calls throw NullPointerException.
	 */
	void setVersions(List<ClientVersion> versions)
	{
		this.versions = versions;
	}

	@Override
	public ClientVersion[] getVersions()
	{
		// toArray with a zero-length array creates a new, correctly sized ClientVersion array on
		// each call, so three stored versions give a fresh length-3 array, and changing it leaves
		// the stored list untouched.
		return versions.toArray(ClientVersion.EMPTY_ARRAY);
	}

	@Override
	public ClientScm getScm()
	{
		return scm;
	}

	@Override
	public String getHostGuid()
	{
		return hostGuid;
	}
}
