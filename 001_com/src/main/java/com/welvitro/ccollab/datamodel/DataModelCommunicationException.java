package com.welvitro.ccollab.datamodel;

/** A CommunicationException represents when some communication problem 
 * occurred on the CodeCollaboratorServer when performing 
 * the operation specified. 
 * The getMessage() should reference the reason the operation failed. 
 */
public class DataModelCommunicationException extends DataModelException {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries the server's failure reason as the message.
	 */
	public DataModelCommunicationException(String message) {
		super(message);
	}
	
	/**
	 * The cause keeps the underlying communication error.
	 */
	public DataModelCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}
}
