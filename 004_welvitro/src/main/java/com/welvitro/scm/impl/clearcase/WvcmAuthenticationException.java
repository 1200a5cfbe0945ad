/*
 * A separate WvcmException subtype, so callers can catch authentication failures apart from
 * others; it only passes the message and reason code up.
 */
package com.welvitro.scm.impl.clearcase;

import javax.wvcm.WvcmException;

/**
 * Signals CCRC authentication failure.
 */
public class WvcmAuthenticationException extends WvcmException
{
	public WvcmAuthenticationException(String message, ReasonCode reasonCode)
	{
		super(message, reasonCode);
	}

}
