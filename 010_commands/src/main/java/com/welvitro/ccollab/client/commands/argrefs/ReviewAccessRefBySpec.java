/*
 * Parses a command-line review access value. It first tries five literal keywords, compared
 * case-insensitively. If none matches, it tries the value as a boolean: true maps to PARTICIPANTS
 * and false to ANYONE. Anything else is rejected with an invalid-input exception that names the
 * spec.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.client.ReviewAccess;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.BooleanConverter;

public class ReviewAccessRefBySpec implements IReviewAccessRef
{
	/**
	 * Description of the literal review access values that are accepted.
	 * Boolean values are accepted as well.
	 */
	public static final String REVIEW_ACCESS_DESCRIPTION = "anyone/group/participants/group-and-participants/group-or-participants";
	private final String spec;

	public ReviewAccessRefBySpec(String spec)
	{
		this.spec = spec;
	}

	/** {@inheritDoc} */
	@Override
	public String getRef()
	{
		return this.spec;
	}

	/** {@inheritDoc} */
	@Override
	public ReviewAccess getReviewAccess() throws CollabClientInvalidInputException
	{
		if ("anyone".equalsIgnoreCase(this.spec))
			return ReviewAccess.ANYONE;
		if ("group".equalsIgnoreCase(this.spec))
			return ReviewAccess.GROUP;
		if ("participants".equalsIgnoreCase(this.spec))
			return ReviewAccess.PARTICIPANTS;
		if ("group-and-participants".equalsIgnoreCase(this.spec))
			return ReviewAccess.GROUP_PARTICIPANTS;
		if ("group-or-participants".equalsIgnoreCase(this.spec))
			return ReviewAccess.GROUP_OR_PARTICIPANTS;

		try
		{
			// The null default, together with the instanceof check below, means a failed
			// conversion falls through to the error whether the converter throws or returns a
			// non-Boolean.
			BooleanConverter converter = new BooleanConverter(null);
			Object result = converter.convert(Boolean.class, this.spec);
			if (result instanceof Boolean)
			{
				// For example, "true" yields PARTICIPANTS and "false" yields ANYONE. Other boolean
				// forms follow whatever BooleanConverter accepts.
				if ((Boolean) result == true)
					return ReviewAccess.PARTICIPANTS;
				else
					return ReviewAccess.ANYONE;
			}
		}
		catch (ConversionException ce)
		{
			// Not a boolean
		}

		throw new CollabClientInvalidInputException("Invalid review access specification: '" + this.spec + "'");
	}
}
