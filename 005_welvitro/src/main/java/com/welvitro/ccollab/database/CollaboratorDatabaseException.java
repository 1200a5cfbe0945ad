package com.welvitro.ccollab.database;

/**
 * An exception wrapping SQLExceptions in Java, not designed to be handled by clients.
 */
@SuppressWarnings("serial")
public class CollaboratorDatabaseException extends RuntimeException
{
	/**
	 * Unchecked, so callers need not declare or catch the wrapped SQL failure.
	 */
	public CollaboratorDatabaseException(Exception e)
	{
		super(e);
	}

	public CollaboratorDatabaseException(String message, Exception e)
	{
		super(message, e);
	}
}
