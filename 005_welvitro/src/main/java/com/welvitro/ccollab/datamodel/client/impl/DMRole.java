/*
 * Holds a client copy of a review role: id, system and display names, description, participant
 * limits and whether members must sign. It can be built from a Role, from explicit values, or with
 * no arguments. The kind of role is derived from the id modulo four, and equality rests only on
 * the system name.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;

import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMRole implements IRole
{
	/**
	 * Role kinds repeat every four ids: id modulo 4 gives 1 for moderator, 2 author, 3 reviewer, 0
	 * observer; for example id 6 gives 6 % 4 = 2, an author.
	 */
	private static final int TOTAL_NUMBER_OF_ROLES = 4;
	private static final int MODERATOR_ID = 1;
	private static final int AUTHOR_ID = 2;
	private static final int REVIEWER_ID = 3;
	private static final int OBSERVER_ID = 0;

	@Convert
	private final int id;
	@Convert
	private final String systemName;
	@Convert
	private final String name;
	@Convert
	private final String description;
	@Convert
	private final int minimumRequiredInReview;
	@Convert
	private final int maximumAllowedInReview;
	@Convert
	private final boolean requiredToSign;

	public DMRole(Role role)
	{
		id = role.getId();
		systemName = role.getSystemName();
		name = role.getDisplayName();
		description = role.getDescription();
		minimumRequiredInReview = role.getMinimumRequiredInReview();
		maximumAllowedInReview = role.getMaximumAllowedInReview();
		requiredToSign = role.isRequiredElectronicSignature();
	}

	/**
	 * The Integer id is unboxed into the int field, so a null id throws NullPointerException.
	 */
	public DMRole(Integer id, String systemName, String name, String description, int minimumRequiredInReview,
			int maximumAllowedInReview, boolean requiredToSign)
	{
		this.id = id;
		this.systemName = systemName;
		this.name = name;
		this.description = description;
		this.minimumRequiredInReview = minimumRequiredInReview;
		this.maximumAllowedInReview = maximumAllowedInReview;
		this.requiredToSign = requiredToSign;
	}

	/**
	 * No-argument constructor: null names, id 0, which isRoleType reads as an observer, and limits
	 * from 0 to 99.
	 */
	private DMRole()
	{
		id = 0;
		systemName = null;
		name = null;
		description = null;
		minimumRequiredInReview = 0;
		maximumAllowedInReview = 99;
		requiredToSign = false;
	}

	public boolean isRequiredToSign()
	{
		return requiredToSign;
	}

	public int getId()
	{
		return id;
	}

	public String getSystemName()
	{
		return systemName;
	}

	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public int getMinimumRequiredInReview()
	{
		return minimumRequiredInReview;
	}

	public int getMaximumAllowedInReview()
	{
		return maximumAllowedInReview;
	}

	/**
	 * Java's % keeps the sign of the dividend, so a negative id such as -1 gives -1 and matches no
	 * role kind.
	 */
	private boolean isRoleType(int roleType)
	{
		return id % TOTAL_NUMBER_OF_ROLES == roleType;
	}

	public boolean isModerator()
	{
		return isRoleType(MODERATOR_ID);
	}

	public boolean isAuthor()
	{
		return isRoleType(AUTHOR_ID);
	}

	public boolean isReviewer()
	{
		return isRoleType(REVIEWER_ID);
	}

	public boolean isObserver()
	{
		return isRoleType(OBSERVER_ID);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Any IRole with the same system name is equal, whatever its id or display name; hashCode
		// uses the same field so equal roles hash alike.
		return obj instanceof IRole && ((IRole)obj).getSystemName().equals(systemName);
	}

	@Override
	public int hashCode()
	{
		return systemName.hashCode();
	}

	@Override
	public String toString()
	{
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}
}
