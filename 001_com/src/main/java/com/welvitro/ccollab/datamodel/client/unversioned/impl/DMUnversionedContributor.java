/*
 * Extends the base contributor with an email address. copy() rebuilds an instance from the
 * superclass's getContributorInitData() plus the same email string, so a field added to this class
 * must also be passed through that constructor call, or copies will lose it.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.impl.DMContributor;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedContributor;
import com.welvitro.util.ToStringBuilder;

public class DMUnversionedContributor extends DMContributor implements IUnversionedContributor
{
	private String email;

	protected DMUnversionedContributor(final InitData superInitData, final String email)
	{
		super(superInitData);

		this.email = email;
	}

	@SuppressWarnings("unused")
	private DMUnversionedContributor() {}

	@Override
	public DMUnversionedContributor copy()
	{
		return new DMUnversionedContributor(getContributorInitData(), email);
	}

	@Override
	public String getEmail()
	{
		return email;
	}

	@Override
	public String toString()
	{
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("email", email);
		return builder.toString();
	}
}
