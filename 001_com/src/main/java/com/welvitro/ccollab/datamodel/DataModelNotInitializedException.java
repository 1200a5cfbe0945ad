package com.welvitro.ccollab.datamodel;

/** A NotInitializedException represents when some command is attempted
 * when the DataModelFacade is in an invalid state. Typically this 
 * means the DataModelFacade has not yet been initialized.
 */
public class DataModelNotInitializedException extends DataModelException {
	private static final long serialVersionUID = 4165705257421176232L;
	
	/**
	 * The message should say which command was attempted.
	 */
	public DataModelNotInitializedException(String message)
	{
		super(message);
	}
}
