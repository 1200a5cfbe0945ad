package com.welvitro.ccollab.datamodel.client;

/**
 * Exception thrown when we try to upload something to a
 * review that we don't have permission for.
 */
public class ReviewUploadPermissionException extends Exception
{
	private static final long serialVersionUID = -5190887372942560414L;

	/**
	 * Private and never called, so outside code must always supply a message.
	 */
	@SuppressWarnings("unused")
	private ReviewUploadPermissionException()
	{
	}

	public ReviewUploadPermissionException(String message)
	{
		super(message);
	}
}
