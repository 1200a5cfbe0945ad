/*
 * Exception naming a data model API call that is not supported.
 */
package com.welvitro.ccollab.datamodel;

public class DataModelNotSupportedException extends DataModelException {
	public DataModelNotSupportedException(String api) {
		// For example, api "load" yields the message "Unsupported: load()".
		super("Unsupported: " + api + "()");
	}
}
