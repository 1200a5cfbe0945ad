/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package com.welvitro.ccollab.datamodel;

public class GroupSyncException extends Exception {
	
	public GroupSyncException(String description) {
		super(description);
	}
	
	public GroupSyncException(String description, Exception e) {
		super(description, e);
	}
}
