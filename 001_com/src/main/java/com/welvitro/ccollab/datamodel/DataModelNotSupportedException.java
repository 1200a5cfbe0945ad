package com.welvitro.ccollab.datamodel;

/** A NotSupportedException represents when a particular function
 * is not supported with the what was passed in or the state of the system.
 * For example opening a change list with an id which is not located
 * on the server. 
 */
public class DataModelNotSupportedException extends DataModelException {
	private static final long serialVersionUID = 1L;

	/**
	 * For example, api "open" gives the message "Unsupported: open()".
	 */
	public DataModelNotSupportedException(String api)
	{
		super("Unsupported: "+api+"()");
	}
}
