/*
 * Exception for failures communicating with the data model, carrying a message and optionally the
 * underlying cause.
 */
package com.welvitro.ccollab.datamodel;

public class DataModelCommunicationException extends DataModelException {
	public DataModelCommunicationException(String message) {
		super(message);
	}
	public DataModelCommunicationException(String message,Throwable e) {
		super(message,e);
	}
}
