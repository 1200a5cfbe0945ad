/*
 * Checked exception carrying a message, optionally with the underlying cause chained.
 */
package com.welvitro.ccollab.datamodel;

public class ContentUnavailableException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ContentUnavailableException(String error)
	{
		super(error);
	}

	public ContentUnavailableException(String error, Throwable cause)
	{
		super(error, cause);
	}

}
