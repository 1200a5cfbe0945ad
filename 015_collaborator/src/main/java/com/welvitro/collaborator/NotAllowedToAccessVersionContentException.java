package com.welvitro.collaborator;

/** The server refused the content of a version to the current user. */
public class NotAllowedToAccessVersionContentException extends Exception
{
	public NotAllowedToAccessVersionContentException(String message)
	{
		super(message);
	}
}
