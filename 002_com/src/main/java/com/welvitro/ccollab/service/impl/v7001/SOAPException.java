package com.welvitro.ccollab.service.impl.v7001;

/**
 * A simple unchecked exception carrying a message.
 * 
 */
public class SOAPException extends RuntimeException
{
	/**
	 * A fixed serialization id, so serialized forms stay compatible while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 7001L;

	public SOAPException(String message)
    {
		super(message);
    }

}
