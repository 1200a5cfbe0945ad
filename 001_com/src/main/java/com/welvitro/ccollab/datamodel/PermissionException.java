package com.welvitro.ccollab.datamodel;

/**
 * The user may not do this to the object; the message says why.
 */
public class PermissionException extends DataModelException {
	private static final long serialVersionUID = 1L;

	public PermissionException(String message) {
		super(message);
	}
}
